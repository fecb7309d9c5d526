/*
 * Drives the plug-in's toolbar action against a built project named toolbar. Selecting
 * p/Hello.java must write ideIntegration.jpl under ~/.jprobe/ide and have jpconsole open it, while
 * empty, non-Java and unusable selections must end in an error dialog and leave the jpconsole log
 * unchanged. Two more tests call getPackageName and updatePermission directly. The run helper
 * creates the action delegate from the plug-in's registered actionSets extension, gives it a
 * selection and runs it on the UI thread, while a timer looks for the error dialog, reads its
 * message by reflection and closes it so the test can go on.
 */
package com.obnero.jprobe.eclipse.plugin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnero.jprobe.eclipse.plugin.TestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

public class JProbePluginActionTest {
  /**
   * The test reads this file right after run returns, with no waiting.
   */
  private static final File JPL_FILE = new File(System.getProperty("user.home"), ".jprobe/ide/ideIntegration.jpl");
  private static IJavaProject javaProject;

  @BeforeClass
  public static void createProject() throws Exception {
    // Built once for every test in the class; p/Hello.java is compiled into the project's bin
    // folder.
    javaProject = TestSupport.createJavaProject("toolbar");
  }

  @Test
  public void exportsTheSelectedClassAndOpensItInJpconsole() throws Exception {
    // Deleting the log first means waitFor can only match what this run writes.
    TestSupport.jpconsoleLog().delete();
    ICompilationUnit unit = (ICompilationUnit) JavaCore.create(javaProject.getProject().getFile("src/p/Hello.java"));
    // A null result means no error dialog opened.
    assertNull(run(new StructuredSelection(unit)));

    String jpl = TestSupport.read(JPL_FILE);
    // The .jpl classpath is the project's bin output folder, written as an OS path.
    String classpath = javaProject.getProject().getLocation().append("bin").toOSString();
    // The file must start with the fixed header, collect method data for the whole package of the
    // selected class (p.*), and end with a console configuration named after the class.
    assertTrue(jpl, jpl.startsWith("jp_is_application=true\njp_function=none\njp_java="));
    assertTrue(jpl, jpl.indexOf("\njp_collect_data=p.*:method\n") > 0);
    assertTrue(jpl, jpl.indexOf("\nclasspath=" + classpath + "\nmain_class=p.Hello\n") > 0);
    assertTrue(jpl, jpl.endsWith("\nconsole_configuration_name=Hello\n"));
    // The jpconsole log must hold "opened", the absolute .jpl path, and then the file's exact
    // text.
    String opened = "opened " + JPL_FILE.getAbsolutePath() + "\n" + jpl;
    assertTrue(TestSupport.waitFor(TestSupport.jpconsoleLog(), opened).indexOf(opened) >= 0);
  }

  @Test
  public void errorsEndInTheErrorDialogAndStartNoJpconsole() throws Exception {
    IProject project = javaProject.getProject();
    IFile text = project.getFile("notes.txt");
    text.create(new ByteArrayInputStream(new byte[0]), true, null);
    // no class name is left of ".java", so jplauncher fails with a message on stderr
    IFile unnamed = project.getFile(".java");
    unnamed.create(new ByteArrayInputStream(new byte[0]), true, null);
    // Snapshot taken before the failing runs; it must be unchanged at the end, which shows that
    // none of them started jpconsole.
    String log = TestSupport.read(TestSupport.jpconsoleLog());

    // An empty selection and a folder both ask for a Java source file, a .txt file is named in its
    // message, and the nameless .java file brings up jplauncher's stderr line.
    assertTrue(run(StructuredSelection.EMPTY).endsWith("Please select a Java source file before launching JProbe Console."));
    assertTrue(run(new StructuredSelection(project.getFolder("src"))).endsWith("Please select a Java source file before launching JProbe Console."));
    assertTrue(run(new StructuredSelection(text)).endsWith("Selected resource \"notes.txt\" is not a Java source file."));
    assertTrue(run(new StructuredSelection(unnamed)).endsWith("jplauncher: no main class given"));
    // Gives a wrongly started jpconsole a second to write to its log before the comparison.
    Thread.sleep(1000);
    assertEquals(log, TestSupport.read(TestSupport.jpconsoleLog()));
  }

