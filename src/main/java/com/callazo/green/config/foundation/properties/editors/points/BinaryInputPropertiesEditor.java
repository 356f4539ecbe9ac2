/*
 * Builds the properties form for a binary input point. It is the smallest of the point editors,
 * with no sensor, range or resolution fields. The constructor creates the naming, description,
 * notation, number, expander and input type fields, registers each with add, initializes them
 * together from the edited node and refreshes error status once. On save, the same post-editing
 * point step as the analog editors runs through PointEditorUtility with affectedNodes.
 */
package com.callazo.green.config.foundation.properties.editors.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.point.BinaryInputTypeField;
import com.callazo.green.config.foundation.properties.fields.point.DescriptionField;
import com.callazo.green.config.foundation.properties.fields.point.ExpanderField;
import com.callazo.green.config.foundation.properties.fields.point.PointDisplayNameField;
import com.callazo.green.config.foundation.properties.fields.point.PointNumberField;
import com.callazo.green.config.foundation.properties.fields.point.PointReferenceNameField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public class BinaryInputPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode> {
	private PointDisplayNameField displayNameField;
	private PointReferenceNameField referenceNameField;
	private DescriptionField descriptionField;
	private NotationsField notationsField;
	private PointNumberField inputNumberField;
	private ExpanderField expanderField;
	private BinaryInputTypeField inputTypeField;
	/**
	 * Holds the constructor's isNew; the reference name field is given the same value directly.
	 */
	private boolean isNew;

	public BinaryInputPropertiesEditor(CoreNode editedNode, PropertiesEditorSessionManager sessionManager,
									   boolean isEditable, boolean isNew,
									   ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
									   AffectedNodes affectedNodes) {

		super(editedNode, sessionManager, isEditable, affectedNodes);

		this.isNew = isNew;

		displayNameField = new PointDisplayNameField(isEditable);
		add(displayNameField);

		// Editability follows isEditable alone, with no per-node check like the one in the analog
		// input editor.
		referenceNameField = new PointReferenceNameField(isNew, isEditable);
		add(referenceNameField);

		descriptionField = new DescriptionField(isEditable);
		add(descriptionField);

		notationsField = new NotationsField(isEditable);
		add(notationsField);

		// Passes true as the second flag, as the analog input editor does.
		inputNumberField = new PointNumberField(isEditable, true);
		add(inputNumberField);

		expanderField = new ExpanderField(isEditable);
		add(expanderField);

		inputTypeField = new BinaryInputTypeField(isEditable);
		add(inputTypeField);

		// Runs after all seven fields have been added, and errorStatusChanged follows once.
		initializeEditorFields(editorFields, editedNode);

		errorStatusChanged();

	}

	/**
	 * Returns the PointDisplayNameField through the base display name type.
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

	public NotationsField getNotationsField() {
		return notationsField;
	}

	public PointNumberField getInputNumberField() {
		return inputNumberField;
	}

	public ExpanderField getExpanderField() {
		return expanderField;
	}

	public BinaryInputTypeField getInputTypeField() {
		return inputTypeField;
	}

	/**
	 * Delegates to PointEditorUtility with the save-session node and affectedNodes and returns its
	 * result; workSession is not passed on.
	 */
	@Override
	public boolean doExtraSaveWorkInSaveSession(final CoreDataSession workSession, final CoreNode workingNode) {
		return PointEditorUtility.doPostEditingPointProcess(workingNode, affectedNodes);
	}
}
