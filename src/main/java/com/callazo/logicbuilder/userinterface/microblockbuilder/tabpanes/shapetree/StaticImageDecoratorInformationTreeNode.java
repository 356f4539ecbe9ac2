/*
 * Leaf tree node for one static image decorator, labelled with the decorator's description. It
 * never has children. On selection it loads its data into the tab pane's static image pane and
 * returns that pane's component. Equivalence requires the same node class and equal decorator
 * information.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapetree;

import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockShapeDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.ShapeEditorTabPane;

import java.awt.Component;
import java.util.List;

public class StaticImageDecoratorInformationTreeNode extends ShapeTreeNode {
    public StaticImageDecoratorInformationTreeNode(MicroblockShapeDefinitionEditor.StaticImageDecoratorInformation staticImageDecoratorInformation) {
		super(staticImageDecoratorInformation);
	}

	/**
	 * Public cast of the user object given to the constructor; fails with ClassCastException if
	 * another type is stored.
	 */
	public MicroblockShapeDefinitionEditor.StaticImageDecoratorInformation getStaticImageDecoratorInformation() {
		MicroblockShapeDefinitionEditor.StaticImageDecoratorInformation staticImageDecoratorInformation = (MicroblockShapeDefinitionEditor.StaticImageDecoratorInformation)getUserObject();
		return staticImageDecoratorInformation;
	}

	@Override
	public boolean isExpandable() {
		return false;
	}

	@Override
	protected List loadChildren() {
		return null;
	}

	/**
	 * The pane comes from the tab pane and is reused, so initialize must run before getComponent
	 * for the component to show this decorator.
	 */
	@Override
	public Component initializeEditorComponent(ShapeEditorTabPane shapeEditorTabPane)
	{
		shapeEditorTabPane.getStaticImageDecoratorInformationPane().initialize(getStaticImageDecoratorInformation());
		return shapeEditorTabPane.getStaticImageDecoratorInformationPane().getComponent();
	}

	@Override
	public String toString() {
		return "Static Image: " + getStaticImageDecoratorInformation().getDecsription();
	}

	public boolean isEquivalent(ShapeTreeNode shapeTreeNode) {
		if (shapeTreeNode.getClass() != this.getClass())
			return false;
		return ((StaticImageDecoratorInformationTreeNode)shapeTreeNode).getStaticImageDecoratorInformation().equals(getStaticImageDecoratorInformation());
	}
}
