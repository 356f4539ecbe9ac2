/*
 * Menu action labelled "Add CMnet Equipment..." for the CMnet equipment node kind; everything
 * beyond construction is inherited from BasicAddNodeAction.
 */
package com.callazo.green.config.ui.actions.node.ccn;

import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.actions.node.BasicAddNodeAction;

public class AddEquipmentCMnetAction extends BasicAddNodeAction
{
    public AddEquipmentCMnetAction(ConfigMainFrame configMainFrame)
    {
        super(NodeInfo.EquipmentCMnet, "Add CMnet Equipment...", configMainFrame);
    }
}
