/*
 * Launches JProbe launch configurations against a built project named launched, whose p.Hello
 * prints "hello" followed by its arguments, and checks what each launch type does. A jpconsole
 * launch writes <name>.jpl in the project directory and opens it, jplauncher wraps the Java
 * command line with -jp_function, and java runs the program plainly. Other tests call
 * JProbeStandardVMRunner directly for its abort cases, command-line rendering, executable choice
 * and boot classpath options, and build JProbeTab on the UI thread to check the attributes it
 * stores. newConfiguration and launch are the shared helpers; launch waits until the process ends
 * or about 30 seconds pass.
 */
package com.obnero.jprobe.eclipse.plugin.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnero.jprobe.eclipse.plugin.TestSupport;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

public class JProbeLaunchTest {
  /**
   * Attribute keys that must match the strings JProbeLaunchConfigurationDelegate reads.
   */
  private static final String LAUNCH_TYPE = "com.obnero.jprobe.eclipse.plugin.JPROBE_LAUNCH_TYPE";
  private static final String ANALYSIS_TYPE = "com.obnero.jprobe.eclipse.plugin.JPROBE_ANALYSIS_TYPE";
  /**
   * The launched project's directory on disk, where a jpconsole launch writes its .jpl file.
   */
  private static File projectDir;

  @BeforeClass
  public static void createProject() throws Exception {
    projectDir = TestSupport.createJavaProject("launched").getProject().getLocation().toFile();
  }

  @Test
  public void aJpconsoleLaunchExportsTheJplFileAndOpensIt() throws Exception {
    // Deleted so that waitFor can only see this launch's entry.
    TestSupport.jpconsoleLog().delete();
    // No launch type is set, so the delegate's default, jpconsole, applies.
    ILaunchConfigurationWorkingCopy configuration = newConfiguration("profiled");
    configuration.setAttribute(ANALYSIS_TYPE, "memory");
    IProcess process = launch(configuration);
    assertEquals(0, process.getExitValue());

    File jplFile = new File(projectDir, "profiled.jpl");
    String jpl = TestSupport.read(jplFile);
    // jp_export_jpl names the file, and the line after it is jp_function, taken from the analysis
    // type.
    assertTrue(jpl, jpl.indexOf("\njp_export_jpl=" + jplFile.getAbsolutePath() + "\njp_function=memory\n") > 0);
    assertTrue(jpl, jpl.indexOf("\nmain_class=p.Hello\n") > 0);
    assertTrue(jpl, jpl.indexOf("\nprogram_args=a b\n") > 0);
    assertTrue(jpl, jpl.indexOf("\nconsole_configuration_name=profiled\n") > 0);
    // With no working directory set, the project directory is used.
    assertTrue(jpl, jpl.indexOf("\nconsole_working_directory=" + projectDir.getAbsolutePath() + "\n") > 0);
    String opened = "opened " + jplFile.getAbsolutePath() + "\n";
    assertTrue(TestSupport.waitFor(TestSupport.jpconsoleLog(), opened).indexOf(opened) >= 0);
  }

  @Test
  public void jplauncherAndOtherLaunchTypesRunTheProgram() throws Exception {
    // Only the first, jplauncher, wraps the command; java starts the JVM directly.
    String[] launchTypes = { "jplauncher", "java" };
    for (int i = 0; i < launchTypes.length; i++) {
      ILaunchConfigurationWorkingCopy configuration = newConfiguration(launchTypes[i]);
      configuration.setAttribute(LAUNCH_TYPE, launchTypes[i]);
      configuration.setAttribute(ANALYSIS_TYPE, "coverage");
      File output = File.createTempFile("output", ".txt");
      // Capturing the output in a file lets the test wait for the program's printed line.
      configuration.setAttribute(IDebugUIConstants.ATTR_CAPTURE_IN_FILE, output.getAbsolutePath());
      String commandLine = launch(configuration).getAttribute(IProcess.ATTR_CMDLINE);

      boolean wrapped = i == 0;
      // renderCommandLine puts a space before each argument, so any match lies past index 0.
      assertEquals(commandLine, wrapped, commandLine.indexOf("/bin/jplauncher -jp_java=") > 0);
      assertEquals(commandLine, wrapped, commandLine.indexOf(" -jp_function=coverage ") > 0);
      // Neither of these launch types exports a .jpl file.
      assertTrue(commandLine, commandLine.indexOf("-jp_export_jpl") < 0);
      // "hello a b" shows that the program ran with the configured arguments "a b".
      assertTrue(TestSupport.waitFor(output, "hello a b").indexOf("hello a b") >= 0);
    }
  }

