/*
 * Menu action labelled "Add BACnet Equipment..." for that node kind; everything beyond
 * construction is inherited from BasicAddNodeAction.
 */
package com.callazo.green.config.ui.actions.node.bacnet;

import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.actions.node.BasicAddNodeAction;

public class AddEquipmentBACnetAction extends BasicAddNodeAction
{
    public AddEquipmentBACnetAction(ConfigMainFrame configMainFrame)
    {
        super(NodeInfo.EquipmentBACnet, "Add BACnet Equipment...", configMainFrame);
    }
}
