/*
 * Action labelled "Edit Mode" that switches the run mode to ReadWrite by passing that label and
 * target mode to the base set-run-mode action.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.RunMode;

import java.awt.Window;

public class SetRunModeWritableAction extends SetRunModeAction {
    public SetRunModeWritableAction(Window parent, SiteBuilderController siteBuilderController) {
        super(parent,siteBuilderController,"Edit Mode", RunMode.Mode.ReadWrite);
    }
}
