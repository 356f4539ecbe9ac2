/*
 * Menu action "Add BACnet Network..." that adds a node described by NetworkBACnetNode's node info
 * through the base action.
 */
package com.callazo.green.config.ui.actions.node;

import com.callazo.green.config.foundation.nodes.bacnet.NetworkBACnetNode;
import com.callazo.green.config.ui.ConfigMainFrame;

public class AddNetworkBACnetAction extends BasicAddNodeAction
{
	public AddNetworkBACnetAction(ConfigMainFrame configMainFrame)
	{
		super(NetworkBACnetNode.nodeInfo, "Add BACnet Network...", configMainFrame);
	}
}
