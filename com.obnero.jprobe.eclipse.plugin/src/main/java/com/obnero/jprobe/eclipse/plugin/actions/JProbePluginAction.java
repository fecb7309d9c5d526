/*
 * An Eclipse workbench action that profiles the selected Java source file with JProbe in two
 * stages. selectionChanged stores the selection, and run later resolves the source file, its
 * project's runtime classpath, a java executable and the file's declared package. It then runs
 * jplauncher to export a .jpl settings file under the user's home directory, appends a display
 * name to that file, and on a zero exit code starts the JProbe application on it. Progress goes to
 * one shared message console opened in the static initializer, and any failure is also shown in an
 * error dialog.
 */
package com.obnero.jprobe.eclipse.plugin.actions;

import com.obnero.jprobe.eclipse.plugin.JProbePlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class JProbePluginAction implements IWorkbenchWindowActionDelegate 
{
  /**
   * Set once in the static block and used only to add the ".exe" suffix when building java
   * executable paths.
   */
  private static boolean isWindows;
  public static final String CONSOLE_NAME = "JProbe Plugin Output";
  /**
   * Static, so every instance of the action writes to the same console stream.
   */
  private static MessageConsoleStream consoleStream;
  private ISelection sel;
  /**
   * Each run deletes this file, has jplauncher recreate it, and then appends a line to it.
   */
  private static final File JPL_FILE;
  private static final File JPL_FILE_DIR;
  private static final String APP_CONSOLE = "jpconsole";
  private static final String JP_FUNCTION_NONE = "none";
  private static final String TT_CONSOLE = "JProbe Console";
  
  private ResourceBundle resourceBundle;
  
  private String jprobeHome;
  
  /**
   * Holds the resource bundle key for the JProbe install directory, not the directory itself.
   */
  private static String JPROBE_HOME;
  
  static {
    // The OS check and console setup run once, when the class is first loaded, so the console
    // already exists before any run call logs to it.
    String os = System.getProperty("os.name");
    if(os.startsWith("Windows"))
      isWindows = true;
    MessageConsole console = findConsole(CONSOLE_NAME);
    ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
    consoleStream = console.newMessageStream();
    JPL_FILE = new File(System.getProperty("user.home"), ".jprobe/ide/ideIntegration.jpl");
    JPL_FILE_DIR = new File(System.getProperty("user.home"), ".jprobe/ide");
    JPROBE_HOME = "jprobe.home";
  }

  /**
   * Requires a prior selectionChanged call. Every failure, including the "please select" cases, is
   * thrown as an Exception, caught at the end, logged and shown in an error dialog with errmsg as
   * the headline.
   */
  public void run(IAction action) {
    String fileName = "";
    String fullPath = "";
    String javaExe = null;
    String jprobeApp = "";
    String jp_function = "";
    String toolTip = action.getToolTipText();
    StringBuffer cp = new StringBuffer();

    log("Starting JProbe Console");

    String errmsg = new StringBuffer("A problem occured while starting ").append(toolTip).append(".").toString();
    try {
      // A missing bundle is not thrown here; it leaves resourceBundle null, which later yields the
      // "settings file does not exist" error.
      resourceBundle = ResourceBundle.getBundle("jprobe", Locale.getDefault());
    } catch (MissingResourceException x) {
      log(x);
      resourceBundle = null;
    }
    // Only the "JProbe Console" tooltip sets these. For any other tooltip both stay empty, so the
    // launcher gets "-jp_function=" with no value and the second command ends at the bin
    // directory.
    if (toolTip != null && toolTip.equals(TT_CONSOLE)) {
      jprobeApp = APP_CONSOLE;
      jp_function = JP_FUNCTION_NONE;
    }
    
    try {
      if (resourceBundle != null) {
        //::
        //:: Get the open file and get the following information:
        //::	The full path to the java file
        //::	The full package name
        //:: Also get some other stuff while in the area:
        //::	classpath
        //:: 	JVM
    
        jprobeHome = resourceBundle.getString(JPROBE_HOME);
    
        // Only the first element of a structured selection is used. An empty, missing or
        // non-structured selection ends in the "please select" error.
        if (sel != null && !sel.isEmpty()) {
          if (sel instanceof IStructuredSelection) {
            IStructuredSelection selection = (IStructuredSelection) sel;
            Object obj = selection.getFirstElement();
            IProject project = null;
            IJavaProject javaProject = null;
            String buildDir = null;
    
            if (obj instanceof IResource) {
              IResource res = (IResource) obj;
              project = res.getProject();
              javaProject = JavaCore.create(project);
              // Folders and projects are rejected here, before the extension check, because only a
              // file has an extension to compare.
              if (res.getType() != IResource.FILE) {
                throw new Exception(new StringBuffer("Please select a Java source file before launching ").append(toolTip).append(".").toString());
              }

              IFile file = res.getAdapter(IFile.class);
              if (!"java".equals(file.getFileExtension())) {
                throw new Exception(new StringBuffer("Selected resource \"").append(res.getName()).append("\" is not a Java source file.").toString());
              }
              fileName = file.getName();
              fullPath = file.getLocation().toOSString();
            } else if (obj instanceof ICompilationUnit) {
              ICompilationUnit compUnit = (ICompilationUnit) obj;
              IJavaElement javaEle = compUnit.getAdapter(IJavaElement.class);
              javaProject = compUnit.getJavaProject();
              project = javaProject.getProject();
              fileName = javaEle.getElementName();
              fullPath = javaEle.getResource().getLocation().makeAbsolute().toOSString();
            } else {
              throw new Exception(new StringBuffer("Please select a Java source file before launching ").append(toolTip).append(".").toString());
            }
            if (javaProject != null) {
              buildDir = javaProject.getOutputLocation().toOSString();
              // Strips everything up to and including the project name. For output "/demo/bin" in
              // project "demo", b is 1 and the substring starts at 5, leaving "/bin".
              int b = buildDir.indexOf(project.getName());
              buildDir = buildDir.substring((b + project.getName().length()));
            }
    
            // Entries are joined with the platform path separator. For example, ["lib/a.jar",
            // "bin"] becomes "lib/a.jar:bin" on Unix and "lib/a.jar;bin" on Windows.
            String[] classpath = JavaRuntime.computeDefaultRuntimeClassPath(javaProject);
    
            for (int i = 0; i < classpath.length; i++) {
              if (i > 0) {
                cp.append(File.pathSeparator);
              }
              String classpathEntry = classpath[i];
              cp.append(classpathEntry);
            }
    
    
            File jvmRoot = null;
            // Falls back to the workspace default VM when the project has none. If neither exists,
            // no -jp_java argument is passed.
            IVMInstall vmInstall = JavaRuntime.getVMInstall(javaProject);
            if (vmInstall == null) {
              vmInstall = JavaRuntime.getDefaultVMInstall();
            }
            if (vmInstall != null) {
              jvmRoot = vmInstall.getInstallLocation();
            }
    
            // The jre/bin location is tried first and bin second. If neither java file exists,
            // javaExe is reset to null.
            if (jvmRoot != null) {
              javaExe = new StringBuffer(jvmRoot.getAbsolutePath()).append(File.separator).append("jre").append(File.separator).append("bin").append(File.separator).append("java").append((isWindows ? ".exe" : "")).toString();
              File javaFile = new File(javaExe);
              if (!javaFile.exists()) {
                javaExe = new StringBuffer(jvmRoot.getAbsolutePath()).append(File.separator).append("bin").append(File.separator).append("java").append((isWindows ? ".exe" : "")).toString();
                javaFile = new File(javaExe);
                if (!javaFile.exists()) {
                  javaExe = null;
                }
              }
            }
    
            // Any read error here, such as a missing file, propagates to the outer catch and
            // aborts the launch.
            String package_name = getPackageName(fullPath);
            String actualFileName = fileName;
            // With package "com.acme" and file "Foo.java", fileName becomes "com.acme.Foo.java",
            // while actualFileName keeps "Foo.java".
            if (package_name != null && !package_name.equals("") && !package_name.equals("null")) {
              fileName = new StringBuffer(package_name).append(".").append(fileName).toString();
            }
            try {
              // Cuts at the first ".java", giving "com.acme.Foo" and "Foo". If ".java" is absent,
              // substring throws, the dialog is shown, and execution continues with the names
              // unchanged.
              fileName = fileName.substring(0, fileName.indexOf(".java"));
              actualFileName = actualFileName.substring(0, actualFileName.indexOf(".java"));
            } catch (Exception e) {
              log(e);
              openErrorDialog(new StringBuffer("Problem with the filename string: \"").append(fileName).append("\"").toString(), e);
            }
    
            // create the arguments to launch JProbe
            ArrayList args = new ArrayList();
            // The launcher path is built as jprobe.home/bin/jplauncher. Argument order matters:
            // all -jp_ options and -cp come before the class name, which is last.
            args.add(new StringBuffer(jprobeHome).append(File.separator).append("bin").append(File.separator).append("jplauncher").toString());
            args.add("-jp_is_application=true");
            args.add(new StringBuffer("-jp_function=").append(jp_function).toString());
            if (javaExe != null) {
              args.add(new StringBuffer("-jp_java=").append(javaExe).toString());
            }
            // getPackageName returns "" rather than null, so this branch is taken for every file.
            // A file in the default package gives "-jp_collect_data=.*:method".
            if (package_name != null) {
              args.add(new StringBuffer("-jp_collect_data=").append(package_name).append(".*:method").toString());
            }
            args.add(new StringBuffer("-jp_export_jpl=").append(JPL_FILE.getAbsolutePath()).toString());
            
            args.add("-cp");
            args.add(cp.toString());
            
            args.add(fileName);
    
            log("Creating JPL file with following options: ");
            for (int i = 0; i < args.size(); i++) {
              log((String) args.get(i));
            }
            // make sure the JPL dir exists.
            if (!JPL_FILE_DIR.exists()) {
              // The result of mkdirs is not checked. If creation fails, the later FileWriter
              // throws an IOException.
              JPL_FILE_DIR.mkdirs();
            }
            
            // delete the JPL file if it exists
            if (JPL_FILE.exists()) {
              // Removes the file first so that only a file freshly written by jplauncher is
              // appended to and launched.
              JPL_FILE.delete();
            }
            // The array elements are passed directly as the command and its arguments, so paths
            // containing spaces need no quoting.
            Process process = Runtime.getRuntime().exec((String[]) args.toArray(new String[args.size()]));
            // stdout is dropped and stderr collected, each on its own thread while waitFor blocks,
            // so the child cannot stall on a full pipe; the collected stderr is the failure message.
            JProbePlugin.drain(process.getInputStream());
            ProcessWatcher pw = new ProcessWatcher(process);
            Thread t1 = new Thread(pw);
            int returnCode = -1;
            t1.start();
            try {
              // join after waitFor makes sure the watcher has finished appending stderr before
              // getError is read below.
              returnCode = process.waitFor();
              // the rest of stderr is read before the stream is closed below
              t1.join();
            } catch (InterruptedException ie) {
              ie.printStackTrace(System.err);
            } finally {
              // Reached also when waitFor is interrupted. In that case returnCode stays -1, the
              // launch is treated as failed, and only the stderr gathered so far is reported.
              if (t1.isAlive()) {
                t1.interrupt();
              }
              process.destroy();
            }
            
            // adjust the name to display in the app
            BufferedWriter writer = new BufferedWriter(new FileWriter(JPL_FILE, true));
            // The FileWriter opens in append mode, so the name is added after jplauncher's output,
            // or written to a new file if none was produced. This happens whatever the exit code
            // was.
            writer.newLine();
            writer.write(new StringBuffer("console_configuration_name=").append(actualFileName).toString());
            writer.newLine();
            writer.close();
            
            // Only a zero exit from jplauncher starts the second process. Any other code becomes
            // an exception whose message is the gathered stderr.
            if (returnCode == 0) {
              // should now have a JPL file, so launch the JPL file in the JPAH
              args.clear();
              // jprobeApp is "jpconsole" only when the tooltip matched TT_CONSOLE.
              args.add(new StringBuffer(jprobeHome).append(File.separator).append("bin").append(File.separator).append(jprobeApp).toString());
              args.add(JPL_FILE.getAbsolutePath());
              log("Launching JProbe application with the following options: ");
              for (int i = 0; i < args.size(); i++) {
                log((String) args.get(i));
              }
              // The application is started and not waited on; its output is read and dropped.
              Process app = Runtime.getRuntime().exec((String[]) args.toArray(new String[args.size()]));
              JProbePlugin.drain(app.getInputStream());
              JProbePlugin.drain(app.getErrorStream());
            } else {
              throw new Exception(pw.getError());
            }
    
          } else {
            throw new Exception(new StringBuffer("Please select a Java source file before launching ").append(toolTip).append(".").toString());
          }
        } else {
          throw new Exception(new StringBuffer("Please select a Java source file before launching ").append(toolTip).append(".").toString());
        }
      } else {
        throw new Exception("JProbe settings file does not exist. Please reinstall the plugin to get the required jar file.");
      }
    } catch (JavaModelException jme) {
      // JavaModelException and IOException are both subclasses of Exception, so all three handlers
      // do the same thing: log the message and show errmsg with the exception's details.
      log(jme);
      openErrorDialog(errmsg, jme);
    } catch (IOException ioe) {
      log(ioe);
      openErrorDialog(errmsg, ioe);
    } catch (Exception e) {
      log(e);
      openErrorDialog(errmsg, e);
    }
  }

  /**
   * Reads a child process's stderr on its own thread so the stream keeps being consumed while the
   * caller blocks in waitFor.
   */
  private class ProcessWatcher implements Runnable {

    /* pointer to the Process we will be watching */
    private final Process mProcess;
    /**
     * Written by the watcher thread. run reads it only after join, so the value it sees is
     * complete.
     */
    private String errStr = "";

    public ProcessWatcher(Process process) {
      mProcess = process;
    }
    
    public String getError() {
      return errStr;
    }

    public void run() {
      // read the error stream
      try {
        BufferedReader err = new BufferedReader(new InputStreamReader(mProcess.getErrorStream()));
        String line = null;
        // The interrupt flag is checked only between lines. Lines are concatenated without
        // separators, so "a" and "b" become "ab".
        while (!Thread.currentThread().isInterrupted() && (line = err.readLine()) != null) {
          errStr = new StringBuffer(errStr).append(line).toString();
        }
        err.close();
      } catch (IOException e) {
        JProbePluginAction.this.log(e);
        e.printStackTrace(System.err);
      }
    }

  }

  /**
   * Called by the workbench whenever the selection changes; run relies on the last value stored
   * here.
   */
  public void selectionChanged(IAction action, ISelection selection) {
    sel = selection;
  }
  
  public void dispose() {
  }
  
  public void init(IWorkbenchWindow window) {
  }

  protected void log(String message) {
    consoleStream.println(message);
  }

  /**
   * Only the message is written, not the exception type or stack trace.
   */
  protected void log(Throwable ex) {
    consoleStream.println(ex.getMessage());
  }

  /**
   * Returns "" when the path is empty or no package line is found before the first line that is
   * neither code-free nor inside a block comment. For example, "package com.acme;" yields
   * "com.acme".
   */
  protected String getPackageName(String javaFile) throws Exception {
    String packageName = "";
    boolean blockComment = false;

    if (javaFile != null && !javaFile.equals("")) {
      File file = new File(javaFile.toString());
      BufferedReader reader = new BufferedReader(new FileReader(file));
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();

        // The line must both begin with "package" and end with ";", so the declaration is
        // recognised only when it sits on a single line.
        if (line.startsWith("package") && line.endsWith(";")) {
          line = line.substring("package".length());
          line = line.trim();
          packageName = line.substring(0, line.length() - 1);
          break;
        } else if (line.startsWith("//") || line.equals("")) {
          // do nothing.
        } else if (line.startsWith("/*") && !blockComment) {
          // start of comment
          blockComment = true;
        } else if (line.endsWith("*/") && blockComment) {
          // end of comment
          blockComment = false;
        } else if (!blockComment) { // line without a package declaration
          // The first real code line without a package declaration means the file is in the
          // default package, so scanning stops there.
          break;
        }
      }
      reader.close();
    }
    return packageName;
  }

  private void openErrorDialog(String msg, Exception e) {
    e.printStackTrace(System.out);
    // A null parent shell lets the dialog open without an owning window. The exception's message
    // becomes the status detail beneath msg.
    ErrorDialog.openError(null, "Error", msg, new Status(IStatus.ERROR, "JProbe Console", 23, e.getMessage(), e));
  }

  /**
   * Reuses a registered console with the same name, so repeated lookups share one console.
   * Otherwise it creates and registers a new MessageConsole. A same-named console of another type
   * would fail the cast.
   */
  public static MessageConsole findConsole(String name) {
    ConsolePlugin plugin = ConsolePlugin.getDefault();
    IConsoleManager conMan = plugin.getConsoleManager();
    IConsole[] existing = conMan.getConsoles();
    for (int i = 0; i < existing.length; i++)
      if (name.equals(existing[i].getName()))
        return (MessageConsole) existing[i];
    //no console found, so create a new one
    MessageConsole myConsole = new MessageConsole(name, null);
    conMan.addConsoles(new IConsole[]{myConsole});
    return myConsole;
  }     

  /**
   * Runs "/bin/chmod +x" on the target and waits for it to finish. The exit code and gathered
   * stderr are not examined, and any exception is only printed.
   */
  public void updatePermission(File target, File directory) {
    int i = 0;
    String[] cmd = new String[3];
    try {
      
      cmd[i++] = "/bin/chmod";
      cmd[i++] = "+x";
      cmd[i++] = target.getAbsolutePath();
      Process process = Runtime.getRuntime().exec(cmd);
      ProcessWatcher pw = new ProcessWatcher(process);
      Thread t1 = new Thread(pw);
      t1.start();
      try {
        process.waitFor();
      } catch (InterruptedException ie) {
        ie.printStackTrace(System.err);
      } finally {
        // No join here, so the watcher is interrupted if it is still reading when chmod exits, and
        // the process is then destroyed.
        if (t1.isAlive()) {
          t1.interrupt();
        }
        process.destroy();
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
    }
  }

}
