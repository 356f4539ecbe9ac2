/*
 * Debug-tree node for the value-set identifier lord. Its only child is a Value Sets group holding
 * one ValueSetIdentifierTreeNode per identifier the lord reports, in iteration order. It draws
 * nothing and its label is a fixed string.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class ValueSetIdentifierLordTreeNode extends LogicBuilderDebugTreeNode
{
	public ValueSetIdentifierLordTreeNode(ValueSetIdentifierLord valueSetIdentifierLord, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(valueSetIdentifierLord, searchChildrenNormally, debugInfo);
	}

	private ValueSetIdentifierLord getValueSetIdentifierLord()
	{
		return (ValueSetIdentifierLord)getUserObject();
	}

	public Icon getIcon()
	{
		return null;
	}

	public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo currentLanguage, ValueSetIdentifier valueSetIdentifier)
	{

	}

	// "Tree" node methods
	public boolean isExpandable()
	{
		// Always expandable because the Value Sets group is always added, even if the lord has no
		// identifiers.
		return true;
	}

	protected List loadChildren()
	{
		final List children = new ArrayList();

		// The group and every identifier node inherit this node's search flag and debug options.
		GenericTreeNode valueSets = new GenericTreeNode("Value Sets", searchChildrenNormally(), getDebugOptions());

		final Iterator iterator = getValueSetIdentifierLord().getValueSetIdentifiers().iterator();
		while (iterator.hasNext())
		{
			final ValueSetIdentifier valueSetIdentifier = (ValueSetIdentifier)iterator.next();
			ValueSetIdentifierTreeNode valueSetIdentifierTreeNode = new ValueSetIdentifierTreeNode(valueSetIdentifier, searchChildrenNormally(), getDebugOptions());
			valueSets.add(valueSetIdentifierTreeNode);
		}
		// Added after it is filled, so the returned list has exactly one element.
		children.add(valueSets);

		return children;
	}

	public String toString(LanguageInfo currentLanguage)
	{
		return "Value Set Indentifier Lord";
	}
}
