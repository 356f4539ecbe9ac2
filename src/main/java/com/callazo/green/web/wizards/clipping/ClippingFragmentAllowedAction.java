package com.callazo.green.web.wizards.clipping;

import com.callazo.green.web.trees.TreeClientAction;

import java.util.Map;

/**
 * When the node type reported by the client changes, the "selectable"
 * behavior of the nodes below the tree root is updated.
 */
public class ClippingFragmentAllowedAction extends TreeClientAction {
    /**
     * Shared with the tree's selection filter, so a node type change seen here alters what the
     * filter accepts.
     */
    ClippingFragmentAllowedFilter filter = null;

	public ClippingFragmentAllowedAction(ClippingFragmentAllowedFilter filter) {
        this.filter = filter;
	}

	@Override
	public void handleAction(Map info) {
        String nodeType = (String)info.get("nodeType");

		// Recomputes selectability only when the type actually changed, sparing a full descendant
		// walk on repeat requests.
		if (filter.hasNodeTypeChanged(nodeType)) {
			String treeId = (String)info.get("treeid");
			getFamily().updateDescendantBehavior("selectable", getFamily().getTreeRoot(treeId));
		}
	}
}
