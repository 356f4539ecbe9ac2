/*
 * Builds the properties editor for a single binary output point. The constructor creates seven
 * fields (display name, reference name, description, notations, output number, expander and output
 * type) and adds each to the inherited editor. It then loads them all from the edited node with
 * one initializeEditorFields call and refreshes the error status. On save,
 * doExtraSaveWorkInSaveSession passes the working node to PointEditorUtility. That utility marks
 * the point's equipment for parameter download and, for phantom equipment, adds the equipment
 * listed by ControlProgramService.getControlProgramUsageList to affectedNodes.
 */
package com.callazo.green.config.foundation.properties.editors.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.point.BinaryOutputTypeField;
import com.callazo.green.config.foundation.properties.fields.point.DescriptionField;
import com.callazo.green.config.foundation.properties.fields.point.ExpanderField;
import com.callazo.green.config.foundation.properties.fields.point.PointDisplayNameField;
import com.callazo.green.config.foundation.properties.fields.point.PointNumberField;
import com.callazo.green.config.foundation.properties.fields.point.PointReferenceNameField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public class BinaryOutputPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode>
{
	private PointDisplayNameField displayNameField;
	private PointReferenceNameField referenceNameField;
	private DescriptionField descriptionField;
	private NotationsField notationsField;
	private PointNumberField outputNumberField;
	private ExpanderField expanderField;
	private BinaryOutputTypeField outputTypeField;
	/**
	 * Copy of the constructor flag; the reference name field receives the same value.
	 */
	private boolean isNew;

	public BinaryOutputPropertiesEditor(CoreNode editedNode,
	                                       PropertiesEditorSessionManager sessionManager,
	                                       boolean isEditable,
	                                       boolean isNew,
	                                       ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
	                                       AffectedNodes affectedNodes)
	{
		super(editedNode, sessionManager, isEditable, affectedNodes);
		this.isNew = isNew;

		displayNameField = new PointDisplayNameField(isEditable);
		add(displayNameField);

		referenceNameField = new PointReferenceNameField(isNew, isEditable);
		add(referenceNameField);

		descriptionField = new DescriptionField(isEditable);
		add(descriptionField);

		notationsField = new NotationsField(isEditable);
		add(notationsField);

		// The second argument false is the value PointNumberField takes as isInput, so this field
		// edits an output number rather than an input one.
		outputNumberField = new PointNumberField(isEditable, false);
		add(outputNumberField);

		expanderField = new ExpanderField(isEditable);
		add(expanderField);

		outputTypeField = new BinaryOutputTypeField(isEditable);
		add(outputTypeField);

		//noinspection unchecked
		initializeEditorFields(editorFields, editedNode);
		// Called last, once every field has been added and initialized from the edited node.
		errorStatusChanged();
	}

	/**
	 * Declared as the DisplayNameCoreNodeField supertype, though the field held is a
	 * PointDisplayNameField.
	 */
	public DisplayNameCoreNodeField getDisplayNameField()
	{
		return displayNameField;
	}

	public PointReferenceNameField getReferenceNameField()
	{
		return referenceNameField;
	}

	public DescriptionField getDescriptionField()
	{
		return descriptionField;
	}

	public NotationsField getNotationsField()
	{
		return notationsField;
	}

	public PointNumberField getOutputNumberField()
	{
		return outputNumberField;
	}

	public ExpanderField getExpanderField()
	{
		return expanderField;
	}

	public BinaryOutputTypeField getOutputTypeField()
	{
		return outputTypeField;
	}

	@Override
	public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreNode workingNode)
	{
		// Returns true once the point's equipment has been found and marked with
		// TaskSet.PARAM_DOWN. Returns false when findMyEquipment throws CoreNotFoundException.
		return PointEditorUtility.doPostEditingPointProcess(workingNode, affectedNodes);
	}
}
