/*
 * Debug-tree node for a multiblock that highlights it on the canvas and adds a node for its logic
 * block to the children list. The multiblock is kept both as the tree user object and in a typed
 * field.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

public class MultiblockTreeNode extends MicroblockTreeNode
{
	private Multiblock multiblock;

	public MultiblockTreeNode(Multiblock multiblock, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(multiblock, searchChildrenNormally, debugInfo);

		this.multiblock = multiblock;
	}

	private Multiblock getMultiblock()
	{
		return (Multiblock)getUserObject();
	}

	public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo currentLanguage, ValueSetIdentifier valueSetIdentifier)
	{
		// Highlighting is delegated to the multiblock, which receives the zoom factor and value
		// set; the language argument is not used.
		multiblock.highlight(graphics, zoomFactor, color, valueSetIdentifier);
	}

	// "Tree" node methods
	public boolean isExpandable()
	{
		return true;
	}

	protected void postLoadChildren(List children)
	{
		// Appended at the end of the given list, so the logic block appears after any children
		// already in it.
		LogicBlockTreeNode logicBlockTreeNode = new LogicBlockTreeNode(getMultiblock().getLogicBlock(), searchChildrenNormally(), getDebugOptions());
		children.add(logicBlockTreeNode);
	}

}