  @Test
  public void theRunnerAbortsWithoutProfilerHomeOrWorkingDirectory() throws Exception {
    // The jpconsole type is given a profiler home that does not exist, so run must throw before it
    // starts anything, and the message names the path.
    JProbeStandardVMRunner runner = new JProbeStandardVMRunner(JavaRuntime.getDefaultVMInstall());
    runner.setName("broken");
    VMRunnerConfiguration config = new VMRunnerConfiguration("p.Hello", new String[0]);
    Map map = new HashMap();
    map.put(LAUNCH_TYPE, "jpconsole");
    map.put("com.obnero.jprobe.eclipse.plugin.JPROBE_HOME", "/no/jprobe");
    config.setVMSpecificAttributesMap(map);
    try {
      runner.run(config, null, null);
      fail();
    } catch (CoreException e) {
      assertEquals("JProbe home directory does not exist: /no/jprobe", e.getMessage());
    }
    // With the java type the home is not checked, so the missing working directory is what fails,
    // with the JDT error code.
    map.put(LAUNCH_TYPE, "java");
    config.setWorkingDirectory("/no/such/directory");
    try {
      runner.run(config, null, null);
      fail();
    } catch (CoreException e) {
      assertEquals(IJavaLaunchConfigurationConstants.ERR_WORKING_DIRECTORY_DOES_NOT_EXIST, e.getStatus().getCode());
    }
  }

  @Test
  public void renderCommandLineQuotesSpacesAndEscapesQuotes() {
    // Each argument gets a leading space, an argument containing a space is put in quotes, and an
    // embedded quote becomes backslash-quote, so {java, a b, c"d} renders as  java "a b" c\"d.
    assertEquals(" java \"a b\" c\\\"d", JProbeStandardVMRunner.renderCommandLine(new String[] { "java", "a b", "c\"d" }));
  }

  @Test
  public void filterWExeTakesTheConsoleExecutableWhereItExists() throws Exception {
    // The directory holds javaw, javaw.exe and java.exe, but no plain java yet.
    File dir = Files.createTempDirectory("jdk").toFile();
    File javaw = new File(dir, "javaw");
    File javawExe = new File(dir, "javaw.exe");
    javaw.createNewFile();
    javawExe.createNewFile();
    new File(dir, "java.exe").createNewFile();
    // filterWExe is private, so the test reaches it by reflection.
    Method filterWExe = JProbeStandardVMRunner.class.getDeclaredMethod("filterWExe", new Class[] { File.class });
    filterWExe.setAccessible(true);
    JProbeStandardVMRunner runner = new JProbeStandardVMRunner(null);
    // With no java beside it, javaw is kept; javaw.exe maps to java.exe because that file exists.
    assertEquals(javaw, filterWExe.invoke(runner, new Object[] { javaw }));
    assertEquals(new File(dir, "java.exe"), filterWExe.invoke(runner, new Object[] { javawExe }));
    // Once java exists, javaw maps to it.
    new File(dir, "java").createNewFile();
    assertEquals(new File(dir, "java"), filterWExe.invoke(runner, new Object[] { javaw }));
  }

