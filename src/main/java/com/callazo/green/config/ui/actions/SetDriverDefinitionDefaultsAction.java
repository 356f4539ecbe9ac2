/*
 * Specializes the shared definition-defaults action for drivers; only the menu label and the
 * status text differ, and all other behavior comes from SetDefinitionDefaultsAction.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.ui.ConfigMainFrame;

public class SetDriverDefinitionDefaultsAction extends SetDefinitionDefaultsAction {

	public SetDriverDefinitionDefaultsAction(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController) {
		super(configMainFrame, siteBuilderController);
		putValue(NAME, "Reset to Driver Defaults");
	}

	/**
	 * Returns the driver-specific progress message shown in place of the generic one.
	 */
	protected String getStatusText() {
		return "Setting Driver Defaults...";
	}


}
