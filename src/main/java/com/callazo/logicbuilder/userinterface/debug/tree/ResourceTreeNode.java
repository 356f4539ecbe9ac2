/*
 * Leaf debug-tree node that labels a single resource and draws nothing.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.Icon;

public class ResourceTreeNode extends LogicBuilderDebugTreeNode
{
	public ResourceTreeNode(Resource resource, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(resource, searchChildrenNormally, debugInfo);
	}

	private Resource getResource()
	{
		return (Resource)getUserObject();
	}

	public String toString(LanguageInfo currentLanguage)
	{
		Resource resource = getResource();
		// The label is the original file name, three spaces, the key in double quotes, three
		// spaces, then hidden or not hidden; e.g. a.gif   "k"   hidden.
		return resource.getOriginalFileName() + "   \"" + resource.getKey() + "\"   " + (resource.isHidden() ? "hidden" : "not hidden");
	}

	public Icon getIcon()
	{
		return null;
	}

	public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo currentLanguage, ValueSetIdentifier valueSetIdentifier)
	{
	}

	public boolean isExpandable()
	{
		// Always a leaf; loadChildren returns null rather than an empty list.
		return false;
	}

	protected List loadChildren()
	{
		return null;
	}
}
