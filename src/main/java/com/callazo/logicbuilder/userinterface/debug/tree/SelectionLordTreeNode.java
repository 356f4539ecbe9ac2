/*
 * Wire-list debug node for the selection lord that overrides the list node's wire-node factory to
 * pair each wire with the lord's hint for it.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.links.Wire;

public class SelectionLordTreeNode extends LogicListTreeNode
{
	public SelectionLordTreeNode(SelectionLord selectionLord, boolean searchChildrenNormally, DebugTreeOptions debugInfo, String name)
	{
		super(selectionLord, searchChildrenNormally, debugInfo, name);
	}

	private SelectionLord getSelectionLord()
	{
		return (SelectionLord)getUserObject();
	}

	protected WireTreeNode instantiateWireTreeNode(Wire wire)
	{
		// Wire children get false as their search flag.
		return new WireTreeNode(wire, getSelectionLord().getWireHint(wire), false, getDebugOptions());
	}
}
