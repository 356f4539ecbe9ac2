/*
 * Shows a Figure as a leaf in the debug tree with a shared figure icon, and highlights the figure
 * on the drawing when the tree asks for its decoration.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class FigureTreeNode extends LogicBuilderDebugTreeNode
{
	/**
	 * Static, so the icon is built once for the class from figure.gif in the resources directory
	 * and reused by every node.
	 */
	private static Icon icon = new ImageIcon(Foundation.RESOURCES_DIRECTORY.getAbsolutePath() + File.separator + "figure.gif");

	public FigureTreeNode(Figure figure, boolean searchChildrenNormally, DebugTreeOptions info)
	{
		super(figure, searchChildrenNormally, info);
	}

	public Figure getFigure()
	{
		return (Figure)getUserObject();
	}

	public Icon getIcon()
	{
		return icon;
	}

	public void paintDecoration(Graphics2D graphics2D, float zoomFactor, Color highlightColor, LanguageInfo languageInfo, ValueSetIdentifier valueSetID)
	{
		// The language info is not needed; zoom, colour and value set are passed straight to the
		// figure.
		getFigure().highlight(graphics2D, zoomFactor, highlightColor, valueSetID);
	}

	public boolean isExpandable()
	{
		return false;
	}

	protected List loadChildren()
	{
		return null;
	}
}
