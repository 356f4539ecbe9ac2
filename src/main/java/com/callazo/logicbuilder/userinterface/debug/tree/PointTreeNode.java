package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.List;

import javax.swing.Icon;

public class PointTreeNode extends LogicBuilderDebugTreeNode
{
	public PointTreeNode(Point point, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		// Stores a copy, so later changes to the caller's Point do not move this node's marker.
		super(new Point(point), searchChildrenNormally, debugInfo);
	}

	private Point getPoint()
	{
		return (Point)getUserObject();
	}

	public Icon getIcon()
	{
		return null;
	}

	public String toString(LanguageInfo currentLanguage)
	{
		return "(" + getPoint().x + ", " + getPoint().y + ")";
	}

	public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo currentLanguage, ValueSetIdentifier valueSetIdentifier)
	{
		Point p = getPoint();

		graphics.setColor(color);
		// Draws an 8x8 square centred on the point. The canvas has already scaled the graphics by
		// the zoom factor, so the point's own coordinates are used.
		graphics.fillRect(p.x - 4, p.y - 4, 8, 8);
	}

	// "Tree" node methods
	public boolean isExpandable()
	{
		return false;
	}

	protected List loadChildren()
	{
		// Null is returned because isExpandable is false and children are never loaded.
		return null;
	}
}
