/*
 * Builds the properties form for an analog input point. The constructor creates the point fields,
 * registers each with add, initializes them together from the edited node and refreshes error
 * status once. Before any field is built, it decides whether the reference name can be edited by
 * combining a PointEditorUtility check on the node with isEditable. On save, the extra work in the
 * save session goes to PointEditorUtility.doPostEditingPointProcess together with affectedNodes,
 * and that call's result becomes the hook's result.
 */
package com.callazo.green.config.foundation.properties.editors.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.point.AnalogInputTypeField;
import com.callazo.green.config.foundation.properties.fields.point.DescriptionField;
import com.callazo.green.config.foundation.properties.fields.point.ExpanderField;
import com.callazo.green.config.foundation.properties.fields.point.MaximumValueField;
import com.callazo.green.config.foundation.properties.fields.point.MinimumValueField;
import com.callazo.green.config.foundation.properties.fields.point.PointDisplayNameField;
import com.callazo.green.config.foundation.properties.fields.point.PointNumberField;
import com.callazo.green.config.foundation.properties.fields.point.PointReferenceNameField;
import com.callazo.green.config.foundation.properties.fields.point.ResolutionField;
import com.callazo.green.config.foundation.properties.fields.point.SensorTypeField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public class AnalogInputPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode> {
	private PointDisplayNameField displayNameField;
	private PointReferenceNameField referenceNameField;
	private DescriptionField descriptionField;
	private SensorTypeField sensorTypeField;
	private PointNumberField inputNumberField;
	private ExpanderField expanderField;
	private AnalogInputTypeField inputTypeField;
	private MinimumValueField minimumValueField;
	private MaximumValueField maximumValueField;
	private ResolutionField resolutionField;
	private NotationsField notationsField;
	/**
	 * Holds the constructor's isNew; the reference name field also receives it directly.
	 */
	private boolean isNew;

	public AnalogInputPropertiesEditor(CoreNode editedNode,
			PropertiesEditorSessionManager sessionManager,
			boolean isEditable, boolean isNew,
			ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction, AffectedNodes affectedNodes) {
		// Only editedNode, sessionManager, isEditable and affectedNodes reach the base editor;
		// isNew and the computed editability are used below.
		super(editedNode, sessionManager, isEditable, affectedNodes);

		this.isNew = isNew;

		// Both conditions must hold. For example, if isEditable is true but the utility returns
		// false, the reference name field gets false while every other field still gets true.
		final boolean isReferenceNameEditable = PointEditorUtility.isPointReferenceNameEditable(editedNode) && isEditable;

		displayNameField = new PointDisplayNameField(isEditable);
		add(displayNameField);

		referenceNameField = new PointReferenceNameField(isNew, isReferenceNameEditable);
		add(referenceNameField);

		descriptionField = new DescriptionField(isEditable);
		add(descriptionField);

		// Unlike the other fields, this one is also given the session that editedNode itself
		// returns.
		sensorTypeField = new SensorTypeField(isEditable, editedNode.getSession());
		add(sensorTypeField);

		// Passes true as the second flag, as the binary input editor does; the analog output
		// editor passes false.
		inputNumberField = new PointNumberField(isEditable, true);
		add(inputNumberField);

		expanderField = new ExpanderField(isEditable);
		add(expanderField);

		inputTypeField = new AnalogInputTypeField(isEditable);
		add(inputTypeField);

		minimumValueField = new MinimumValueField(isEditable);
		add(minimumValueField);

		maximumValueField = new MaximumValueField(isEditable);
		add(maximumValueField);

		resolutionField = new ResolutionField(isEditable);
		add(resolutionField);

		notationsField = new NotationsField(isEditable);
		add(notationsField);

		// Runs after all eleven fields have been added, and errorStatusChanged follows once.
		initializeEditorFields(editorFields, editedNode);

		errorStatusChanged();

	}

	/**
	 * Declared with the base display name type, but returns the PointDisplayNameField built in the
	 * constructor.
	 */
	public DisplayNameCoreNodeField getDisplayNameField() {
		return displayNameField;
	}

	public PointReferenceNameField getReferenceNameField() {
		return referenceNameField;
	}

	public DescriptionField getDescriptionField() {
		return descriptionField;
	}

	public SensorTypeField getSensorTypeField() {
		return sensorTypeField;
	}

	public PointNumberField getInputNumberField() {
		return inputNumberField;
	}

	public ExpanderField getExpanderField() {
		return expanderField;
	}

	public AnalogInputTypeField getInputTypeField() {
		return inputTypeField;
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
	 * Passes workingNode from the save session, not editedNode, together with the shared
	 * affectedNodes. workSession is not passed on, and the utility's boolean is returned
	 * unchanged.
	 */
	@Override
	public boolean doExtraSaveWorkInSaveSession(final CoreDataSession workSession, final CoreNode workingNode) {
		return PointEditorUtility.doPostEditingPointProcess(workingNode, affectedNodes);
	}
}
