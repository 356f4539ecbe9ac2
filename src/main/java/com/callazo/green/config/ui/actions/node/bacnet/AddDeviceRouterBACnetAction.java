/*
 * Menu action labelled "Add BACnet Device Router..." for the router node kind; everything beyond
 * construction is inherited from BasicAddNodeAction.
 */
package com.callazo.green.config.ui.actions.node.bacnet;

import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.actions.node.BasicAddNodeAction;

public class AddDeviceRouterBACnetAction extends BasicAddNodeAction
{
    public AddDeviceRouterBACnetAction(ConfigMainFrame configMainFrame)
    {
        super(NodeInfo.DeviceRouterBACnet, "Add BACnet Device Router...", configMainFrame);
    }
}
