/*
 * Declares the tabs of a JProbe launch configuration dialog: the Java application tabs for main
 * type, arguments, JRE and classpath, then JProbeTab, then the common tab.
 */
package com.obnero.jprobe.eclipse.plugin.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaClasspathTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaJRETab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaMainTab;

/**
 * The tabs of a JProbe launch configuration: those of a Java application, and JProbeTab.
 */
public class JProbeLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {

  /**
   * The array order is the order shown in the dialog; mode is not read, so every launch mode gets
   * the same tabs.
   */
  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    setTabs(new ILaunchConfigurationTab[] {
        new JavaMainTab(),
        new JavaArgumentsTab(),
        new JavaJRETab(),
        new JavaClasspathTab(),
        new JProbeTab(),
        new CommonTab()
    });
  }
}
