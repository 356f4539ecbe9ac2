/*
 * Menu action "Add Area..." that asks the add-node task to create an Area node through the shared
 * base action.
 */
package com.callazo.green.config.ui.actions.node;

import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.ui.ConfigMainFrame;

public class AddAreaAction extends BasicAddNodeAction
{
    public AddAreaAction(ConfigMainFrame configMainFrame)
    {
        super(NodeInfo.Area, "Add Area...", configMainFrame);
    }
}
