package com.obnero.jprobe.eclipse.plugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * What the tests share: a built Java project, and reading files that another process writes.
 */
public class TestSupport {

  /**
   * A built Java project whose src folder holds p/Hello.java, a program that prints its arguments.
   */
  public static IJavaProject createJavaProject(String name) throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    project.create(null);
    project.open(null);
    IProjectDescription description = project.getDescription();
    description.setNatureIds(new String[] { JavaCore.NATURE_ID });
    project.setDescription(description, null);
    IFolder src = project.getFolder("src");
    src.create(true, true, null);
    src.getFolder("p").create(true, true, null);
    IJavaProject javaProject = JavaCore.create(project);
    javaProject.setRawClasspath(new IClasspathEntry[] {
        JavaCore.newSourceEntry(src.getFullPath()), JavaRuntime.getDefaultJREContainerEntry() },
        project.getFullPath().append("bin"), null);
    String source = "/*\n * Hello\n */\npackage p;\n\npublic class Hello {\n"
        + "  public static void main(String[] args) {\n"
        + "    System.out.println(\"hello \" + String.join(\" \", args));\n  }\n}\n";
    src.getFile("p/Hello.java").create(new ByteArrayInputStream(source.getBytes()), true, null);
    project.build(IncrementalProjectBuilder.FULL_BUILD, null);
    return javaProject;
  }

  /**
   * The file's text, or "" while it does not exist.
   */
  public static String read(File file) throws Exception {
    return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
  }

  /**
   * The file's text once it contains the expected text, waiting up to 20 seconds.
   */
  public static String waitFor(File file, String expected) throws Exception {
    String text = read(file);
    for (int i = 0; i < 200 && text.indexOf(expected) < 0; i++) {
      Thread.sleep(100);
      text = read(file);
    }
    return text;
  }

  /**
   * What jpconsole's stand-in recorded of the files it was opened with.
   */
  public static File jpconsoleLog() {
    return new File(System.getProperty("user.home"), ".jprobe/jpconsole.log");
  }
}
