/*
 * Menu action labelled "Add CCN Equipment..." that takes its node info from EquipmentCCNNode;
 * everything else is inherited from BasicAddNodeAction.
 */
package com.callazo.green.config.ui.actions.node.ccn;

import com.callazo.green.config.foundation.nodes.ccn.EquipmentCCNNode;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.actions.node.BasicAddNodeAction;

public class AddEquipmentCCNAction extends BasicAddNodeAction
{
    public AddEquipmentCCNAction(ConfigMainFrame configMainFrame)
    {
        super(EquipmentCCNNode.nodeInfo, "Add CCN Equipment...", configMainFrame);
    }
}
