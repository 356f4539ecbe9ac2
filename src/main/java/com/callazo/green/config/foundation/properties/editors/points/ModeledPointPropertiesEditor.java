/*
 * Builds the properties editor for a modeled point: display name, reference name, object instance
 * and notations fields are added in that order, then initialized together from the edited node.
 * Saving passes the node to PointEditorUtility. It marks the equipment with TaskSet.PARAM_DOWN
 * and, for phantom equipment, adds the list returned by
 * ControlProgramService.getControlProgramUsageList to affectedNodes.
 */
package com.callazo.green.config.foundation.properties.editors.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.point.ObjectInstanceField;
import com.callazo.green.config.foundation.properties.fields.point.PointDisplayNameField;
import com.callazo.green.config.foundation.properties.fields.point.PointReferenceNameField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public class ModeledPointPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode>
{
	private PointDisplayNameField displayNameField;
	private PointReferenceNameField referenceNameField;
	private ObjectInstanceField objectInstanceField;
	private NotationsField notationsField;
	/**
	 * Copy of the constructor flag; the reference name field receives the same value.
	 */
	private boolean isNew;

	public ModeledPointPropertiesEditor(CoreNode editedNode,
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

		// Takes the place of the output number, expander and output type fields used by the binary
		// output editor; this editor has none of those.
		objectInstanceField = new ObjectInstanceField(isEditable);
		add(objectInstanceField);

		notationsField = new NotationsField(isEditable);
		add(notationsField);

		//noinspection unchecked
		initializeEditorFields(editorFields, editedNode);
		// Called after initializeEditorFields, so it runs once all four fields hold their loaded
		// values.
		errorStatusChanged();
	}

	public DisplayNameCoreNodeField getDisplayNameField()
	{
		return displayNameField;
	}

	public PointReferenceNameField getReferenceNameField()
	{
		return referenceNameField;
	}

	public ObjectInstanceField getObjectInstanceField()
	{
		return objectInstanceField;
	}

	public NotationsField getNotationsField()
	{
		return notationsField;
	}

	@Override
	public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreNode workingNode)
	{
		// Returns true once the equipment is marked for download, false if it cannot be found.
		return PointEditorUtility.doPostEditingPointProcess(workingNode, affectedNodes);
	}
}
