/*
 * Menu action labelled "Add CMnet Network..." for that node kind; everything beyond construction
 * is inherited from BasicAddNodeAction.
 */
package com.callazo.green.config.ui.actions.node.cmnet;

import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.actions.node.BasicAddNodeAction;

public class AddNetworkCMnetAction extends BasicAddNodeAction
{
    public AddNetworkCMnetAction(ConfigMainFrame configMainFrame)
    {
        super(NodeInfo.NetworkCMnet, "Add CMnet Network...", configMainFrame);
    }
}
