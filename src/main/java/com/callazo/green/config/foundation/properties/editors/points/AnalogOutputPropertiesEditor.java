/*
 * Builds the properties form for an analog output point. It follows the analog input editor's
 * layout, but has an actuator type field where that editor has a sensor type field, and an output
 * number field. The constructor creates each field, registers it with add, initializes all of them
 * from the edited node and refreshes error status once. On save,
 * PointEditorUtility.doPostEditingPointProcess does the extra work with the working node and
 * affectedNodes, and its boolean decides the hook's result.
 */
package com.callazo.green.config.foundation.properties.editors.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.point.ActuatorTypeField;
import com.callazo.green.config.foundation.properties.fields.point.AnalogOutputTypeField;
import com.callazo.green.config.foundation.properties.fields.point.DescriptionField;
import com.callazo.green.config.foundation.properties.fields.point.ExpanderField;
import com.callazo.green.config.foundation.properties.fields.point.MaximumValueField;
import com.callazo.green.config.foundation.properties.fields.point.MinimumValueField;
import com.callazo.green.config.foundation.properties.fields.point.PointDisplayNameField;
import com.callazo.green.config.foundation.properties.fields.point.PointNumberField;
import com.callazo.green.config.foundation.properties.fields.point.PointReferenceNameField;
import com.callazo.green.config.foundation.properties.fields.point.ResolutionField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public class AnalogOutputPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode> {
	private PointDisplayNameField displayNameField;
	private PointReferenceNameField referenceNameField;
	private DescriptionField descriptionField;
	private ActuatorTypeField actuatorTypeField;
	private PointNumberField outputNumberField;
	private ExpanderField expanderField;
	private AnalogOutputTypeField outputTypeField;
	private MinimumValueField minimumValueField;
	private MaximumValueField maximumValueField;
	private ResolutionField resolutionField;
	private NotationsField notationsField;
	/**
	 * Holds the constructor's isNew; the reference name field also receives the same value
	 * directly.
	 */
	private boolean isNew;

	public AnalogOutputPropertiesEditor(CoreNode editedNode,
			PropertiesEditorSessionManager sessionManager,
			boolean isEditable, boolean isNew,
			ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction, AffectedNodes affectedNodes) {
		// isNew and referenceNameInteraction are not passed to the base editor.
		super(editedNode, sessionManager, isEditable, affectedNodes);

		this.isNew = isNew;

		displayNameField = new PointDisplayNameField(isEditable);
		add(displayNameField);

		// Editability here follows isEditable alone; the analog input editor adds a per-node
		// PointEditorUtility check.
		referenceNameField = new PointReferenceNameField(isNew, isEditable);
		add(referenceNameField);

		descriptionField = new DescriptionField(isEditable);
		add(descriptionField);

		// Also given the session returned by editedNode, as the sensor type field is in the analog
		// input editor.
		actuatorTypeField = new ActuatorTypeField(isEditable, editedNode.getSession());
		add(actuatorTypeField);

		// Passes false as the second flag, where both input editors pass true.
		outputNumberField = new PointNumberField(isEditable, false);
		add(outputNumberField);

		expanderField = new ExpanderField(isEditable);
		add(expanderField);

		outputTypeField = new AnalogOutputTypeField(isEditable);
		add(outputTypeField);

		minimumValueField = new MinimumValueField(isEditable);
		add(minimumValueField);

		maximumValueField = new MaximumValueField(isEditable);
		add(maximumValueField);

		resolutionField = new ResolutionField(isEditable);
		add(resolutionField);

		notationsField = new NotationsField(isEditable);
		add(notationsField);

		// Called once all eleven fields exist, and errorStatusChanged then runs a single time.
		initializeEditorFields(editorFields, editedNode);

		errorStatusChanged();
	}

	/**
	 * Returns the PointDisplayNameField through the base display name type.
	 */
	public DisplayNameCoreNodeField getDisplayNameField() {
		return displayNameField;
	}

	/**
	 * Returns the point-specific reference name type rather than the base
	 * ReferenceNameCoreNodeField.
	 */
	public PointReferenceNameField getReferenceNameField() {
		return referenceNameField;
	}

	public DescriptionField getDescriptionField() {
		return descriptionField;
	}

	public ActuatorTypeField getActuatorTypeField() {
		return actuatorTypeField;
	}

	public PointNumberField getOutputNumberField() {
		return outputNumberField;
	}

	public ExpanderField getExpanderField() {
		return expanderField;
	}

	public AnalogOutputTypeField getOutputTypeField() {
		return outputTypeField;
	}

	public MinimumValueField getMinimumValueField() {
		return minimumValueField;
	}

	public MaximumValueField getMaximumValueField() {
		return maximumValueField;
	}

	public ResolutionField getResolutionField() {
		return resolutionField;
	}

	public NotationsField getNotationsField() {
		return notationsField;
	}

	/**
	 * Runs inside the save session on workingNode rather than editedNode, and returns whatever the
	 * shared point utility reports. workSession itself is not used.
	 */
	@Override
	public boolean doExtraSaveWorkInSaveSession(final CoreDataSession workSession, final CoreNode workingNode) {
		return PointEditorUtility.doPostEditingPointProcess(workingNode, affectedNodes);
	}
}
