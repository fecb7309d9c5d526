/*
 * Builds and starts a profiled Java launch for the Eclipse debug framework, choosing one of three
 * command shapes from a launch-type attribute in the configuration's VM-specific attributes map.
 * For "jplauncher" and "jpconsole" the launcher executable found under the JPROBE_HOME attribute
 * comes first and the VM executable is passed to it as a "-jp_java=" token; any other type runs
 * the VM executable directly. VM arguments, boot classpath options, the classpath, the main class
 * and program arguments follow; the command is logged, executed and registered with the launch.
 * For "jpconsole" the runner also creates an empty .jpl file named after configName, waits for the
 * launcher to exit, appends properties to that file on success and starts the console executable
 * on it, watching its error stream on another thread. setName supplies that file's base name, so
 * it has to be called before run for that path.
 */
package com.obnero.jprobe.eclipse.plugin.launch;

import com.obnero.jprobe.eclipse.plugin.JProbePlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.internal.launching.StandardVMType;
import org.eclipse.jdt.launching.AbstractVMRunner;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Runs one configuration per call to run; fVMInstance is used to locate the VM executable and its
 * install directory, and configName names the .jpl file for console launches.
 */
public class JProbeStandardVMRunner extends AbstractVMRunner {
    /**
     * Java VM Install.
     */
    protected IVMInstall fVMInstance;
    /**
     * Base name of the .jpl file built by getJPLFilePath; it stays null until setName is called,
     * and StringBuffer then appends the text "null".
     */
    private String configName;

    public JProbeStandardVMRunner(IVMInstall vmInstall) {
        fVMInstance = vmInstall;
    }

    /**
     * @see IVMRunner
     */
    protected String getPluginIdentifier() {
        // The base class uses this identifier as the plug-in id of the status it builds when abort
        // throws a CoreException.
        return JProbePlugin.getUniqueIdentifier();
    }

    /**
     * @see IVMRunner
     */
    public void run(VMRunnerConfiguration config, ILaunch launch,
                    IProgressMonitor monitor) throws CoreException {
        // Substituting a no-op monitor lets the rest of run call the monitor and check isCanceled
        // without null checks.
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        // The type comes from the VM-specific attributes map and decides both the argument layout
        // below and whether run waits for the launcher and starts the console afterwards.
        String launchType = getLaunchType(config);
        // The task is sized at three units for jpconsole, which runs a second program, and at two
        // otherwise.
        int workUnits = 2;
        if (launchType.equalsIgnoreCase("jpconsole")) {
            workUnits = 3;
        }
        // The sub-monitor takes one unit of the caller's monitor, so the whole launch counts as a
        // single step of any enclosing task.
        IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);
        subMonitor.beginTask(JProbeLaunchingMessages.getString
                    ("JProbeStandardVMRunner_Launching_JProbe____1"), workUnits); //$NON-NLS-1$
        subMonitor
            .subTask(JProbeLaunchingMessages.getString
                    ("JProbeStandardVMRunner_Constructing_command_line____2")); //$NON-NLS-1$


        // Tokens are added in a fixed order: launcher, "-jp_java=" VM path, optional
        // "-jp_export_jpl=" file, VM arguments, boot classpath options, -classpath, main class,
        // program arguments; the VM options have to come before the main class or the VM would
        // treat them as program arguments.
        List arguments = new ArrayList();
        String javaProgram = null;
        String launcherProgram = null;
        if (launchType.equalsIgnoreCase("jplauncher")) {
            launcherProgram = constructJProbeJPlauncherString(config);
            arguments.add(launcherProgram);
            javaProgram = constructProgramString(config);
            // The VM path becomes a single token, so a launcher at /jp/bin/jplauncher and a VM at
            // /vm/bin/java give "/jp/bin/jplauncher -jp_java=/vm/bin/java".
            javaProgram = new StringBuffer
                ("-jp_java=").append(javaProgram).toString();
            arguments.add(javaProgram);
        }
        else if (launchType.equalsIgnoreCase("jpconsole")) {
            launcherProgram = constructJProbeJPlauncherString(config);
            arguments.add(launcherProgram);
            javaProgram = constructProgramString(config);
            javaProgram = new StringBuffer
                ("-jp_java=").append(javaProgram).toString();
            arguments.add(javaProgram);
            // The same path is rebuilt later by getJPLFilePath, so the launcher writes to and the
            // console later reads exactly the file created here.
            String jplFilePath = getJPLFilePath(config);
            // The file is emptied and recreated before the launcher starts, so nothing from an
            // earlier launch of the same configuration stays in it.
            createJPLFile(jplFilePath);
            jplFilePath = new StringBuffer("-jp_export_jpl=").
                append(jplFilePath).toString();
            arguments.add(jplFilePath);
        }
        else {
            // any other launch type runs the VM directly
            javaProgram = constructProgramString(config);
            arguments.add(javaProgram);
        }

