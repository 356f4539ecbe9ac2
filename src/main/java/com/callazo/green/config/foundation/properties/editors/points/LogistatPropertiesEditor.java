/*
 * Builds the properties editor for a logistat point with four fields: display name, reference
 * name, resolution and notations. All four are initialized from the edited node once added. Saving
 * passes the node to PointEditorUtility, which marks its equipment for parameter download.
 */
package com.callazo.green.config.foundation.properties.editors.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.point.PointDisplayNameField;
import com.callazo.green.config.foundation.properties.fields.point.PointReferenceNameField;
import com.callazo.green.config.foundation.properties.fields.point.ResolutionField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public class LogistatPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode>
{
	private PointDisplayNameField displayNameField;
	private PointReferenceNameField referenceNameField;
	private ResolutionField resolutionField;
	private NotationsField notationsField;

	/**
	 * Unlike the other point editors here, it takes no ReferenceNameInteraction and keeps no isNew
	 * field; the flag only configures the reference name field.
	 */
	public LogistatPropertiesEditor(CoreNode editedNode,
	                                   PropertiesEditorSessionManager sessionManager,
	                                   boolean isEditable,
	                                   boolean isNew,
	                                   AffectedNodes affectedNodes)
	{
		super(editedNode, sessionManager, isEditable, affectedNodes);

		displayNameField = new PointDisplayNameField(isEditable);
		add(displayNameField);

		referenceNameField = new PointReferenceNameField(isNew, isEditable);
		add(referenceNameField);

		// Built with the explicit name "resolution", where FloatingMotorPropertiesEditor uses the
		// one-argument constructor.
		resolutionField = new ResolutionField(isEditable, "resolution");
		add(resolutionField);

		notationsField = new NotationsField(isEditable);
		add(notationsField);

		//noinspection unchecked
		initializeEditorFields(editorFields, editedNode);

		// Called after initialization, so it runs with every field already loaded from the node.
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

	public ResolutionField getResolutionField()
	{
		return resolutionField;
	}

	public NotationsField getNotationsField()
	{
		return notationsField;
	}

	@Override
	public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreNode workingNode)
	{
		// Returns false only when findMyEquipment on the point throws CoreNotFoundException.
		return PointEditorUtility.doPostEditingPointProcess(workingNode, affectedNodes);
	}
}
