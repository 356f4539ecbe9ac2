/*
 * Leaf tree node for one static text decorator, labelled "Static Text: " followed by the
 * decorator's expression. On selection it fills the tab pane's static text pane with this
 * decorator and returns that pane's component.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapetree;

import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockShapeDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.ShapeEditorTabPane;

import java.awt.Component;
import java.util.List;

public class StaticTextDecoratorInformationTreeNode extends ShapeTreeNode {
    public StaticTextDecoratorInformationTreeNode(MicroblockShapeDefinitionEditor.StaticTextDecoratorInformation staticTextDecoratorInformation) {
		super(staticTextDecoratorInformation);
	}

	public MicroblockShapeDefinitionEditor.StaticTextDecoratorInformation getDecoratorInformation() {
		return (MicroblockShapeDefinitionEditor.StaticTextDecoratorInformation)getUserObject();
	}

	@Override
	public boolean isExpandable() {
		return false;
	}

	/**
	 * No children: the node is never expandable, and loadChildren returns null rather than an
	 * empty list.
	 */
	@Override
	protected List loadChildren() {
		return null;
	}

	@Override
	public Component initializeEditorComponent(ShapeEditorTabPane shapeEditorTabPane)
	{
		shapeEditorTabPane.getStaticTextDecoratorInformationPane().initialize(getDecoratorInformation());
		return shapeEditorTabPane.getStaticTextDecoratorInformationPane().getComponent();
	}

	@Override
	public String toString() {
		return "Static Text: " + getDecoratorInformation().getExpression();
	}

	/**
	 * Compares with getClass, so only a node of exactly this class can match, and then only when
	 * both wrap equal decorator information.
	 */
	public boolean isEquivalent(ShapeTreeNode shapeTreeNode) {
		if (shapeTreeNode.getClass() != this.getClass())
			return false;
		return ((StaticTextDecoratorInformationTreeNode)shapeTreeNode).getDecoratorInformation().equals(getDecoratorInformation());
	}
}
