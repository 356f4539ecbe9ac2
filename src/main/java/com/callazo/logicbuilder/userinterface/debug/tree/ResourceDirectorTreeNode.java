/*
 * Debug-tree node for a resource director. Each resource returned by getResources(true) becomes a
 * ResourceTreeNode child, in iteration order, sharing this node's search flag and debug options.
 * Nothing is drawn on the canvas and no icon is shown.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class ResourceDirectorTreeNode extends LogicBuilderDebugTreeNode
{
	public ResourceDirectorTreeNode(ResourceDirector resourceDirector, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(resourceDirector, searchChildrenNormally, debugInfo);
	}

	private ResourceDirector getResourceDirector()
	{
		return (ResourceDirector)getUserObject();
	}

	public Icon getIcon()
	{
		return null;
	}

	public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo currentLanguage, ValueSetIdentifier valueSetIdentifier)
	{
	}

	// "Tree" node methods
	protected List loadChildren()
	{
		final List children = new ArrayList();

		// The true argument is passed through to the director; children come from this list, not
		// from getSize.
		Iterator iterator = getResourceDirector().getResources(true).iterator();
		while (iterator.hasNext())
		{
			Resource resource = (Resource)iterator.next();

			ResourceTreeNode resourceTreeNode = new ResourceTreeNode(resource, searchChildrenNormally(), getDebugOptions());
			children.add(resourceTreeNode);
		}

		return children;
	}

	public boolean isExpandable()
	{
		// Expandability is decided by getSize, a separate call from the getResources(true) list
		// that supplies the children.
		return getResourceDirector().getSize() > 0;
	}
}
