/*
 * Looks up launch texts by key in a resource bundle that is loaded once, when the class is first
 * initialized.
 */
package com.obnero.jprobe.eclipse.plugin.launch;

import java.util.ResourceBundle;

/**
 * The launch texts, from JProbeLaunchingMessages.properties beside this class.
 */
public class JProbeLaunchingMessages {
  private static final String BUNDLE_NAME = "com.obnero.jprobe.eclipse.plugin.launch.JProbeLaunchingMessages"; //$NON-NLS-1$
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  /**
   * A key that is not in the bundle throws MissingResourceException.
   */
  public static String getString(String key) {
    return RESOURCE_BUNDLE.getString(key);
  }
}
