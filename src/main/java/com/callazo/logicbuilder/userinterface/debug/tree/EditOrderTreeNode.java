/*
 * Lists the microblocks of an EditOrderContainer's edit order under an always-expandable node
 * labelled "Edit Order". It adds one MicroblockTreeNode per entry, in the same sequence, and each
 * shares this node's search flag and debug options.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class EditOrderTreeNode extends LogicBuilderDebugTreeNode
{
	public EditOrderTreeNode(EditOrderContainer editOrderContainer, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(editOrderContainer, searchChildrenNormally, debugInfo);
	}

	private EditOrderContainer getEditOrderContainer()
	{
		return (EditOrderContainer) getUserObject();
	}

	public String toString(LanguageInfo languageInfo)
	{
		return "Edit Order";
	}

	public Icon getIcon()
	{
		return null;
	}

	public void paintDecoration(Graphics2D graphics2D, float zoomFactor, Color highlightColor, LanguageInfo languageInfo, ValueSetIdentifier valueSetID)
	{
	}

	public boolean isExpandable()
	{
		return true;
	}

	protected List loadChildren()
	{
		List children = new ArrayList();
		for (Iterator iterator = getEditOrderContainer().getEditOrder().iterator(); iterator.hasNext();)
		{
			// Elements are cast to Microblock, so a container whose edit order holds anything else
			// fails here with a ClassCastException.
			Microblock microblock = (Microblock)iterator.next();
			// Nothing is filtered, so duplicates in the edit order produce duplicate child nodes.
			children.add(new MicroblockTreeNode(microblock, searchChildrenNormally(), getDebugOptions()));
		}
		return children;
	}
}
