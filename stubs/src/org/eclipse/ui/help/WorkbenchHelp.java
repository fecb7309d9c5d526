package org.eclipse.ui.help;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * Stand-in for the WorkbenchHelp class that Eclipse removed after 4.7: only the member JProbeTab
 * calls, handed on to the workbench's help system. Compiled into the plug-in.
 */
public class WorkbenchHelp {

  public static void setHelp(Control control, String contextId) {
    PlatformUI.getWorkbench().getHelpSystem().setHelp(control, contextId);
  }
}
