/*
 * Menu action labelled "Add CMnet Device..." for that node kind; everything beyond construction is
 * inherited from BasicAddNodeAction.
 */
package com.callazo.green.config.ui.actions.node.cmnet;

import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.actions.node.BasicAddNodeAction;

public class AddDeviceCMnetAction extends BasicAddNodeAction
{
    public AddDeviceCMnetAction(ConfigMainFrame configMainFrame)
    {
        super(NodeInfo.DeviceCMnet, "Add CMnet Device...", configMainFrame);
    }
}
