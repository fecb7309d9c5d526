package com.obnero.jprobe.eclipse.plugin;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in's activator; the launch classes reach its bundle and its identifier through it.
 */
public class JProbePlugin extends AbstractUIPlugin {
  private static JProbePlugin plugin;

  public JProbePlugin() {
    plugin = this;
  }

  public static JProbePlugin getDefault() {
    return plugin;
  }

  /**
   * The bundle's symbolic name, carried by the plug-in's error statuses.
   */
  public static String getUniqueIdentifier() {
    return getDefault().getBundle().getSymbolicName();
  }
}