        // The base class combines the configuration's VM arguments with the install's default VM
        // arguments; a null result is skipped by addArguments.
        String[] allVMArgs = combineVmArgs(config, fVMInstance);
        addArguments(allVMArgs, arguments);

        // Boot classpath options are inserted after the VM arguments and before -classpath.
        addBootClassPathArguments(arguments, config);
        // Classpath
        String[] cp = config.getClassPath();
        // An empty classpath array emits no -classpath option at all rather than an empty value.
        if (cp.length > 0) {
            arguments.add("-classpath"); //$NON-NLS-1$
            arguments.add(convertClassPath(cp));
        }

        // Add main type and arguments
        arguments.add(config.getClassToLaunch());
        String[] args = config.getProgramArguments();
        addArguments(args, arguments);

        // exec and the render helpers take an array, so the list is copied once here and the same
        // array is logged, executed and displayed.
        String[] cmdLine = new String[arguments.size()];
        arguments.toArray(cmdLine);

        String[] envp = config.getEnvironment();

        // The first unit marks the finished command line; the cancel check then comes before any
        // process is started, so a cancelled launch leaves nothing running.
        subMonitor.worked(1);
        if (monitor.isCanceled()) {
            return;
        }
        subMonitor.subTask(JProbeLaunchingMessages.
                           getString("JProbeStandardVMRunner_Constructing_JProbe_settings____3")); //$NON-NLS-1$
        Process p = null;
        // Validated before anything is logged or started; a null result means the child inherits
        // the current working directory.
        File workingDir = getWorkingDir(config);
        logProgramArguments(cmdLine, workingDir, envp);
        // When the base class returns no process, run ends without registering anything with the
        // launch.
        p = exec(cmdLine, workingDir, envp);
        if (p == null) {
            return;
        }
        // Cancellation noticed after the start destroys the process instead of leaving it
        // unregistered.
        if (monitor.isCanceled()) {
            p.destroy();
            return;
        }

        // Registering the process attaches it to the launch; the label is built from cmdLine[0]
        // and the current time.
        IProcess process = newProcess(launch, p, renderProcessLabel(cmdLine),
                                      getDefaultProcessMap());
        process.setAttribute(IProcess.ATTR_CMDLINE,
                             renderCommandLine(cmdLine));
        // For console launches run blocks the calling thread until the launcher exits, because the
        // console needs the .jpl file the launcher produces.
        if (launchType.equalsIgnoreCase("jpconsole")) {
            int exitVal = 0;
            try {
                exitVal = p.waitFor();
            }
            catch (InterruptedException ie) {
                p.destroy();
                // the killed launcher's .jpl is not opened, and the interrupt is kept
                exitVal = -1;
                Thread.currentThread().interrupt();
            }
            // Only a zero exit starts the console; a nonzero exit or an interrupted wait skips
            // straight to the final work unit.
            if (exitVal == 0) {
                String jplFilePath = getJPLFilePath(config);
                // The working directory is appended as a property so the console knows where the
                // launch ran.
                updateJPLFile(jplFilePath, workingDir.getAbsolutePath());
                // The second command has just two tokens, the console executable and the .jpl
                // path, e.g. "/jp/bin/jpconsole /w/App.jpl".
                arguments = new ArrayList();
                String consoleProgram = constructJProbeJPConsoleString(config);
                arguments.add(consoleProgram);
                arguments.add(jplFilePath);
                cmdLine = new String[arguments.size()];
                arguments.toArray(cmdLine);
                Process p1 = null;

                subMonitor.subTask(JProbeLaunchingMessages.
                                   getString("JProbeStandardVMRunner_Starting_JProbe____4")); //$NON-NLS-1$
                try {
                    logProgramArguments(cmdLine, workingDir, envp);
                    // This process is started directly and is not added to the launch. Its error
                    // stream is read on its own thread and its output dropped on another, so the
                    // child cannot block on a full pipe.
                    p1 = Runtime.getRuntime().exec(cmdLine, envp, workingDir);
                    JProbePlugin.drain(p1.getInputStream());
                    // The watcher collects the console's error output into its own buffer on the
                    // new thread; run does not wait for it.
                    ProcessWatcher pw = new ProcessWatcher(p1);
                    Thread t1 = new Thread(pw);
                    t1.start();
                }
                catch (Exception e) {
                    // Any exception while starting or wiring up the console is turned into a
                    // CoreException carrying the console path in its message.
                    abort(MessageFormat
                          .format(
                        JProbeLaunchingMessages
                        .getString
                        ("JProbeLaunchConfigurationDelegate_JProbe_Eclipse_plugin_could_not_run_console"), //$NON-NLS-1$
                    		new String[] { consoleProgram }), e,
                    		IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
                }
                if (p1 == null) {
                    return;
                }
            }
        }
        // Reached on every path that did not return early, including a skipped console, so the
        // task always ends as done.
        subMonitor.worked(1);
        subMonitor.done();
    }

