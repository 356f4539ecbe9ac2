/*
 * Builds a properties editor for hierarchical server nodes that adds nothing of its own: its
 * fields, getters, names editor and save hook all come from NavigationLinkPropertiesEditor.
 */
package com.callazo.green.config.foundation.properties.editors.hierarchical;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.core.data.CoreNode;

public class HierarchicalServerPropertiesEditor extends NavigationLinkPropertiesEditor {

	public HierarchicalServerPropertiesEditor(CoreNode editedNode, PropertiesEditorSessionManager sessionManager,
											  boolean isEditable, boolean isNew,
											  ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
											  AffectedNodes affectedNodes) {
		// Every argument passes straight up, so the field set and save behaviour are the same as a
		// navigation link editor's.
		super(editedNode, sessionManager, isEditable, isNew, referenceNameInteraction, affectedNodes);
	}

}
