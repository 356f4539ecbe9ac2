/*
 * Run-mode menu action fixed to RunMode.Mode.ReadOnly and labelled "View Mode"; the base class
 * applies that mode when its radio menu item is selected.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.RunMode;

import java.awt.Window;

public class SetRunModeReadOnlyAction extends SetRunModeAction {

    public SetRunModeReadOnlyAction(Window parent,
                                    SiteBuilderController siteBuilderController) {
        super(parent, siteBuilderController, "View Mode",
              RunMode.Mode.ReadOnly);
    }
}
