/*
 * Debug-tree leaf node for a wire's selection hint, which is the tree user object. A ReroutingWire
 * built from the wire and the hint is kept for painting. Painting highlights every junction of the
 * hint and then the rerouting wire.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.editor.ReroutingWire;
import com.callazo.logicbuilder.foundation.links.editor.SelectionHint;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class SelectionHintTreeNode extends LogicBuilderDebugTreeNode
{

	private ReroutingWire reroutingWire;

	public SelectionHintTreeNode(Wire wire, SelectionHint selectionHint, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(selectionHint, searchChildrenNormally, debugInfo);

		// Built once here, so each paint reuses this object instead of rebuilding it from the
		// hint.
		reroutingWire = new ReroutingWire(wire, selectionHint, false);
	}

	private SelectionHint getSelectionHint()
	{
		return (SelectionHint)getUserObject();
	}

	public Icon getIcon()
	{
		return null;
	}

	public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo currentLanguage, ValueSetIdentifier valueSetIdentifier)
	{
		for (Iterator iterator = getSelectionHint().getJunctions().iterator(); iterator.hasNext();)
		{
			Junction junction = (Junction)iterator.next();
			junction.highlight(graphics, zoomFactor, color, valueSetIdentifier);
		}
		// Drawn after the junctions so the wire lies on top of them; it takes the language but not
		// the zoom factor or value set.
		reroutingWire.highlight(graphics, color, currentLanguage);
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
