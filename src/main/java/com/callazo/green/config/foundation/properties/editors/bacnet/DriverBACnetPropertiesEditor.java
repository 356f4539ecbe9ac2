/*
 * Builds the properties editor for a BACnet equipment node in its driver role, showing display
 * name, reference name, notations, object instance and driver fields. Every field is created and
 * added in the constructor, then loaded from the node in a single initializeEditorFields call
 * before the error status is computed. The getters expose the fields, which are never null after
 * construction.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.DriverField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.bacnet.ObjectInstanceField;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;

public class DriverBACnetPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreBACnetEquipmentNode> {

    private DisplayNameCoreNodeField displayNameField;
    private ReferenceNameCoreNodeField referenceNameField;
    private NotationsField notationsField;
    private ObjectInstanceField objectInstanceField;
    private DriverField driverField;

    public DriverBACnetPropertiesEditor(CoreBACnetEquipmentNode editedNode, boolean isNewNode, ChangeDefinitionEditor.SetControlProgramInteraction setControlProgramInteraction,
                                 PropertiesEditorSessionManager sessionManager, ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                 boolean isEditable, boolean isNew, AffectedNodes affectedNodes) {
        // The base receives isEditable, but some of the fields below fix their own editability.
        super(editedNode, sessionManager, isEditable, affectedNodes);

        displayNameField = new DisplayNameCoreNodeField(isEditable);
        add(displayNameField);

        // Takes isNew, not isNewNode, and passes false where the equipment editor passes
        // isEditable. The display name field is passed in as well.
        referenceNameField = new ReferenceNameCoreNodeField(isNew, false, referenceNameInteraction, displayNameField);
        add(referenceNameField);

        notationsField = new NotationsField(isEditable);
        add(notationsField);

        // The object instance field is built with false, where the equipment editor passes
        // isEditable.
        objectInstanceField = new ObjectInstanceField(false);
        add(objectInstanceField);

        // The driver field gets the node's session and the inherited affectedNodes, along with the
        // interaction used for changing the control program.
        driverField = new DriverField(editedNode.getSession(), isNewNode, isEditable, this.affectedNodes, setControlProgramInteraction);
        add(driverField);

        // Must follow every add so that all five fields are loaded from the node.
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

    public DriverField getDriverField() {
        return driverField;
    }

    public ObjectInstanceField getObjectInstanceField() {
        return objectInstanceField;
    }
}
