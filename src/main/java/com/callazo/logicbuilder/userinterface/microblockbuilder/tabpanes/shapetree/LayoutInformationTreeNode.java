/*
 * Tree node for one shape's layout information, held as its user object. When its children are
 * loaded, it builds three GenericTreeNode groups in a fixed order: Inputs, Outputs and Decorators.
 * Each receptacle or decorator entry is wrapped in the matching leaf node type. On selection it
 * hands the layout information to the tab pane's layout pane and returns that pane's component.
 * Its label names the shape, and equivalence compares the wrapped layout information.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapetree;

import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockShapeDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.ShapeEditorTabPane;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LayoutInformationTreeNode extends ShapeTreeNode
{
	public LayoutInformationTreeNode(MicroblockShapeDefinitionEditor.LayoutInformation layoutInformation)
	{
		super(layoutInformation);
	}

	/**
	 * Casts the user object passed to the constructor; every accessor below goes through here, so
	 * a user object of another type fails with ClassCastException.
	 */
	private MicroblockShapeDefinitionEditor.LayoutInformation getLayoutInformation()
	{
		return (MicroblockShapeDefinitionEditor.LayoutInformation) getUserObject();
	}

	/**
	 * Always expandable, because loadChildren always returns the three group nodes even when every
	 * group is empty.
	 */
	@Override
	public boolean isExpandable()
	{
		return true;
	}

	/**
	 * Builds a fresh list of three groups on each call, so the groups reflect the layout
	 * information as it stands at load time.
	 */
	@Override
	protected List loadChildren()
	{
		List children = new ArrayList();

		children.add(buildInputReceptacles());
		children.add(buildOutputReceptacles());
		children.add(buildDecorators());

		return children;
	}

	/**
	 * Wraps each input receptacle, in the iteration order of its collection, in a leaf
	 * ReceptacleInformationTreeNode under an "Inputs" group; an empty collection yields an empty
	 * group that reports itself as not expandable.
	 */
	private ShapeTreeNode buildInputReceptacles()
	{
		GenericTreeNode inputReceptaclesNode = new GenericTreeNode("Inputs");
		Iterator iterator = getLayoutInformation().getInputReceptacleInformation().iterator();
		while (iterator.hasNext())
		{
			MicroblockShapeDefinitionEditor.ReceptacleInformation receptacleInformation = (MicroblockShapeDefinitionEditor.ReceptacleInformation) iterator.next();
			ReceptacleInformationTreeNode nodeInformation = new ReceptacleInformationTreeNode(receptacleInformation);
			inputReceptaclesNode.add(nodeInformation);
		}

		return inputReceptaclesNode;
	}

	/**
	 * Same as the input group, but reads the output receptacles and labels the group "Outputs".
	 */
	private ShapeTreeNode buildOutputReceptacles()
	{
		GenericTreeNode outputReceptaclesNode = new GenericTreeNode("Outputs");
		Iterator iterator = getLayoutInformation().getOutputReceptacleInformation().iterator();
		while (iterator.hasNext())
		{
			MicroblockShapeDefinitionEditor.ReceptacleInformation receptacleInformation = (MicroblockShapeDefinitionEditor.ReceptacleInformation) iterator.next();
			ReceptacleInformationTreeNode nodeInformation = new ReceptacleInformationTreeNode(receptacleInformation);
			outputReceptaclesNode.add(nodeInformation);
		}

		return outputReceptaclesNode;
	}

	/**
	 * Collects all four decorator kinds under one group: static images first, then variable
	 * images, static text and variable text, each in its collection's iteration order. The one
	 * iterator variable is reassigned for each pass.
	 */
	private ShapeTreeNode buildDecorators()
	{
		GenericTreeNode decoratorsNode = new GenericTreeNode("Decorators");
		Iterator iterator = getLayoutInformation().getStaticImageDecoratorInformation().iterator();
		while (iterator.hasNext())
		{
			MicroblockShapeDefinitionEditor.StaticImageDecoratorInformation decorator = (MicroblockShapeDefinitionEditor.StaticImageDecoratorInformation) iterator.next();
			StaticImageDecoratorInformationTreeNode nodeInformation = new StaticImageDecoratorInformationTreeNode(decorator);
			decoratorsNode.add(nodeInformation);
		}

		iterator = getLayoutInformation().getVariableImageDecoratorInformation().iterator();
		while (iterator.hasNext())
		{
			MicroblockShapeDefinitionEditor.VariableImageDecoratorInformation decorator = (MicroblockShapeDefinitionEditor.VariableImageDecoratorInformation) iterator.next();
			VariableImageDecoratorInformationTreeNode nodeInformation = new VariableImageDecoratorInformationTreeNode(decorator);
			decoratorsNode.add(nodeInformation);
		}

		iterator = getLayoutInformation().getStaticTextDecoratorInformation().iterator();
		while (iterator.hasNext())
		{
			MicroblockShapeDefinitionEditor.StaticTextDecoratorInformation decorator = (MicroblockShapeDefinitionEditor.StaticTextDecoratorInformation) iterator.next();
			StaticTextDecoratorInformationTreeNode nodeInformation = new StaticTextDecoratorInformationTreeNode(decorator);
			decoratorsNode.add(nodeInformation);
		}

		iterator = getLayoutInformation().getVariableTextDecoratorInformation().iterator();
		while (iterator.hasNext())
		{
			MicroblockShapeDefinitionEditor.VariableTextDecoratorInformation decorator = (MicroblockShapeDefinitionEditor.VariableTextDecoratorInformation) iterator.next();
			VariableTextDecoratorInformationTreeNode nodeInformation = new VariableTextDecoratorInformationTreeNode(decorator);
			decoratorsNode.add(nodeInformation);
		}

		return decoratorsNode;
	}

	/**
	 * Initializes the shared layout pane with this node's data before returning its component, so
	 * the pane shows whichever node called it last.
	 */
	@Override
	public Component initializeEditorComponent(ShapeEditorTabPane shapeEditorTabPane)
	{
		shapeEditorTabPane.getLayoutInformationPane().initialize(getLayoutInformation());
		return shapeEditorTabPane.getLayoutInformationPane().getComponent();
	}

	@Override
	public String toString()
	{
		return "Shape: " + getLayoutInformation().getShape().toString();
	}

	public boolean isEquivalent(ShapeTreeNode shapeTreeNode) {
		if (shapeTreeNode.getClass() != this.getClass())
			return false;
		return ((LayoutInformationTreeNode)shapeTreeNode).getLayoutInformation().equals(getLayoutInformation());
	}
}
