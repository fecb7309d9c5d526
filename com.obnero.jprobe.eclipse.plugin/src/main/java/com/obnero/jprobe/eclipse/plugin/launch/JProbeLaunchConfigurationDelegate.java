package com.obnero.jprobe.eclipse.plugin.launch;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * Launches a JProbe launch configuration like a Java application, but through
 * JProbeStandardVMRunner, which reads the launch type and the profiler home from the VM-specific
 * attributes map.
 */
public class JProbeLaunchConfigurationDelegate extends JavaLaunchDelegate {
    private static final String LAUNCH_TYPE = "com.obnero.jprobe.eclipse.plugin.JPROBE_LAUNCH_TYPE"; //$NON-NLS-1$
    private static final String ANALYSIS_TYPE = "com.obnero.jprobe.eclipse.plugin.JPROBE_ANALYSIS_TYPE"; //$NON-NLS-1$
    private static final String JPROBE_HOME = "com.obnero.jprobe.eclipse.plugin.JPROBE_HOME"; //$NON-NLS-1$

    public IVMRunner getVMRunner(ILaunchConfiguration configuration, String mode) throws
        CoreException {
        JProbeStandardVMRunner runner = new JProbeStandardVMRunner(verifyVMInstall(configuration));
        // the runner names the .jpl file after the configuration
        runner.setName(configuration.getName());
        return runner;
    }

    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws
        CoreException {
        Map map = super.getVMSpecificAttributesMap(configuration);
        map.put(LAUNCH_TYPE, getLaunchType(configuration));
        // The same jprobe.home setting as the toolbar action; without it the home is empty and
        // the runner reports that the home directory does not exist.
        String jprobeHome = ""; //$NON-NLS-1$
        try {
            jprobeHome = ResourceBundle.getBundle("jprobe").getString("jprobe.home"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (MissingResourceException e) {}
        map.put(JPROBE_HOME, jprobeHome);
        return map;
    }

    /**
     * For the jplauncher and jpconsole launch types the analysis type reaches jplauncher as
     * -jp_function, ahead of the VM arguments.
     */
    public String getVMArguments(ILaunchConfiguration configuration) throws CoreException {
        String vmArgs = super.getVMArguments(configuration);
        String launchType = getLaunchType(configuration);
        if (launchType.equalsIgnoreCase("jplauncher") || launchType.equalsIgnoreCase("jpconsole")) { //$NON-NLS-1$ //$NON-NLS-2$
            vmArgs = new StringBuffer("-jp_function=").append(configuration.getAttribute( //$NON-NLS-1$
                ANALYSIS_TYPE, "performance")).append(' ').append(vmArgs).toString(); //$NON-NLS-1$
        }
        return vmArgs;
    }

    private String getLaunchType(ILaunchConfiguration configuration) throws CoreException {
        return configuration.getAttribute(LAUNCH_TYPE, "jpconsole"); //$NON-NLS-1$
    }
}
