package com.obnero.jprobe.eclipse.plugin.launch;

import com.obnero.jprobe.eclipse.plugin.actions.JProbePluginAction;

import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Writes the launch's lines to the "JProbe Plugin Output" console, the one the toolbar action
 * writes to.
 */
public class JProbeConsoleOutput {
  private static MessageConsoleStream consoleStream;

  public static synchronized void log(String message) {
    if (consoleStream == null) {
      consoleStream = JProbePluginAction.findConsole(JProbePluginAction.CONSOLE_NAME).newMessageStream();
    }
    consoleStream.println(message);
  }
}