  @Test
  public void getPackageNameSkipsCommentsAndGivesEmptyWithoutPackage() throws Exception {
    JProbePluginAction action = new JProbePluginAction();
    // Line comments, block comments and blank lines before the package statement are skipped; a
    // file with no package statement gives the empty string.
    assertEquals("a.b", action.getPackageName(write("// line\n\n/*\n * block\n */\npackage a.b;\nclass A {}\n")));
    assertEquals("", action.getPackageName(write("// no package\nimport java.util.List;\npublic class A {}\n")));
  }

  @Test
  public void updatePermissionMakesTheFileExecutable() throws Exception {
    File file = File.createTempFile("jprobe", ".sh");
    // The executable bit is cleared first, so the assertion can only pass if updatePermission sets
    // it.
    file.setExecutable(false);
    new JProbePluginAction().updatePermission(file, file.getParentFile());
    assertTrue(file.canExecute());
  }

  private static String write(String content) throws Exception {
    // Writes the content to a new temporary .java file and returns its absolute path, which is the
    // form getPackageName takes.
    File file = File.createTempFile("Source", ".java");
    FileWriter writer = new FileWriter(file);
    writer.write(content);
    writer.close();
    return file.getAbsolutePath();
  }

  /**
   * Runs the action that plugin.xml registers, as the workbench does, with the selection given;
   * returns the message of the error dialog it opened, or null.
   */
  private static String run(final ISelection selection) throws Exception {
    // Looks at every actionSets contribution and keeps the first action of the one from this
    // plug-in's bundle; if none matches, element stays null and the createExecutableExtension call
    // throws a NullPointerException.
    IConfigurationElement element = null;
    IConfigurationElement[] sets = Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.actionSets");
    for (int i = 0; i < sets.length; i++) {
      if (sets[i].getContributor().getName().equals("com.obnero.jprobe.eclipse.plugin")) {
        element = sets[i].getChildren("action")[0];
      }
    }
    // Creating the extension from its class attribute builds the delegate the way the workbench
    // does.
    final IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate) element.createExecutableExtension("class");
    // A bare Action takes the toolbar button's place and gets the tooltip declared in plugin.xml.
    final Action action = new Action() {};
    action.setToolTipText(element.getAttribute("tooltip"));
    // One-slot array, so the anonymous runnables can hand the message back to this method.
    final String[] message = new String[1];
    final Display display = PlatformUI.getWorkbench().getDisplay();
    // Runs on the UI thread every 100 ms until a shell titled Error whose data is an
    // IconAndMessageDialog appears. It then copies that dialog's private message field, closes the
    // shell and stops rescheduling itself.
    final Runnable closeErrorDialog = new Runnable() {
      public void run() {
        Shell[] shells = display.getShells();
        for (int i = 0; i < shells.length; i++) {
          if (shells[i].getData() instanceof IconAndMessageDialog && "Error".equals(shells[i].getText())) {
            try {
              Field field = IconAndMessageDialog.class.getDeclaredField("message");
              field.setAccessible(true);
              message[0] = (String) field.get(shells[i].getData());
            } catch (Exception e) {
              // If reflection fails, the exception text becomes the message, so the assertion
              // shows what went wrong.
              message[0] = e.toString();
            }
            shells[i].close();
            return;
          }
        }
        display.timerExec(100, this);
      }
    };
    // the test harness runs JFace's error dialogs in automated mode, where they do not open
    ErrorDialog.AUTOMATED_MODE = false;
    // The timer is armed before run because an error dialog blocks inside run in its own event
    // loop, where the timer can fire and close it. timerExec(-1) cancels the timer if it is still
    // pending because no dialog opened.
    display.syncExec(new Runnable() {
      public void run() {
        delegate.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        delegate.selectionChanged(action, selection);
        display.timerExec(100, closeErrorDialog);
        delegate.run(action);
        display.timerExec(-1, closeErrorDialog);
      }
    });
    // Null when no error dialog appeared during run.
    return message[0];
  }
}
