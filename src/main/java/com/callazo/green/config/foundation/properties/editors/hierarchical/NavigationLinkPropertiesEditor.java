/*
 * Builds the properties form for a navigation link node. The constructor creates the naming,
 * notation and hierarchical server fields, registers each with add, initializes them from the
 * edited node and refreshes error status once. The reference name field depends on the display
 * name field built before it. editHierarchicalServerNames connects a separate names editor to the
 * hierarchical server field. The save hook does no extra work.
 */
package com.callazo.green.config.foundation.properties.editors.hierarchical;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.hierarchical.HierarchicalServerField;
import com.callazo.green.config.foundation.properties.fields.hierarchical.IsHierarchicalServerChildField;
import com.callazo.green.config.foundation.services.HierarchicalServerNamesEditor;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public class NavigationLinkPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode> {
	private DisplayNameCoreNodeField displayNameField;
	private ReferenceNameCoreNodeField referenceNameField;
	private NotationsField notationsField;
	private HierarchicalServerField hierarchicalServerFieldField;
	private IsHierarchicalServerChildField hierarchicalServerChildField;

	public NavigationLinkPropertiesEditor(CoreNode editedNode, PropertiesEditorSessionManager sessionManager,
										  boolean isEditable, boolean isNew,
										  ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
										  AffectedNodes affectedNodes) {
		super(editedNode, sessionManager, isEditable, affectedNodes);

		displayNameField = new DisplayNameCoreNodeField(isEditable);
		add(displayNameField);

		// Receives displayNameField, so that field must already exist; unlike the tree editor,
		// editability here follows isEditable.
		referenceNameField = new ReferenceNameCoreNodeField(isNew, isEditable, referenceNameInteraction, displayNameField);
		add(referenceNameField);

		notationsField = new NotationsField(isEditable);
		add(notationsField);

		hierarchicalServerFieldField = new HierarchicalServerField(isEditable, isNew);
		add(hierarchicalServerFieldField);

		hierarchicalServerChildField = new IsHierarchicalServerChildField(isEditable);
		add(hierarchicalServerChildField);

		// Called only after all five fields have been added, and before the single
		// errorStatusChanged.
		initializeEditorFields(editorFields, editedNode);

		errorStatusChanged();
	}


	public DisplayNameCoreNodeField getDisplayNameField() {
		return displayNameField;
	}

	public ReferenceNameCoreNodeField getReferenceNameField() {
		return referenceNameField;
	}

	public NotationsField getNotationsField() {
		return notationsField;
	}

	public HierarchicalServerField getHierarchicalServerFieldField() {
		return hierarchicalServerFieldField;
	}

	public IsHierarchicalServerChildField getIsHierarchicalServerChildField() {
		return hierarchicalServerChildField;
	}

	/**
	 * Each call creates a new names editor on the session of editedNodeIsEphemeral, enabled
	 * according to isEnabled(), and registers hierarchicalServerFieldField as its observer with
	 * the flag false.
	 */
	public HierarchicalServerNamesEditor editHierarchicalServerNames() {
		HierarchicalServerNamesEditor editor = new HierarchicalServerNamesEditor(editedNodeIsEphemeral.getSession(), isEnabled());
		editor.addServerEditorObserver(hierarchicalServerFieldField, false);
		return editor;
	}

	/**
	 * Returns true without reading workSession or workingNode; HierarchicalServerPropertiesEditor
	 * inherits this behaviour.
	 */
	@Override
	public boolean doExtraSaveWorkInSaveSession(final CoreDataSession workSession, final CoreNode workingNode) {
		return true;
	}

}
