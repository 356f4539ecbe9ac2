/*
 * Replicates a hardware device node and gives each copy a device instance number counted from a
 * starting value, on top of the name handling inherited from the plain node editor. The
 * constructor seeds the device instance field with the next device number from the session, then
 * builds a first and a last preview field from that field, the replicate-count field and the
 * increasing flag, and finally refreshes the editor's error status. During validation and during
 * creation, each replica's number is the starting value plus the replication index, checked
 * through the field's getReplicatedResult; creation also writes that number to the new node.
 */
package com.callazo.green.config.foundation.services.replication.editors;

import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.config.foundation.services.replication.fields.DeviceInstancePreviewField;
import com.callazo.green.config.foundation.services.replication.fields.ReplicationDeviceInstanceField;
import com.callazo.green.config.foundation.services.replication.fields.ValueAndError;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

public class DeviceUsingDynamicAddressReplicationPropertyEditor extends PlainNodeReplicationPropertyEditor {
    private ReplicationDeviceInstanceField deviceInstanceEditorField = new ReplicationDeviceInstanceField();

    private DeviceInstancePreviewField firstDeviceInstancePreviewField;
    private DeviceInstancePreviewField lastDeviceInstancePreviewField;

    public DeviceUsingDynamicAddressReplicationPropertyEditor(CoreNode originalCoreNode, ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        super(originalCoreNode, replicationInteraction);

        // A non-numeric stored instance number makes parseInt in getNextStartingDeviceInstance
        // throw; the stack trace is printed and construction goes on to build the preview fields.
        try {
            deviceInstanceEditorField.initialize(getNextStartingDeviceInstance(), this);
        } catch (NumberFormatException e) {
            //TODO: what happens when we can't get the device number
            e.printStackTrace();
        }

        // The preview fields are built only after the editor field has been initialized because
        // they take it as an input; the boolean is the only argument that differs between the
        // first and last preview.
        firstDeviceInstancePreviewField = new DeviceInstancePreviewField(true, deviceInstanceEditorField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
        firstDeviceInstancePreviewField.initialize(this);

        lastDeviceInstancePreviewField = new DeviceInstancePreviewField(false, deviceInstanceEditorField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
        lastDeviceInstancePreviewField.initialize(this);

        // Called after every field is initialized so that the editor's error state covers all of
        // them.
        errorStatusChanged();
    }

    // Gets the next available device instance number, starting from the original
    // node's instance number when it has one
    private String getNextStartingDeviceInstance() {
        String startingDeviceInstanceStr = originalCoreNode.getAttribute(CoreNode.INSTANCE_NUMBER);
        int nextStartingDeviceInstance;

        if (startingDeviceInstanceStr != null) {
            // The original node's instance number is passed as the point to search from; without
            // one, the no-argument lookup is used.
            nextStartingDeviceInstance = CoreHWDevice.getNextDeviceNumber(originalCoreNode.getSession(), Integer.parseInt(startingDeviceInstanceStr));
        } else {
            nextStartingDeviceInstance = CoreHWDevice.getNextDeviceNumber(originalCoreNode.getSession());
        }

        return String.valueOf(nextStartingDeviceInstance);
    }

    public ReplicationDeviceInstanceField getDeviceInstanceEditorField() {
        return deviceInstanceEditorField;
    }

    public DeviceInstancePreviewField getFirstDeviceInstancePreviewField() {
        return firstDeviceInstancePreviewField;
    }

    public DeviceInstancePreviewField getLastDeviceInstancePreviewField() {
        return lastDeviceInstancePreviewField;
    }

    @Override
    protected boolean setAdditionalReplicationValues(CoreNode newNode, int indexOfReplication, ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        // The replica's number is the start offset by the index: with a start of 5000 and index 2
        // the replica gets 5002.
        int deviceInstance = Integer.parseInt(deviceInstanceEditorField.getValue()) + indexOfReplication;
        String deviceInstanceStr = String.valueOf(deviceInstance);

        ValueAndError newDeviceInstance = deviceInstanceEditorField.getReplicatedResult(deviceInstance, originalCoreNode, false);

        // A false return from setDeviceNumber reports an error but does not return; only an error
        // from the field result on the next check makes this method return false.
        if (!((CoreHWDevice) newNode).setDeviceNumber(deviceInstance)) {
            replicationInteraction.reportError("Internal error setting Device Instance (" + deviceInstanceStr + ")");
        }

        if (newDeviceInstance.hasError()) {
            replicationInteraction.reportError(newDeviceInstance.getError().getMessage());
            return false;
        }

        return true;
    }

    @Override
    protected boolean validateAdditionalReplicationValuesUniqueness(CoreNode originalNode, int indexOfReplication, ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        // Uses the same start-plus-index calculation as setAdditionalReplicationValues, so
        // validation checks exactly the numbers that creation will assign.
        int deviceInstance = Integer.parseInt(deviceInstanceEditorField.getValue()) + indexOfReplication;

        ValueAndError newDeviceInstance = deviceInstanceEditorField.getReplicatedResult(deviceInstance, originalCoreNode, false);
        if (newDeviceInstance.hasError()) {
            // The message quotes the value the field computed, so the user sees which device
            // instance clashed.
            replicationInteraction.reportError("These settings create a node with device instance '" + newDeviceInstance.getValue() + "'.\n" + newDeviceInstance.getError().getMessage());
            return false;
        }

        return true;
    }
}
