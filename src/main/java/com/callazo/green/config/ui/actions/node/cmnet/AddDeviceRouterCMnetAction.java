/*
 * Menu action labelled "Add CMnet Gateway..." for the DeviceRouterCMnet node kind; everything else
 * is inherited from BasicAddNodeAction.
 */
package com.callazo.green.config.ui.actions.node.cmnet;

import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.actions.node.BasicAddNodeAction;

public class AddDeviceRouterCMnetAction extends BasicAddNodeAction
{
    public AddDeviceRouterCMnetAction(ConfigMainFrame configMainFrame)
    {
        super(NodeInfo.DeviceRouterCMnet, "Add CMnet Gateway...", configMainFrame);
    }
}
