/*
 * Builds a small properties editor for a point node with four fields: display name, reference
 * name, resolution and notations. After the superclass takes the node, session manager, edit flag
 * and affected-node set, each field is created and added, all are loaded from the node, and the
 * error state is refreshed. The save hook passes the working node and the affected-node set to the
 * same PointEditorUtility step that the other point editors use.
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

public class RSSensorPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode> {
    private PointDisplayNameField displayNameField;
    private PointReferenceNameField referenceNameField;
    private ResolutionField resolutionField;
    private NotationsField notationsField;

    public RSSensorPropertiesEditor(final CoreNode editedNode, PropertiesEditorSessionManager sessionManager,
                                    boolean isEditable, boolean isNew, final AffectedNodes affectedNodes) {

        // Must run first; it stores the node, session and affectedNodes that the save hook later
        // reads.
        super(editedNode, sessionManager, isEditable, affectedNodes);

        displayNameField = new PointDisplayNameField(isEditable);
        add(displayNameField);
        // isNew is passed only to the reference-name field.
        referenceNameField = new PointReferenceNameField(isNew, isEditable);
        add(referenceNameField);
        // Unlike the other point editors, which build ResolutionField from the edit flag alone,
        // this one also passes a string argument.
        resolutionField = new ResolutionField(isEditable, "zone_temp/resolution");
        add(resolutionField);
        notationsField = new NotationsField(isEditable);
        add(notationsField);

        // Comes after all four add calls so that each field is filled from editedNode.
        initializeEditorFields(editorFields, editedNode);
        errorStatusChanged();
    }

    /**
     * Callers get the point display-name field typed as DisplayNameCoreNodeField, its assignable
     * supertype.
     */
    @SuppressWarnings("unused")
    public DisplayNameCoreNodeField getDisplayNameField() {
        return displayNameField;
    }

    @SuppressWarnings("unused")
    public PointReferenceNameField getReferenceNameField() {
        return referenceNameField;
    }

    @SuppressWarnings("unused")
    public ResolutionField getResolutionField() {
        return resolutionField;
    }

    @SuppressWarnings("unused")
    public NotationsField getNotationsField() {
        return notationsField;
    }

    /**
     * Returns whatever the shared point post-processing reports for the working node and
     * affectedNodes.
     */
    @Override
    public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreNode workingNode) {
        return PointEditorUtility.doPostEditingPointProcess(workingNode, affectedNodes);
    }
}
