/*
 * Checks that the plug-in bundle is active, that JProbePlugin reports the bundle's symbolic name
 * as its identifier, and that a line logged through JProbeConsoleOutput shows up in the "JProbe
 * Plugin Output" console.
 */
package com.obnero.jprobe.eclipse.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnero.jprobe.eclipse.plugin.actions.JProbePluginAction;
import com.obnero.jprobe.eclipse.plugin.launch.JProbeConsoleOutput;

import org.eclipse.ui.console.MessageConsole;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class JProbePluginTest {

  @Test
  public void thePluginIsActiveAndLogsToItsConsole() throws Exception {
    Bundle bundle = Platform.getBundle("com.obnero.jprobe.eclipse.plugin");
    JProbeConsoleOutput.log("a line from the launch");
    assertEquals(Bundle.ACTIVE, bundle.getState());
    assertEquals(bundle.getSymbolicName(), JProbePlugin.getUniqueIdentifier());

    MessageConsole console = JProbePluginAction.findConsole("JProbe Plugin Output");
    String text = console.getDocument().get();
    // The console document may not show the line right after log returns, so it is read again
    // every 100 ms, up to 100 times (about 10 seconds).
    for (int i = 0; i < 100 && text.indexOf("a line from the launch") < 0; i++) {
      Thread.sleep(100);
      text = console.getDocument().get();
    }
    // The match includes the newline that println adds, and the console text is the failure
    // message.
    assertTrue(text, text.indexOf("a line from the launch\n") >= 0);
  }
}
