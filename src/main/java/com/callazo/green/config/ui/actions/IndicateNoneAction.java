/*
 * Radio menu item labelled "None" that hands IndicateAction flag 0, so selecting it clears node
 * indication in the tree views.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.ui.ConfigMainFrame;

public class IndicateNoneAction extends IndicateAction
{

    public IndicateNoneAction(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController)
    {
        // indicate flag 0: no indication
        super(configMainFrame, siteBuilderController, "None", 0);
    }
}
