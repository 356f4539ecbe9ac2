/*
 * Menu action "Add Site..." that adds a node described by SiteNode's node info through the base
 * action.
 */
package com.callazo.green.config.ui.actions.node;

import com.callazo.green.config.foundation.nodes.SiteNode;
import com.callazo.green.config.ui.ConfigMainFrame;

public class AddSiteAction extends BasicAddNodeAction
{
    public AddSiteAction(ConfigMainFrame configMainFrame)
    {
        super(SiteNode.nodeInfo, "Add Site...", configMainFrame);
    }
}
