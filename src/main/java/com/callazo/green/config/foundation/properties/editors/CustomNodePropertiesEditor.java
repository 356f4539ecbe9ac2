package com.callazo.green.config.foundation.properties.editors;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.core.data.CoreNode;

/**
 * Shows a basic CoreNode name with display name and reference name, read only.
 */
public class CustomNodePropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode>{
    private DisplayNameCoreNodeField displayNameField;

    private ReferenceNameCoreNodeField referenceNameField;

    /**
     * Construct an instance for a node.
     *
     * @param editedNode     the node to be edited.
     * @param sessionManager provides the session is which the node got read and the session on which to save the
     *                       settings.
     */
    public CustomNodePropertiesEditor(CoreNode editedNode, PropertiesEditorSessionManager sessionManager, AffectedNodes affectedNodes) {
        // Always built as not editable, whatever the caller wants.
        super(editedNode, sessionManager, false, affectedNodes);

        this.displayNameField = new DisplayNameCoreNodeField(false);
        add(displayNameField);

        // Built with isNewNode and isEditable both false, and with a local interaction object.
        this.referenceNameField = new ReferenceNameCoreNodeField(false, false, new CustomReferenceNameInteraction(), this.displayNameField);
        add(referenceNameField);

        initializeEditorFields(this.editorFields, editedNode);
    }

    private class CustomReferenceNameInteraction implements ReferenceNameCoreNodeField.ReferenceNameInteraction {

        @Override
        public boolean prefersGlobalReferenceNames() {
            return false;
        }

        @Override
        public ReferenceNameCoreNodeField.ReferenceNameInteraction.Answer promptUserToCleanupReferenceNameLinks(String originalReferenceName, String newReferenceName) {
            // Returns null rather than an Answer; in a read-only editor no cleanup prompt is
            // expected to be answered.
            return null;
        }

    }

    public DisplayNameCoreNodeField getDisplayNameField() {
        return displayNameField;
    }

    public ReferenceNameCoreNodeField getReferenceNameField() {
        return referenceNameField;
    }

    public String getAddOnThatCreatedThisNode()
    {
        // Reads the OWNER attribute of the node the editor was created with.
        return this.editedNodeIsEphemeral.getAttribute(CoreNode.OWNER);
    }
}