    /**
     * Sets the base name of the .jpl file; the value is used only by getJPLFilePath.
     */
    public void setName(String name) {
        this.configName = name;
    }

    /**
     * Returns null when the attributes map is absent or has no launch-type entry.
     */
    private String getLaunchType(VMRunnerConfiguration config) throws
        CoreException {
        String launchType = null;
        Map map = config.getVMSpecificAttributesMap();
        if (map != null) {
            launchType = (String) map.
                get("com.obnero.jprobe.eclipse.plugin.JPROBE_LAUNCH_TYPE"); //$NON-NLS-1$
        }
        return launchType;
    }

    private String getJPLFilePath(VMRunnerConfiguration config) throws
        CoreException {
        String workingDir = config.getWorkingDirectory();
        // Joins working directory, separator, configName and ".jpl"; working directory /w and name
        // App give /w/App.jpl on Unix, and a null directory becomes the text "null" through
        // String.valueOf.
        return new StringBuffer(String.valueOf(workingDir)).append(File.separator).append(
            configName).append(".jpl").toString(); //$NON-NLS-1$
    }

    /**
     * Deletes any existing file at the path, then creates an empty one. An IOException aborts with
     * ERR_INTERNAL_ERROR. Returns the absolute path.
     */
    private String createJPLFile(String name) throws CoreException {
        File tempFile = new File(name);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        try {
            tempFile.createNewFile();
        }
        catch (IOException e) {
            abort(MessageFormat
                  .format(
                JProbeLaunchingMessages
                .getString
                ("JProbeLaunchConfigurationDelegate_JProbe_could_not_create_jpl_file_0"), //$NON-NLS-1$
                new String[] { tempFile.getAbsolutePath() }), e,
                IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
        return (tempFile.getAbsolutePath());
    }

    /**
     * Opens the file in append mode, so whatever the launcher wrote is kept and the two properties
     * follow it.
     */
    private void updateJPLFile(String jplFilePath, String workingDirectory) throws
        CoreException {
        // open file for appending

        File jplFile = new File(jplFilePath);
        OutputStream fos = null;
        try {
            fos = new FileOutputStream(jplFile, true);
            Properties properties = new Properties();
            // This local hides the field and is taken from the file name itself, so it matches
            // whatever getJPLFilePath produced.
            String configName = jplFile.getName();
            // Drops the last four characters, the ".jpl" suffix, only when something remains:
            // "App.jpl" becomes "App", while ".jpl" is kept whole.
            if ( (configName.length() - 4) > 0) {
                configName = configName.substring(0, configName.length() - 4);
            }
            properties.put("console_configuration_name", configName); //$NON-NLS-1$
            properties.put("console_working_directory", workingDirectory); //$NON-NLS-1$
            // Properties.store writes the comment line, a timestamp comment line and the two
            // entries in properties format, escaping characters such as ':' and '\\' in the
            // values.
            properties.store(fos, "Update working Directory and configuration Name"); //$NON-NLS-1$

            // Closed here on success; the catch block closes it on failure before abort reports
            // the path.
            fos.close();
        }
        catch (IOException e) {
            try {
                if (fos != null) {
                    fos.close();
                }
            }
            catch (IOException e1) {}

            abort(MessageFormat
                  .format(
                JProbeLaunchingMessages
                .getString
                ("JProbeLaunchConfigurationDelegate_JProbe_Eclipse_plugin_could_not_update_jpl_file_0"), //$NON-NLS-1$
                new String[] { jplFilePath }), e,
                IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
    }

    /**
     * Resolves JPROBE_HOME/bin/jplauncher, or the same path with ".exe". For example, /jp gives
     * /jp/bin/jplauncher. Aborts with ERR_INTERNAL_ERROR if the home is not a directory or neither
     * file exists.
     */
    private String constructJProbeJPlauncherString(VMRunnerConfiguration config) throws
        CoreException {
        // Check if JProbe is set up.
        String jprobeHome = null;
        // An absent attributes map aborts with an empty name in the message; a present map
        // supplies the home path.
        Map map = config.getVMSpecificAttributesMap();
        if (map != null) {
            jprobeHome = (String) map.
                get("com.obnero.jprobe.eclipse.plugin.JPROBE_HOME"); //$NON-NLS-1$
        }
        else {
            abort(MessageFormat
                  .format(
                JProbeLaunchingMessages
                .getString
                ("JProbeLaunchConfigurationDelegate_JProbe_home_directory_does_not_exist_0"), //$NON-NLS-1$
                new String[] { "" }), null, //$NON-NLS-1$
                IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
        File jprobeHomeDir = new File(jprobeHome);
        // The home has to be an existing directory before any executable under its bin directory
        // is tried.
        if (!jprobeHomeDir.isDirectory()) {
            abort(MessageFormat
                  .format(
                JProbeLaunchingMessages
                .getString
                ("JProbeLaunchConfigurationDelegate_JProbe_home_directory_does_not_exist_0"), //$NON-NLS-1$
                new String[] { jprobeHome }), null,
                IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }

        // The plain name is tried first and the ".exe" form second, so /jp gives
        // /jp/bin/jplauncher and then /jp/bin/jplauncher.exe.
        File exe = new File(new StringBuffer(jprobeHome).
                            append(File.separatorChar).append("bin").append(
            File.separatorChar).append("jplauncher").toString()); //$NON-NLS-1$
        if (fileExists(exe)) {
            return exe.getAbsolutePath();
        }
        exe = new File(new StringBuffer(exe.getAbsolutePath()).append(".exe").
                       toString()); //$NON-NLS-1$
        if (fileExists(exe)) {
            return exe.getAbsolutePath();
        }
        abort(MessageFormat
              .format(
            JProbeLaunchingMessages
            .getString
            ("JProbeLaunchConfigurationDelegate_JProbe_jplauncher_does_not_exist_0"), //$NON-NLS-1$
              new String[] { exe.getAbsolutePath() }), null,
              IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        // not reached
        return null;
    }

    protected boolean fileExists(File file) {
        // Only an existing regular file counts, so a directory with the executable's name is not
        // accepted.
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the console executable the same way the launcher is resolved, under bin of the
     * JPROBE_HOME attribute: /jp gives /jp/bin/jpconsole, then /jp/bin/jpconsole.exe, and aborts
     * if neither is a regular file.
     */
    private String constructJProbeJPConsoleString(VMRunnerConfiguration config) throws
        CoreException {
        // Check if JProbe is set up.
        String jprobeHome = null;
        Map map = config.getVMSpecificAttributesMap();
        if (map != null) {
            jprobeHome = (String) map.
                get("com.obnero.jprobe.eclipse.plugin.JPROBE_HOME"); //$NON-NLS-1$
        }
        else {
            abort(MessageFormat
                  .format(
                JProbeLaunchingMessages
                .getString
                ("JProbeLaunchConfigurationDelegate_JProbe_home_directory_does_not_exist_0"), //$NON-NLS-1$
                new String[] { "" }), null, //$NON-NLS-1$
                IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
        File jprobeHomeDir = new File(jprobeHome);
        if (!jprobeHomeDir.isDirectory()) {
            abort(MessageFormat
                  .format(
                JProbeLaunchingMessages
                .getString
                ("JProbeLaunchConfigurationDelegate_JProbe_home_directory_does_not_exist_0"), //$NON-NLS-1$
                new String[] { jprobeHome }), null,
                IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }

        File exe = new File(new StringBuffer(jprobeHome).
                            append(File.separatorChar).append("bin").append(
            File.separatorChar).append("jpconsole").toString()); //$NON-NLS-1$
        if (fileExists(exe)) {
            return exe.getAbsolutePath();
        }
        exe = new File(new StringBuffer(exe.getAbsolutePath()).append(".exe").
                       toString()); //$NON-NLS-1$
        if (fileExists(exe)) {
            return exe.getAbsolutePath();
        }
        abort(MessageFormat
              .format(
            JProbeLaunchingMessages
            .getString
            ("JProbeLaunchConfigurationDelegate_JProbe_jpconsole_does_not_exist_0"), //$NON-NLS-1$
              new String[] { exe.getAbsolutePath() }), null,
              IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        // not reached
        return null;
    }

    /*
     * Returns the absolute path of the VM executable. Uses the configured
     * java command if one is set, looking in the install's bin and jre/bin
     * directories (with and without ".exe"); otherwise locates the default
     * executable of the VM install.
     *
     * @throws CoreException if the VM's executable cannot be located in its
     * 												install directory
     */
    protected String constructProgramString(VMRunnerConfiguration config) throws
        CoreException {
        String command = null;
        Map map = config.getVMSpecificAttributesMap();
        if (map != null) {
            // A configured java command is a bare executable name looked up inside the install,
            // not a full path.
            command = (String) map.get(IJavaLaunchConfigurationConstants.
                                       ATTR_JAVA_COMMAND);
        }
        if (command == null) {
            // With no configured command the install's default executable is located and then
            // passed through filterWExe.
            File exe = StandardVMType.findJavaExecutable(fVMInstance.
                getInstallLocation());
            if (exe == null) {
                abort(MessageFormat
                      .format(
                    JProbeLaunchingMessages
                    .getString
                    ("JProbeStandardVMRunner_Unable_to_locate_executable_for__0__1"), //$NON-NLS-1$
                    new String[] { fVMInstance.getName()}), null,
                    IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
            }
            exe = filterWExe(exe);
            return exe.getAbsolutePath();
        }
        else {
            // The install path keeps a trailing separator so the relative parts below can be
            // appended directly.
            String installLocation = new StringBuffer(fVMInstance.
                getInstallLocation().getAbsolutePath()).append(File.
                separatorChar).toString();
            // Search order with install /vm and command javaw: /vm/bin/javaw, /vm/bin/javaw.exe,
            // /vm/jre/bin/javaw, /vm/jre/bin/javaw.exe; the first regular file wins and is used as
            // is, without filterWExe.
            File exe = new File(new StringBuffer(installLocation).append("bin").
                                append(File.separatorChar).append(command).
                                toString()); //$NON-NLS-1$
            if (fileExists(exe)) {
                return exe.getAbsolutePath();
            }
            exe = new File(new StringBuffer(exe.getAbsolutePath()).append(".exe").toString()); //$NON-NLS-1$
            if (fileExists(exe)) {
                return exe.getAbsolutePath();
            }
            exe =
                new File(new StringBuffer(installLocation).append("jre")
                         .append(
                File.separatorChar).append("bin").append(File.separatorChar).
                         append(command).toString()); //$NON-NLS-1$
            if (fileExists(exe)) {
                return exe.getAbsolutePath();
            }
            exe = new File(new StringBuffer(exe.getAbsolutePath()).append(".exe").toString()); //$NON-NLS-1$
            if (fileExists(exe)) {
                return exe.getAbsolutePath();
            }

            // None of the four candidates exists, so the launch aborts naming both the command and
            // the install.
            abort(MessageFormat
                  .format(
                JProbeLaunchingMessages
                .getString
                ("JProbeStandardVMRunner_Specified_executable__0__does_not_exist_for__1__4"), //$NON-NLS-1$
                new String[] { command, fVMInstance.getName()}), null,
                IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
        // not reached
        return null;
    }

    /**
     * Replaces a windowed executable (e.g. javaw) by its console variant
     * when that exists.
     */
    private File filterWExe(File exe) {
        // Any path ending in "w" loses that letter and one ending in "w.exe" becomes ".exe", so
        // /vm/bin/javaw gives /vm/bin/java and javaw.exe gives java.exe; the original is kept when
        // the shorter file does not exist.
        String absPath = exe.getAbsolutePath();
        if (absPath.endsWith("w")) { //$NON-NLS-1$
            absPath = absPath.substring(0, absPath.length() - 1);
            File newExe = new File(absPath);
            if (newExe.isFile()) {
                return newExe;
            }
        }
        else if (absPath.endsWith("w.exe")) { //$NON-NLS-1$
            absPath = new StringBuffer
                (absPath.substring(0, absPath.length() - 5)).append(".exe").toString(); //$NON-NLS-1$
            File newExe = new File(absPath);
            if (newExe.isFile()) {
                return newExe;
            }
        }
        return exe;
    }

    /**
     * Renders a displayable process label for the system process. The label is
     * made up of the first entry of the command line, along with a
     * timestamp of when the process was created.
     */
    public static String renderProcessLabel(String[] commandLine) {
        // The bundle pattern is filled with the first command token and a medium-style date and
        // time, so commandLine needs at least one entry.
        String format = JProbeLaunchingMessages.
            getString("JProbeStandardVMRunner__0____1___2"); //$NON-NLS-1$
        String timestamp = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
            DateFormat.MEDIUM).format(new Date(System.currentTimeMillis()));
        return MessageFormat.
            format(format, new String[] {
                   commandLine[0], timestamp});
    }

    /**
     * Renders the command line as a single string for display to the user.
     */
    protected static String renderCommandLine(String[] commandLine) {
        // An empty array gives an empty string; otherwise every token gets a leading space, so the
        // result starts with one.
        if (commandLine.length < 1) {
            return ""; //$NON-NLS-1$
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < commandLine.length; i++) {
            // Quotes are backslash-escaped and a token holding a space is wrapped in quotes: ["a
            // b", "c\"d"] renders as ' "a b" c\"d'.
            buf.append(' ');
            char[] characters = commandLine[i].toCharArray();
            StringBuffer command = new StringBuffer();
            boolean containsSpace = false;
            for (int j = 0; j < characters.length; j++) {
                char character = characters[j];
                if (character == '\"') {
                    // escape quotes
                    command.append('\\');
                }
                else if (character == ' ') {
                    containsSpace = true;
                }
                command.append(character);
            }
            if (containsSpace) {
                buf.append('\"');
                buf.append(command.toString());
                buf.append('\"');
            }
            else {
                buf.append(command.toString());
            }
        }
        return buf.toString();
    }

    /**
     * Returns the working directory to use for the VM, or <code>null</code> if
     * unspecified.
     */
    protected File getWorkingDir(VMRunnerConfiguration config) throws
        CoreException {
        // A null working directory is passed to exec as null. Any other path must be an existing
        // directory, or the launch aborts with ERR_WORKING_DIRECTORY_DOES_NOT_EXIST.
        String path = config.getWorkingDirectory();
        if (path == null) {
            return null;
        }
        File dir = new File(path);
        if (dir.isDirectory()) {
            return dir;
        }

        // error - path does not point to a valid directory
        abort(MessageFormat
              .format(
            JProbeLaunchingMessages
            .getString("JProbeStandardVMRunner_Specified_working_directory_does_not_exist_or_is_not_a_directory___0__3"), //$NON-NLS-1$
            new String[] { path}), null,
            IJavaLaunchConfigurationConstants.ERR_WORKING_DIRECTORY_DOES_NOT_EXIST);
        // execution will not reach this line, as #abort will throw
        // an exception
        return null;
    }

    /**
     * Appends in array order and treats a null array as no arguments.
     */
    protected void addArguments(String[] args, List v) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            v.add(args[i]);
        }
    }

    /**
     * Joins entries with the platform path separator, so ["a", "b"] gives "a:b" on Unix and "a;b"
     * on Windows; pathCount only keeps a separator off the front.
     */
    protected String convertClassPath(String[] cp) {
        int pathCount = 0;
        StringBuffer buf = new StringBuffer();
        if (cp.length == 0) {
            return ""; //$NON-NLS-1$
        }

        for (int i = 0; i < cp.length; i++) {
            if (pathCount > 0) {
                buf.append(File.pathSeparator);
            }
            buf.append(cp[i]);
            pathCount++;
        }
        return buf.toString();
    }

    /**
     * Add boot classpath entries to the given list.
     *
     * @param arguments commandline arguments
     * @param config launch configuration
     */
    protected void addBootClassPathArguments(List arguments,
                                             VMRunnerConfiguration config) {
        // Boot entries come from three attributes; prepend and append are added whenever present,
        // even if empty, while the replacement path needs at least one entry.
        String[] prependBootCP = null;
        String[] bootCP = null;
        String[] appendBootCP = null;

        Map map = config.getVMSpecificAttributesMap();
        if (map != null) {
            prependBootCP = (String[]) map.get(IJavaLaunchConfigurationConstants.
                                               ATTR_BOOTPATH_PREPEND);
            bootCP = (String[]) map.get(IJavaLaunchConfigurationConstants.
                                        ATTR_BOOTPATH);
            appendBootCP = (String[]) map.get(IJavaLaunchConfigurationConstants.
                ATTR_BOOTPATH_APPEND);
        }

        // Only when none of the three attributes is set does the configuration's own boot
        // classpath act as the replacement path.
        if (prependBootCP == null && bootCP == null && appendBootCP == null) {
            bootCP = config.getBootClassPath();
        }

        // Options are emitted in the order prepend, replace, append.
        if (prependBootCP != null) {
            arguments.add( (new StringBuffer("-Xbootclasspath/p:")).append(
                convertClassPath(prependBootCP)).toString());
        }
        if (bootCP != null && bootCP.length > 0) {
            arguments.add( (new StringBuffer("-Xbootclasspath:")).append(convertClassPath(
                bootCP)).toString());
        }
        if (appendBootCP != null) {
            arguments.add( (new StringBuffer("-Xbootclasspath/a:")).append(
                convertClassPath(appendBootCP)).toString());
        }
    }


    /**
     * Writes one log line per command token and per environment entry, and an explicit line when
     * any of the three inputs is null.
     */
    private void logProgramArguments(String[] command,
                                     File workingDirectory,
                                     String[] envSettings) {
        JProbeConsoleOutput.
            log("Launching JProbe application with the following options: ");
        if (command != null) {
            for (int i = 0; i < command.length; i++) {
                JProbeConsoleOutput.log(command[i]);
            }
        }
        else {
            JProbeConsoleOutput.log("Command line is null");
        }

        if (workingDirectory != null) {
            JProbeConsoleOutput.log( (new StringBuffer(
                "Working Directory =")).append(workingDirectory.
                                               getAbsolutePath()).toString());
        }
        else {
            JProbeConsoleOutput.log("Working Directory is null");
        }

        if (envSettings != null) {
            for (int i = 0; i < envSettings.length; i++) {
                JProbeConsoleOutput.log(envSettings[i]);
            }
        }
        else {
            JProbeConsoleOutput.log("Environment Settings are null");
        }
    }

    /**
     * Reads a process's error stream on its own thread and keeps every line in errStr, which
     * getError returns.
     */
    private class ProcessWatcher
        implements Runnable {
        private final Process mProcess;
        private String errStr = "";

        public ProcessWatcher(Process process) {
            mProcess = process;
        }

        public String getError() {
            return errStr;
        }

        public void run() {
            try {
                BufferedReader err = new BufferedReader
                    (new InputStreamReader(mProcess.getErrorStream()));
                String line = null;
                // The interrupt flag is checked only between lines, so a thread blocked in
                // readLine waits for the next line or end of stream.
                while (!Thread.currentThread().isInterrupted() &&
                       ( (line = err.readLine()) != null)) {
                    // Lines are concatenated without separators, so "a" and "b" become "ab".
                    errStr = (new StringBuffer(errStr)).append(line).
                        toString();
                }
                // Closing ends the read; any IOException is swallowed so the thread simply
                // finishes.
                err.close();
            }
            catch (IOException ignore) {}
        }
    }
}
