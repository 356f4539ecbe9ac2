/*
 * Labelled grouping node in the shape tree that keeps its children in its own list, filled through
 * add, instead of deriving them from a user object, which is null. loadChildren returns that list
 * itself, so the node is expandable only once something has been added.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapetree;

import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.ShapeEditorTabPane;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;

public class GenericTreeNode extends ShapeTreeNode
{
	private List children;
	private String text;

	public GenericTreeNode(String text)
	{
		super(null);
		children = new LinkedList();
		this.text = text;
	}

	@Override
		public boolean isExpandable()
	{
		return (children.size() > 0);
	}

	@Override
	protected List loadChildren() {
		return children;
	}

	public void add(ShapeTreeNode newChild)
	{
		children.add(newChild);
	}

	/**
	 * Clears its own list as well, so the list returned by loadChildren is empty afterwards too.
	 */
	@Override
		public void removeAllChildren()
	{
		children.clear();
		super.removeAllChildren();
	}

	@Override
	public String toString()
	{
		return text;
	}

	/**
	 * Matches only a node of exactly the same class whose label is equal.
	 */
	public boolean isEquivalent(ShapeTreeNode shapeTreeNode) {
		if (shapeTreeNode.getClass() != this.getClass())
			return false;
		return ((GenericTreeNode)shapeTreeNode).text.equals(text);
	}
	public Component initializeEditorComponent(ShapeEditorTabPane shapeEditorTabPane)
	{
		return null;
	}
}
