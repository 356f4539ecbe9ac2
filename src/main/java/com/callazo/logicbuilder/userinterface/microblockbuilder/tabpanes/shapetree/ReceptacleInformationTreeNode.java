/*
 * Leaf tree node wrapping one receptacle's information. It labels the receptacle and reports
 * itself invalid when the receptacle's conditional check fails. On selection it loads the
 * receptacle into the tab pane's shared receptacle pane and returns that pane's component.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapetree;

import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockShapeDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.ShapeEditorTabPane;

import java.awt.Component;
import java.util.List;

public class ReceptacleInformationTreeNode extends ShapeTreeNode
{
	public ReceptacleInformationTreeNode(MicroblockShapeDefinitionEditor.ReceptacleInformation definition)
	{
		super(definition);
	}

	private MicroblockShapeDefinitionEditor.ReceptacleInformation getReceptacleInformation()
	{
		return (MicroblockShapeDefinitionEditor.ReceptacleInformation) getUserObject();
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
	public Component initializeEditorComponent(ShapeEditorTabPane shapeEditorTabPane)
	{
		shapeEditorTabPane.getReceptacleInformationPane().initialize(getReceptacleInformation());
		return shapeEditorTabPane.getReceptacleInformationPane().getComponent();
	}

	/**
	 * Builds the label from the type, the evaluation index and the minimum index, then adds the
	 * quoted name if it is not empty; for example, type Input, indices 2 and 0 and name x give:
	 * Input (2-0) 'x'.
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append(getReceptacleInformation().getType());
		buffer.append(" (" + getReceptacleInformation().getEvaluationIndex() + "-" + getReceptacleInformation().getMinimumIndex() + ") ");

		if (! getReceptacleInformation().getName().equals(""))
			buffer.append("'" + getReceptacleInformation().getName() + "'");

		return buffer.toString();
	}

	/**
	 * Uses instanceof rather than an exact class check, so a subclass node can also match; a null
	 * argument returns false.
	 */
	public boolean isEquivalent(ShapeTreeNode obj) {
		if (!(obj instanceof ReceptacleInformationTreeNode))
			return false;
		ReceptacleInformationTreeNode rtn = (ReceptacleInformationTreeNode)obj;
		return rtn.getReceptacleInformation().equals(getReceptacleInformation());
	}

	@Override
	public boolean isValid()
	{
		return getReceptacleInformation( ).isConditionalValid( );
	}
}
