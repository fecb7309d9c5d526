package com.obnero.jprobe.eclipse.plugin;

import junit.framework.TestCase;

public class JProbePluginTest extends TestCase {
  public void testActive() {
    assertNotNull(JProbePlugin.getDefault());
  }
}
