/*
 * Replicates an equipment node and can give each copy an object instance, stored as the node's
 * program number, counted from a starting number. The constructor seeds the starting field with
 * the original program number plus one, builds a first and last preview from the starting field,
 * the replicate count, the increasing flag and the specify checkbox, then sets the checkbox off
 * and ties the starting field's enabled state to it. While the checkbox is off, both hooks return
 * true without touching the object instance. While it is on, each hook reports any error on the
 * starting field, computes this replica's value from the index, checks its range (validation also
 * checks uniqueness against the original node), and creation writes it with setProgramNumber.
 */
package com.callazo.green.config.foundation.services.replication.editors;

import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.config.foundation.services.replication.fields.NumberPreviewField;
import com.callazo.green.config.foundation.services.replication.fields.StartingNumberField;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;

public class EquipmentReplicationPropertyEditor extends PlainNodeReplicationPropertyEditor {
    /**
     * The bounds 0 and 4194303 are repeated in both preview fields below; if they change here they
     * must change there too so previews and input agree.
     */
    private StartingNumberField objectInstanceStartingNumberField = new StartingNumberField(0, 4194303);

    private BasicBooleanEditorField specifyObjectInstanceField = new BasicBooleanEditorField(true);

    private NumberPreviewField firstObjectInstancePreviewField;
    private NumberPreviewField lastObjectInstancePreviewField;

    public EquipmentReplicationPropertyEditor(CoreEquipmentNode originalCoreNode, ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        super(originalCoreNode, replicationInteraction);

        // For example, an original program number of 12 seeds the starting field with "13"; if a
        // NumberFormatException is thrown, the field starts empty instead.
        try {
            int programNumber = originalCoreNode.getProgramNumber();
            programNumber++;
            objectInstanceStartingNumberField.initialize(Integer.toString(programNumber), this);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            objectInstanceStartingNumberField.initialize("", this);
        }

        firstObjectInstancePreviewField = new NumberPreviewField(0, 4194303, true, objectInstanceStartingNumberField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField, specifyObjectInstanceField);
        firstObjectInstancePreviewField.initialize(this);

        lastObjectInstancePreviewField = new NumberPreviewField(0, 4194303, false, objectInstanceStartingNumberField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField, specifyObjectInstanceField);
        lastObjectInstancePreviewField.initialize(this);

        // Initialized to false after the previews exist, so by default replicas are created
        // without setting an object instance.
        specifyObjectInstanceField.initialize(false, this);

        // The observer keeps the starting field enabled only while the checkbox is on; the direct
        // call applies that state right away for the initial false value.
        specifyObjectInstanceField.addEditorFieldValueChangeObserver(this::enableObjectInstanceAppropriately);
        enableObjectInstanceAppropriately();
        errorStatusChanged();
    }

    private void enableObjectInstanceAppropriately() {
        boolean isEnabled = specifyObjectInstanceField.getValue();
        objectInstanceStartingNumberField.setEnabled(isEnabled);
    }

    public StartingNumberField getObjectInstanceStartingNumberField() {
        return objectInstanceStartingNumberField;
    }

    public BasicBooleanEditorField getSpecifyObjectInstanceField() {
        return specifyObjectInstanceField;
    }

    public NumberPreviewField getFirstObjectInstancePreviewField() {
        return firstObjectInstancePreviewField;
    }

    public NumberPreviewField getLastObjectInstancePreviewField() {
        return lastObjectInstancePreviewField;
    }

    @Override
    protected boolean setAdditionalReplicationValues(CoreNode newNode, int indexOfReplication, ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        if (!specifyObjectInstanceField.getValue()) {
            return true;
        }

        CoreEquipmentNode equipmentNode = (CoreEquipmentNode)newNode;

        // An invalid starting number is reported with the field's own message before any
        // replacement value is computed from it.
        if (objectInstanceStartingNumberField.getError() != null) {
            replicationInteraction.reportError(objectInstanceStartingNumberField.getError().getMessage());
            return false;
        }

        int objectInstance = objectInstanceStartingNumberField.getWildcardReplacementValue(indexOfReplication);

        // Each replica's value is checked on its own, not only the starting number, so a value
        // reached later in the sequence is also caught.
        EditorFieldError error = ValidationService.validateObjectInstanceValue("object instance", objectInstance);
        if (error != null) {
            replicationInteraction.reportError("These settings create a node with object instance '" + objectInstance + "'.\n" + error.getMessage());
            return false;
        }

        equipmentNode.setProgramNumber(objectInstance);
        return true;
    }

    @Override
    protected boolean validateAdditionalReplicationValuesUniqueness(CoreNode originalNode, int indexOfReplication, ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        if (!specifyObjectInstanceField.getValue()) {
            return true;
        }

        // In the validation phase the node passed in is the original, so uniqueness is checked
        // against it rather than against a new copy.
        CoreEquipmentNode equipmentNode = (CoreEquipmentNode)originalNode;

        if (objectInstanceStartingNumberField.getError() != null) {
            replicationInteraction.reportError(objectInstanceStartingNumberField.getError().getMessage());
            return false;
        }

        int objectInstance = objectInstanceStartingNumberField.getWildcardReplacementValue(indexOfReplication);

        EditorFieldError error = ValidationService.validateObjectInstanceValue("object instance", objectInstance);
        // Uniqueness is only checked when the range check passes, so at most one error is reported
        // for a replica.
        if (error == null) {
            error = ValidationService.validateObjectInstanceUniqueness(objectInstance, equipmentNode);
        }

        if (error != null) {
            replicationInteraction.reportError("These settings create a node with object instance '" + objectInstance + "'.\n" + error.getMessage());
            return false;
        }

        return true;
    }
}
