/*
 * Shows one Choice as a leaf in the debug tree, with no icon, decoration or children; its label
 * joins the choice's resource key and its value with " = ".
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.Icon;

public class ChoiceTreeNode extends LogicBuilderDebugTreeNode
{
	public ChoiceTreeNode(Choice choice, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(choice, searchChildrenNormally, debugInfo);
	}

	private Choice getChoice()
	{
		return (Choice)getUserObject();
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
	 * Returns null rather than an empty list, in line with isExpandable answering false.
	 */
	protected List loadChildren()
	{
		return null;
	}

	public String toString(LanguageInfo languageInfo)
	{
		// For a key "k" and value 5 the label reads "k = 5".
		String s = getChoice().getResourceKey();
		if (s == null)
		{
			s = "[" + getChoice().getResourceKey() + "] (no resource)";
		}
		return s + " = " + getChoice().getValue();
	}

}
