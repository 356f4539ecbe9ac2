/*
 * Builds the properties editor for a BACnet equipment node, combining a caller-supplied control
 * program field with name, graphics, notations, change-reason and object instance fields, plus an
 * optional description field. The public constructor initializes the fields immediately. The
 * protected one can defer initialization so a subclass can add its own fields before calling
 * initializeEditorFields and errorStatusChanged itself. The fields are edited against
 * targetCoreNode, while a separate actualEditedNode is stored alongside it.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DescriptionCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.GraphicsField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.RequiresChangeReasonField;
import com.callazo.green.config.foundation.properties.fields.bacnet.ControlProgramField;
import com.callazo.green.config.foundation.properties.fields.bacnet.ObjectInstanceField;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;

public class EquipmentBACnetPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreBACnetEquipmentNode> {

    /**
     * Kept apart from the target node that is passed to the base editor.
     */
    private CoreNode actualEditedNode;

    /**
     * A static switch read only in the constructor. Changing it affects only editors built
     * afterwards, and it applies to every instance.
     */
    public static boolean showDescriptionField = false;

    private DisplayNameCoreNodeField displayNameField;
    private DescriptionCoreNodeField descriptionField;
    private ReferenceNameCoreNodeField referenceNameField;
    private GraphicsField graphicsField;
    private NotationsField notationsField;
    protected ControlProgramField controlProgramField;
    private RequiresChangeReasonField requiresChangeReasonField;
    private ObjectInstanceField objectInstanceField;

    public EquipmentBACnetPropertiesEditor(ControlProgramField controlProgramField, CoreNode actualEditedNode, CoreBACnetEquipmentNode targetCoreNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, boolean isNew, ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction, AffectedNodes affectedNodes) {
        // Always initializes the fields and error status at the end of construction.
        this(controlProgramField, true, actualEditedNode, targetCoreNode, sessionManager, isEditable, isNew, referenceNameInteraction, affectedNodes);
    }


    /**
     * With initialize false, no field is loaded and no error status is computed. The caller must
     * do both after adding any further fields.
     */
    protected EquipmentBACnetPropertiesEditor(ControlProgramField controlProgramField, boolean initialize, CoreNode actualEditedNode, CoreBACnetEquipmentNode targetCoreNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, boolean isNewNode, ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction, AffectedNodes affectedNodes) {
        super(targetCoreNode, sessionManager, isEditable, affectedNodes);

        this.actualEditedNode = actualEditedNode;

        this.controlProgramField = controlProgramField;
        // Supplied by the caller and added first, before the fields this class builds itself.
        add(this.controlProgramField);

        displayNameField = new DisplayNameCoreNodeField(isEditable);
        add(displayNameField);

        referenceNameField = new ReferenceNameCoreNodeField(isNewNode, isEditable, referenceNameInteraction, displayNameField);
        add(referenceNameField);

        graphicsField = new GraphicsField(isEditable, isNewNode);
        add(graphicsField);

        notationsField = new NotationsField(isEditable);
        add(notationsField);

        requiresChangeReasonField = new RequiresChangeReasonField(isEditable);
        add(requiresChangeReasonField);

        objectInstanceField = new ObjectInstanceField(isEditable);
        add(objectInstanceField);

        // When the switch is off, descriptionField stays null and getDescriptionField returns
        // null.
        if (showDescriptionField) {
            descriptionField = new DescriptionCoreNodeField(isEditable);
            add(descriptionField);
        }

        if (initialize) {
            // Passes the inherited editedNodeIsEphemeral rather than a node.
            initializeEditorFields(editorFields, editedNodeIsEphemeral);
            errorStatusChanged();
        }
    }

    public DisplayNameCoreNodeField getDisplayNameField() {
        return displayNameField;
    }

    /**
     * Null when showDescriptionField was false at the time of construction.
     */
    public DescriptionCoreNodeField getDescriptionField() {
        return descriptionField;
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

    public ControlProgramField getControlProgramField() {
        return controlProgramField;
    }

    public RequiresChangeReasonField getRequiresChangeReasonField() {
        return requiresChangeReasonField;
    }

    public ObjectInstanceField getObjectInstanceField() {
        return objectInstanceField;
    }
}
