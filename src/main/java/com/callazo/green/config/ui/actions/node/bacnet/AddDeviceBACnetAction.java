/*
 * Menu action labelled "Add BACnet Device..." for the BACnet device node kind; everything beyond
 * construction is inherited from BasicAddNodeAction.
 */
package com.callazo.green.config.ui.actions.node.bacnet;

import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.actions.node.BasicAddNodeAction;

public class AddDeviceBACnetAction extends BasicAddNodeAction
{
    public AddDeviceBACnetAction(ConfigMainFrame configMainFrame)
    {
        super(NodeInfo.DeviceBACnet, "Add BACnet Device...", configMainFrame);
    }
}
