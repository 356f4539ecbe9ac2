/*
 * Predicate that accepts a tree entry when NodeChildrenRules allows the last reported node type as
 * a child of the entry's core node. A null type name keeps the stored type, and an unparsable name
 * becomes 0.
 */
package com.callazo.green.web.wizards.clipping;

import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.utility.NodeChildrenRules;
import com.callazo.green.web.data.CoreDataEntry;

import org.apache.commons.collections.Predicate;

public class ClippingFragmentAllowedFilter implements Predicate {
	short nodeType = 0;

	public boolean hasNodeTypeChanged(String nodeType) {
		boolean changed = false;
		if (nodeType!= null) {
			short newNodeType = 0;
            try {
                newNodeType = NodeType.toNodeType(nodeType);
            } catch (NodeType.NodeTypeException e) {}
			if (this.nodeType != newNodeType)
				changed = true;
			this.nodeType = newNodeType;
		}
		return changed;
	}

	@Override
	public boolean evaluate(Object obj) {
		return NodeChildrenRules.canAddChild(nodeType, ((CoreDataEntry) obj).getCoreNode());
	}

}
