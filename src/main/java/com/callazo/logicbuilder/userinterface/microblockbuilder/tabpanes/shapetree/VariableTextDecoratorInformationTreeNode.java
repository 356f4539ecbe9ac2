/*
 * Leaf tree node for one variable text decorator, labelled with its name and expression. It
 * reports itself invalid when the decorator's overall error level is not NONE. On selection it
 * loads the decorator into the tab pane's variable text pane and returns that pane's component.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapetree;

import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockShapeDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.ShapeEditorTabPane;

import java.awt.Component;
import java.util.List;

public class VariableTextDecoratorInformationTreeNode extends ShapeTreeNode {
    public VariableTextDecoratorInformationTreeNode(MicroblockShapeDefinitionEditor.VariableTextDecoratorInformation variableTextDecoratorInformation) {
		super(variableTextDecoratorInformation);
	}

	public MicroblockShapeDefinitionEditor.VariableTextDecoratorInformation getVariableTextDecoratorInformation() {
		MicroblockShapeDefinitionEditor.VariableTextDecoratorInformation variableTextDecoratorInformation = (MicroblockShapeDefinitionEditor.VariableTextDecoratorInformation)getUserObject();
		return variableTextDecoratorInformation;
	}

	@Override
	public boolean isExpandable() {
		return false;
	}

	@Override
	protected List loadChildren() {
		return null;
	}

	@Override
	public Component initializeEditorComponent(ShapeEditorTabPane shapeEditorTabPane)
	{
		shapeEditorTabPane.getVariableTextDecoratorInformationPane().initialize(getVariableTextDecoratorInformation());
		return shapeEditorTabPane.getVariableTextDecoratorInformationPane().getComponent();
	}

	/**
	 * The label is the name, a colon and the expression; a decorator named size with expression
	 * width gives "size: width".
	 */
	@Override
	public String toString() {
		return getVariableTextDecoratorInformation().getName() + ": " + getVariableTextDecoratorInformation().getExpression();
	}

	/**
	 * Valid only when getOverallErrorLevel reports NONE; any other level makes the renderer use
	 * the error colour for this node.
	 */
	@Override
		public boolean isValid()
	{
		return this.getVariableTextDecoratorInformation().getOverallErrorLevel() == ErrorLevel.NONE;
	}

	/**
	 * Requires an exact class match plus equal decorator information, as the other decorator nodes
	 * do.
	 */
	public boolean isEquivalent(ShapeTreeNode shapeTreeNode) {
		if (shapeTreeNode.getClass() != this.getClass())
			return false;
		return ((VariableTextDecoratorInformationTreeNode)shapeTreeNode).getVariableTextDecoratorInformation().equals(getVariableTextDecoratorInformation());
	}

}
