/*
 * Menu action labelled "Add Child System Link..." that asks the add-node task to create a
 * HierarchicalServer node, using the base action's dialogs.
 */
package com.callazo.green.config.ui.actions.node;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.ui.ConfigMainFrame;

public class AddHierarchicalServerAction extends BasicAddNodeAction
{
    public AddHierarchicalServerAction(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController)
    {
        super(NodeInfo.HierarchicalServer, "Add Child System Link...", configMainFrame);
    }
}
