/*
 * Debug-tree node for a receptacle whose children are its junctions, shown only when the debug
 * options enable junctions. Both isExpandable and loadChildren check that option, so with it off
 * the node is a leaf and loads an empty list. On the canvas the receptacle highlights itself.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ReceptacleTreeNode extends LogicBuilderDebugTreeNode
{
	/**
	 * Same file as the receptacle-definition icon, loaded once for this class.
	 */
	private static final Icon icon = new ImageIcon(Foundation.RESOURCES_DIRECTORY.getAbsolutePath() + File.separator + "junction.gif");

	public ReceptacleTreeNode(Receptacle receptacle, boolean searchChildrenNormally, DebugTreeOptions info)
	{
		super(receptacle, searchChildrenNormally, info);
	}

	public Receptacle getReceptacle()
	{
		return (Receptacle)getUserObject();
	}

	// "Tree" node methods
	public boolean isExpandable()
	{
		// With junctions hidden the node is never expandable, even if the receptacle has some.
		if (!getDebugOptions().showJunctions())
			return false;
		return getReceptacle().getJunctions().size() > 0;
	}

	protected List loadChildren()
	{
		final List children = new LinkedList();

		if (getDebugOptions().showJunctions())
		{
			Iterator iterator = getReceptacle().getJunctions().iterator();
			while (iterator.hasNext())
			{
				Junction junction = (Junction)iterator.next();

				// Junction children always get false as the search flag, whatever this node was
				// given.
				JunctionTreeNode junctionTreeNode = new JunctionTreeNode(junction, false, getDebugOptions());
				children.add(junctionTreeNode);
			}
		}
		return children;
	}

	public Icon getIcon()
	{
		return icon;
	}

	public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo currentLanguage, ValueSetIdentifier valueSetIdentifier)
	{
		getReceptacle().highlight(graphics, zoomFactor, color, valueSetIdentifier);
	}
}
