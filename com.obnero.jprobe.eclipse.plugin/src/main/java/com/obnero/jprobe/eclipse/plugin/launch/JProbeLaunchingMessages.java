package com.obnero.jprobe.eclipse.plugin.launch;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The launch texts, from JProbeLaunchingMessages.properties beside this class.
 */
public class JProbeLaunchingMessages {
  private static final String BUNDLE_NAME = "com.obnero.jprobe.eclipse.plugin.launch.JProbeLaunchingMessages"; //$NON-NLS-1$
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private JProbeLaunchingMessages() {
  }

  /**
   * A missing key gives the key itself between exclamation marks.
   */
  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return new StringBuffer("!").append(key).append("!").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
}
