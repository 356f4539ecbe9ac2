/*
 * Base for every node of the shape tree. Each subclass supplies an editor component for a given
 * tab pane and an equivalence test, and may override isValid, which defaults to true.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapetree;

import com.callazo.green.common.ui.VirtualChildrenTreeNode;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.ShapeEditorTabPane;

import java.awt.Component;

public abstract class ShapeTreeNode extends VirtualChildrenTreeNode
{
	public ShapeTreeNode(Object userObject)
	{
		super(userObject);
	}

	public abstract Component initializeEditorComponent(ShapeEditorTabPane shapeEditorTabPane);

	public abstract boolean isEquivalent(ShapeTreeNode shapeTreeNode);

	public boolean isValid()
	{
		return true;
	}
}
