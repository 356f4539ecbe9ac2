/*
 * Builds a properties editor for point kinds that need only naming fields: display name, reference
 * name, notations and, when hasDescription is true, a description. The caller supplies a title,
 * which getTitle returns unchanged. All fields are initialized from the edited node after they
 * have been added. Saving hands the node to PointEditorUtility, which marks the point's equipment
 * for parameter download.
 */
package com.callazo.green.config.foundation.properties.editors.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.point.DescriptionField;
import com.callazo.green.config.foundation.properties.fields.point.PointDisplayNameField;
import com.callazo.green.config.foundation.properties.fields.point.PointReferenceNameField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public class GenericMicroblockPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode>
{
	private PointDisplayNameField displayNameField;
	private PointReferenceNameField referenceNameField;
	private DescriptionField descriptionField;
	private NotationsField notationsField;
	private boolean isNew;
	/**
	 * Supplied by the caller and only returned by getTitle; no field uses it.
	 */
	private String title;

	public GenericMicroblockPropertiesEditor(String title,
	                                         boolean hasDescription,
	                                         CoreNode editedNode,
	                                         PropertiesEditorSessionManager sessionManager,
	                                         boolean isEditable,
	                                         boolean isNew,
	                                         ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
	                                         AffectedNodes affectedNodes)
	{
		super(editedNode, sessionManager, isEditable, affectedNodes);
		this.title = title;
		this.isNew = isNew;

		displayNameField = new PointDisplayNameField(isEditable);
		add(displayNameField);

		referenceNameField = new PointReferenceNameField(isNew, isEditable);
		add(referenceNameField);

		notationsField = new NotationsField(isEditable);
		add(notationsField);

		// The description is added last and only on request. With hasDescription false the editor
		// holds three fields and descriptionField stays null.
		if (hasDescription)
		{
			descriptionField = new DescriptionField(isEditable);
			add(descriptionField);
		}

		//noinspection unchecked
		initializeEditorFields(editorFields, editedNode);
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

	public NotationsField getNotationsField()
	{
		return notationsField;
	}

	/**
	 * Returns null when the editor was built with hasDescription false, so callers must check
	 * before use.
	 */
	public DescriptionField getDescriptionField()
	{
		return descriptionField;
	}

	@Override
	public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreNode workingNode)
	{
		// Same post-save step as the other point editors; it returns false only if the point's
		// equipment cannot be found.
		return PointEditorUtility.doPostEditingPointProcess(workingNode, affectedNodes);
	}

	public String getTitle()
	{
		return title;
	}
}