  @Test
  public void bootClassPathArgumentsComePrependedReplacedAppended() {
    // The prepend, replace and append attributes each become one option, in the order /p:, plain,
    // /a:, with entries joined by the platform path separator.
    VMRunnerConfiguration config = new VMRunnerConfiguration("p.Hello", new String[0]);
    Map map = new HashMap();
    map.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_APPEND, new String[] { "a" });
    map.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH, new String[] { "b", "c" });
    map.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND, new String[] { "p" });
    config.setVMSpecificAttributesMap(map);
    List arguments = new ArrayList();
    new JProbeStandardVMRunner(null).addBootClassPathArguments(arguments, config);
    assertEquals(Arrays.asList(new String[] { "-Xbootclasspath/p:p", "-Xbootclasspath:b" + File.pathSeparator + "c", "-Xbootclasspath/a:a" }), arguments);

    // Without boot path attributes in the map, the configuration's own boot classpath gives the
    // plain -Xbootclasspath option.
    config.setVMSpecificAttributesMap(new HashMap());
    config.setBootClassPath(new String[] { "own" });
    arguments.clear();
    new JProbeStandardVMRunner(null).addBootClassPathArguments(arguments, config);
    assertEquals(Arrays.asList(new String[] { "-Xbootclasspath:own" }), arguments);
  }

  @Test
  public void theTabStoresTheChosenAnalysisTypeAndTheJpconsoleLaunchType() throws Throwable {
    // memory supplies the defaults, coverage is a second source, and applied is the target of
    // performApply.
    final ILaunchConfigurationWorkingCopy memory = newConfiguration("memory");
    final ILaunchConfigurationWorkingCopy coverage = newConfiguration("coverage");
    final ILaunchConfigurationWorkingCopy applied = newConfiguration("applied");
    // the workbench only logs what a runnable throws, so the failure is handed back to the test
    final Throwable[] failure = new Throwable[1];
    // The tab builds SWT controls, which have to be created on the UI thread.
    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
      public void run() {
        JProbeTab tab = new JProbeTab();
        tab.createControl(new Shell());
        try {
          // setDefaults stores the performance analysis type and the jpconsole launch type.
          tab.setDefaults(memory);
          assertEquals("performance", memory.getAttribute(ANALYSIS_TYPE, ""));
          assertEquals("jpconsole", memory.getAttribute(LAUNCH_TYPE, ""));
          tab.initializeFrom(memory);
          memory.setAttribute(ANALYSIS_TYPE, "memory");
          coverage.setAttribute(ANALYSIS_TYPE, "coverage");
          // applied starts with launch type java, so the later check shows performApply replacing
          // it with jpconsole.
          applied.setAttribute(LAUNCH_TYPE, "java");
          // initializeFrom loads memory's analysis type into the tab, and performApply writes it,
          // together with jpconsole, into applied.
          tab.initializeFrom(memory);
          tab.performApply(applied);
          assertEquals("memory", applied.getAttribute(ANALYSIS_TYPE, ""));
          assertEquals("jpconsole", applied.getAttribute(LAUNCH_TYPE, ""));
          // Loading from coverage replaces the tab's choice, and applied follows it.
          tab.initializeFrom(coverage);
          tab.performApply(applied);
          assertEquals("coverage", applied.getAttribute(ANALYSIS_TYPE, ""));
        } catch (Throwable t) {
          failure[0] = t;
        }
      }
    });
    // Rethrown here on the test thread so that JUnit reports it.
    if (failure[0] != null) {
      throw failure[0];
    }
  }

  /**
   * Every configuration targets the launched project with main type p.Hello and program arguments
   * "a b".
   */
  private static ILaunchConfigurationWorkingCopy newConfiguration(String name) throws CoreException {
    ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
        .getLaunchConfigurationType("com.obnero.jprobe.eclipse.plugin.launchConfigurationType").newInstance(null, name);
    configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "launched");
    configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "p.Hello");
    configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "a b");
    return configuration;
  }

  /**
   * Launches the configuration and waits for the end of the launch's process.
   */
  private static IProcess launch(ILaunchConfigurationWorkingCopy configuration) throws Exception {
    // Polls every 100 ms, up to 300 times (about 30 seconds); if the launch is still running by
    // then, its first process is returned anyway.
    ILaunch launch = configuration.launch(ILaunchManager.RUN_MODE, null);
    for (int i = 0; i < 300 && !launch.isTerminated(); i++) {
      Thread.sleep(100);
    }
    return launch.getProcesses()[0];
  }
}
