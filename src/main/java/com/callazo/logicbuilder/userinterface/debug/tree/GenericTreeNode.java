/*
 * A label-only node whose user object is null and whose children are added by hand instead of
 * loaded. Added nodes go into a private list that loadChildren hands back directly, so the node
 * becomes expandable only after something has been added.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;

public class GenericTreeNode extends LogicBuilderDebugTreeNode
{
	private List children = new LinkedList();
	private String text;

	public GenericTreeNode(String text, boolean searchChildrenNormally, DebugTreeOptions info)
	{
		super(null, searchChildrenNormally, info);
		this.text = text;
	}

	public Icon getIcon()
	{
		return null;
	}

	public void paintDecoration(Graphics2D graphics2D, float zoomFactor, Color highlightColor, LanguageInfo languageInfo, ValueSetIdentifier valueSetID)
	{
	}

	public String toString(LanguageInfo languageInfo)
	{
		return text;
	}

	/**
	 * @return String representation of the object
	 */
	public String toString()
	{
		return text;
	}

	public boolean isExpandable()
	{
		return children.size() > 0;
	}

	protected List loadChildren()
	{
		return children;
	}

	public void add(MutableTreeNode newChild)
	{
		children.add(newChild);
	}

	public void removeAllChildren()
	{
		children.clear();
		// Clears the buffered list as well as the superclass's children, so a later load cannot
		// bring removed nodes back.
		super.removeAllChildren();
	}
}
