/*
 * Provides a launch-configuration tab where one of three analysis kinds is picked by radio button
 * and stored as a string attribute on the configuration. setDefaults writes performance plus the
 * jpconsole launch type. initializeFrom reads the attribute back and selects the matching button,
 * and performApply writes the selected button's value back. A single shared listener makes every
 * button selection ask the enclosing dialog to refresh. The tab also builds its icon lazily,
 * caches it and releases it in dispose.
 */
package com.obnero.jprobe.eclipse.plugin.launch;

import com.obnero.jprobe.eclipse.plugin.JProbePlugin;

import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.help.WorkbenchHelp;

public class JProbeTab
  extends AbstractLaunchConfigurationTab
{
  /**
   * One listener instance is shared by all three buttons through getDefaultListener.
   */
  private WidgetListener fListener = new WidgetListener();
  private Button fUseMemoryButton = null;
  private Button fUsePerformanceButton = null;
  private Button fUseCoverageButton = null;
  /**
   * Created on the first getImage call and owned by this tab until dispose frees it.
   */
  private Image fImage = null;

  public void createControl(Composite parent)
  {
    Font font = parent.getFont();
    Composite comp = new Composite(parent, SWT.NONE);
    // Registers comp as the tab's top control, so getControl, used for the help context and the
    // redraw toggling in initializeFrom, returns it.
    setControl(comp);
    WorkbenchHelp.setHelp(getControl(), "com.obnero.jprobe.eclipse.plugin.jprobe_launch_configuration_dialog_tab");
    GridLayout topLayout = new GridLayout();
    topLayout.verticalSpacing = 0;
    comp.setLayout(topLayout);
    comp.setFont(font);

    // create the Memory radio button
    fUseMemoryButton = createRadioButton(parent, "Memory");
    GridData gd = new GridData();
    // A span of 2 fills one row of the two-column layout the group uses, so each button sits on
    // its own line.
    gd.horizontalSpan = 2;
    fUseMemoryButton.setLayoutData(gd);
    fUseMemoryButton.addSelectionListener(getDefaultListener());

    // create the Performance radio button
    fUsePerformanceButton = createRadioButton(parent, "Performance");
    gd = new GridData();
    gd.horizontalSpan = 2;
    fUsePerformanceButton.setLayoutData(gd);
    fUsePerformanceButton.addSelectionListener(getDefaultListener());
    // create the Coverage radio button
    fUseCoverageButton = createRadioButton(parent, "Coverage");
    gd = new GridData();
    gd.horizontalSpan = 2;
    fUseCoverageButton.setLayoutData(gd);
    fUseCoverageButton.addSelectionListener(getDefaultListener());

    // display the buttons inside a group
    Group mainGroup = new Group(comp, SWT.NONE);
    mainGroup.setText(JProbeLaunchingMessages.getString("JProbeMainTab_JProbe_Analysis_Type"));
    gd = new GridData(GridData.FILL_HORIZONTAL);
    mainGroup.setLayoutData(gd);
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    mainGroup.setLayout(layout);
    mainGroup.setFont(font);
    // The buttons were created on parent before the group existed, so they are moved into it here
    // to appear inside the titled frame.
    fUseMemoryButton.setParent(mainGroup);
    fUsePerformanceButton.setParent(mainGroup);
    fUseCoverageButton.setParent(mainGroup);
  }
  
  public Image getImage() {
	  if (fImage != null) {
		return fImage;
	  }
		// createImage allocates a native image, which is why dispose must release the cached one.
		URL imageURL = JProbePlugin.getDefault().getBundle().getEntry("/icons/console.gif");
		fImage = ImageDescriptor.createFromURL(imageURL).createImage();
		return fImage;
	
  }

  public String getName() {
	return "JProbe\u2122";
  }

  public void performApply(ILaunchConfigurationWorkingCopy config)  {
    // Checked in the order performance, memory, coverage. With no button selected, the analysis
    // attribute keeps its earlier value, while the launch type is set to jpconsole in every case.
    if (fUsePerformanceButton.getSelection()) {
    	config.setAttribute("com.obnero.jprobe.eclipse.plugin.JPROBE_ANALYSIS_TYPE", "performance");
    }
    else {
    	if (fUseMemoryButton.getSelection()) {
    		config.setAttribute("com.obnero.jprobe.eclipse.plugin.JPROBE_ANALYSIS_TYPE", "memory");
    	}
    	else {
    		if (fUseCoverageButton.getSelection()) {
    			config.setAttribute("com.obnero.jprobe.eclipse.plugin.JPROBE_ANALYSIS_TYPE", "coverage");
    		}
    	}
    }
    config.setAttribute("com.obnero.jprobe.eclipse.plugin.JPROBE_LAUNCH_TYPE", "jpconsole");
  }

  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    initializeJProbeSettings(configuration);
  }

  public void initializeFrom(ILaunchConfiguration configuration)  {
	  // Redraw is turned off while the three selections change, so the group repaints once after
	  // the update.
	  getControl().setRedraw(false);
	  String analysisType = null;
	  try {
		  // A configuration without the attribute yields performance, matching what setDefaults
		  // writes.
		  analysisType = configuration.getAttribute("com.obnero.jprobe.eclipse.plugin.JPROBE_ANALYSIS_TYPE", "performance");
	  } catch (CoreException e) {
		  JDIDebugUIPlugin.log(e);
	  }
	  // A button's setSelection leaves the others as they are, so the earlier choice is cleared
	  // first; an unrecognised value selects no button.
	  fUsePerformanceButton.setSelection(false);
	  fUseMemoryButton.setSelection(false);
	  fUseCoverageButton.setSelection(false);
	  if (analysisType.equals("performance")) {
		  fUsePerformanceButton.setSelection(true);
	  }
	  else {
		   if (analysisType.equals("memory")) {
			   fUseMemoryButton.setSelection(true);
		   }
		   else {
			   if (analysisType.equals("coverage")) {
				   fUseCoverageButton.setSelection(true);
			   }
		   }
	  }
	  getControl().setRedraw(true);
  }

  public void dispose() {
      if(fImage != null) {
          // The field is cleared before disposing, so a later getImage builds a fresh image
          // instead of returning a disposed one.
          final Image tmp = fImage;
          fImage = null;
          tmp.dispose();
      }
      super.dispose();
  }
  
  private void initializeJProbeSettings(ILaunchConfigurationWorkingCopy config)
  {
    // default to a performance analysis launched through the console
    String analysisTypeName = "performance";
    String launchTypeName = "jpconsole";
    config.setAttribute("com.obnero.jprobe.eclipse.plugin.JPROBE_ANALYSIS_TYPE", analysisTypeName);
    config.setAttribute("com.obnero.jprobe.eclipse.plugin.JPROBE_LAUNCH_TYPE", launchTypeName);
  }


  private WidgetListener getDefaultListener()
  {
    return fListener;
  }

  private class WidgetListener
    implements ModifyListener, SelectionListener
  {
    public void modifyText(ModifyEvent e)
    {
      updateLaunchConfigurationDialog();
    }

    /**
     * Default selection is ignored; only widgetSelected refreshes the dialog.
     */
    public void widgetDefaultSelected(SelectionEvent e) {

    }

    public void widgetSelected(SelectionEvent e) {
      // Asks the launch dialog to re-evaluate its state after each radio button change.
      updateLaunchConfigurationDialog();
    }
  }

}
