/*
 * Radio menu item labelled "Not Assigned" that hands IndicateAction flag 2, so selecting it makes
 * the tree views indicate nodes that are not assigned.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.ui.ConfigMainFrame;

public class IndicateUnattachedAction extends IndicateAction
{

    public IndicateUnattachedAction(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController)
    {
        // indicate flag 2: nodes not assigned
        super(configMainFrame, siteBuilderController, "Not Assigned", 2);
    }
}
