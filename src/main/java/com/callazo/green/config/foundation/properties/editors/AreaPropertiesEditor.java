package com.callazo.green.config.foundation.properties.editors;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.GraphicsField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.core.data.CoreNode;

/**
 * Properties editor for areas.
 */
public class AreaPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode> {
    private DisplayNameCoreNodeField displayNameField;

    private ReferenceNameCoreNodeField referenceNameField;
    private GraphicsField graphicsField;
    private NotationsField notationsField;

    /**
     * Construct a properties editor for areas.
     * @param editedNode the area we care about.
     * @param sessionManager to manage editing session stuff.
     * @param isEditable true if we are editable.
     * @param isNewNode is true if editor will be added to a dialog that handles creating new nodes,
     * and false otherwise.
     * @param affectedNodes maintains a list of nodes which got changed as a result of the editing. If the save was successful this
     *                      includes the edited node.
     */
    public AreaPropertiesEditor(CoreNode editedNode, PropertiesEditorSessionManager sessionManager,
                                boolean isEditable, boolean isNewNode,
                                ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                AffectedNodes affectedNodes)
    {
        // Fields are added in display order, and the reference name field is bound to the display
        // name field.
        super(editedNode, sessionManager, isEditable, affectedNodes);

        this.displayNameField = new DisplayNameCoreNodeField(isEditable);
        add(displayNameField);

        // Takes the display name field, so it must be created after displayNameField.
        this.referenceNameField = new ReferenceNameCoreNodeField(isNewNode, isEditable, referenceNameInteraction, this.displayNameField);
        add(referenceNameField);

        this.graphicsField = new GraphicsField(isEditable, isNewNode);
        add(graphicsField);

        this.notationsField = new NotationsField(isEditable);
        add(notationsField);

        // Runs after all fields are added, so each one is filled in from the node.
        initializeEditorFields(this.editorFields, editedNode);

        // Brings the error state in line with the newly initialized fields.
        errorStatusChanged();
    }

    public DisplayNameCoreNodeField getDisplayNameField() {
        return displayNameField;
    }

    public ReferenceNameCoreNodeField getReferenceNameField() {
        return referenceNameField;
    }

    public GraphicsField getGraphicsField() {
        return graphicsField;
    }

    public NotationsField getNotationsField() {
        return notationsField;
    }
}
