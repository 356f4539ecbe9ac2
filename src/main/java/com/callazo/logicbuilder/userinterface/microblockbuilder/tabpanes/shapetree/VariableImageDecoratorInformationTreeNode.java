/*
 * Leaf tree node for one variable image decorator, labelled with its description. It reports
 * itself invalid unless the decorator's error level is NONE. On selection it loads the decorator
 * into the tab pane's variable image pane and returns that pane's component.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapetree;

import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockShapeDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.ShapeEditorTabPane;

import java.awt.Component;
import java.util.List;

public class VariableImageDecoratorInformationTreeNode extends ShapeTreeNode
{
	public VariableImageDecoratorInformationTreeNode(MicroblockShapeDefinitionEditor.VariableImageDecoratorInformation decorator)
	{
		super(decorator);
	}

	private MicroblockShapeDefinitionEditor.VariableImageDecoratorInformation getVariableImageDecoratorInformation()
	{
		return (MicroblockShapeDefinitionEditor.VariableImageDecoratorInformation) getUserObject();
	}

	/**
	 * Initializes the pane first, so the returned component reflects this decorator rather than
	 * one loaded earlier.
	 */
	@Override
	public Component initializeEditorComponent(ShapeEditorTabPane shapeEditorTabPane)
	{
		shapeEditorTabPane.getVariableImageDecoratorInformationPane().initialize(getVariableImageDecoratorInformation());
		return shapeEditorTabPane.getVariableImageDecoratorInformationPane().getComponent();
	}


	@Override
	public boolean isExpandable()
	{
		return false;
	}

	@Override
	protected List loadChildren() {
		return null;
	}

	@Override
	public String toString() {
		return "Variable Image: " + getVariableImageDecoratorInformation().getDescription();
	}

	/**
	 * Any error level other than NONE, whatever its severity, makes the renderer draw this node in
	 * the error colour.
	 */
	@Override
		public boolean isValid()
	{
		return getVariableImageDecoratorInformation().getErrorLevel() == ErrorLevel.NONE;
	}

	/**
	 * Matches only a node of exactly the same class that wraps equal decorator information.
	 */
	public boolean isEquivalent(ShapeTreeNode shapeTreeNode) {
		if (shapeTreeNode.getClass() != this.getClass())
			return false;
		return ((VariableImageDecoratorInformationTreeNode)shapeTreeNode).getVariableImageDecoratorInformation().equals(getVariableImageDecoratorInformation());
	}
}
