/*
 * Wraps a DisplayedFieldRule as a leaf in the debug tree, with no icon, no decoration and no
 * children; its label comes from the inherited toString.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.Icon;

public class DisplayedFieldRuleTreeNode extends LogicBuilderDebugTreeNode
{
	public DisplayedFieldRuleTreeNode(DisplayedFieldRule displayedFieldRule, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(displayedFieldRule, searchChildrenNormally, debugInfo);
	}

	private DisplayedFieldRule getRule()
	{
		return (DisplayedFieldRule) getUserObject();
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
		return false;
	}

	/**
	 * Returns null, consistent with isExpandable answering false.
	 */
	protected List loadChildren()
	{
		return null;
	}
}
