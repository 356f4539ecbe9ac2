/*
 * Supplies the debug tree node for a Choices collection. It is always expandable and draws no icon
 * or decoration. When its children load, it wraps each Choice, in iteration order, in a leaf
 * ChoiceTreeNode that shares this node's search flag and debug options.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class ChoiceListTreeNode extends LogicBuilderDebugTreeNode
{
	public ChoiceListTreeNode(Choices choices, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(choices, searchChildrenNormally, debugInfo);
	}

	private Choices getChoices()
	{
		return (Choices)getUserObject();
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
		// Elements are cast to Choice, so a collection holding anything else fails here with a
		// ClassCastException.
		for( Iterator i = getChoices().iterator(); i.hasNext(); )
		{
			Choice choice = (Choice)i.next();
			ChoiceTreeNode ctn = new ChoiceTreeNode( choice, searchChildrenNormally(), getDebugOptions());
			children.add(ctn);
		}
		return children;
	}
}
