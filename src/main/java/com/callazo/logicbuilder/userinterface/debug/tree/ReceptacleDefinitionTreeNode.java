/*
 * Leaf debug-tree node for a receptacle definition. It shows a junction icon, draws nothing on the
 * canvas and has no children, since isExpandable is false and loadChildren returns null.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ReceptacleDefinitionTreeNode extends LogicBuilderDebugTreeNode
{
	/**
	 * Loaded once per class from junction.gif in the foundation resources directory and shared by
	 * every instance.
	 */
	private final static Icon icon = new ImageIcon(Foundation.RESOURCES_DIRECTORY.getAbsolutePath() + File.separator + "junction.gif");

	public ReceptacleDefinitionTreeNode(ReceptacleDefinition receptacleDefinition, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(receptacleDefinition, searchChildrenNormally, debugInfo);
	}

	public Icon getIcon()
	{
		return icon;
	}

	public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo currentLanguage, ValueSetIdentifier valueSetIdentifier)
	{
	}

	// "Tree" node methods
	public boolean isExpandable()
	{
		return false;
	}

	protected List loadChildren()
	{
		// Returns null rather than an empty list, matching isExpandable returning false.
		return null;
	}
}
