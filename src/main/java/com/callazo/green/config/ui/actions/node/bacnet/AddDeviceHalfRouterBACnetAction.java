/*
 * Menu action labelled "Add BACnet Device Half Router..." for that node kind; everything beyond
 * construction is inherited from BasicAddNodeAction.
 */
package com.callazo.green.config.ui.actions.node.bacnet;

import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.actions.node.BasicAddNodeAction;

public class AddDeviceHalfRouterBACnetAction extends BasicAddNodeAction
{
    public AddDeviceHalfRouterBACnetAction(ConfigMainFrame configMainFrame)
    {
        super(NodeInfo.DeviceHalfRouterBACnet, "Add BACnet Device Half Router...", configMainFrame);
    }
}
