package com.obnero.jprobe.eclipse.plugin;

import java.io.IOException;
import java.io.InputStream;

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

  /**
   * Reads a child process's stream to its end on a thread of its own and drops what it reads, so
   * that the child cannot block on a full pipe that nobody reads.
   */
  public static void drain(final InputStream stream) {
    new Thread() {
      public void run() {
        byte[] buffer = new byte[4096];
        try {
          while (stream.read(buffer) != -1) {
          }
          stream.close();
        } catch (IOException ignore) {
        }
      }
    }.start();
  }
}
