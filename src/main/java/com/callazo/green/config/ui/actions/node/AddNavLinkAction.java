/*
 * Menu action labelled "Add Navigation Link..." that asks the add-node task to create a
 * NavigationLink node, using the base action's dialogs.
 */
package com.callazo.green.config.ui.actions.node;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.ui.ConfigMainFrame;

public class AddNavLinkAction extends BasicAddNodeAction
{
    public AddNavLinkAction(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController)
    {
        super(NodeInfo.NavigationLink, "Add Navigation Link...", configMainFrame);
    }
}
