/*
 * Builds and applies the replication settings for a hardware device where only the device instance
 * changes from copy to copy, with no address field. The constructor seeds the instance field with
 * the next device number and builds first and last preview fields tied to the base class's
 * replicate-count and direction fields. The set method writes start + index as the device number,
 * and the validate method checks that same number without writing it.
 */
package com.callazo.green.config.foundation.services.replication.editors;

import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.config.foundation.services.replication.fields.DeviceInstancePreviewField;
import com.callazo.green.config.foundation.services.replication.fields.ReplicationDeviceInstanceField;
import com.callazo.green.config.foundation.services.replication.fields.ValueAndError;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

public class DeviceOnVMacNetworkReplicationPropertyEditor extends PlainNodeReplicationPropertyEditor
{
	private ReplicationDeviceInstanceField deviceInstanceEditorField = new ReplicationDeviceInstanceField();
	private DeviceInstancePreviewField firstDeviceInstancePreviewField;
	private DeviceInstancePreviewField lastDeviceInstancePreviewField;

	public DeviceOnVMacNetworkReplicationPropertyEditor(CoreNode originalCoreNode, ReplicateNodeService.ReplicationInteraction replicationInteraction)
	{
		super(originalCoreNode, replicationInteraction);

		// A NumberFormatException from a non-numeric INSTANCE_NUMBER is printed and swallowed. The
		// instance field is then left uninitialized, yet the previews are still built on it.
		try
		{
			deviceInstanceEditorField.initialize(getNextStartingDeviceInstance(), this);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}

		firstDeviceInstancePreviewField = new DeviceInstancePreviewField(true, deviceInstanceEditorField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
		firstDeviceInstancePreviewField.initialize(this);

		lastDeviceInstancePreviewField = new DeviceInstancePreviewField(false, deviceInstanceEditorField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
		lastDeviceInstancePreviewField.initialize(this);

		errorStatusChanged();
	}

	/**
	 * Finds the next device number the same way as the other editors' helpers, starting from
	 * INSTANCE_NUMBER when it is present.
	 */
	private String getNextStartingDeviceInstance()
	{
		String startingDeviceInstanceStr = originalCoreNode.getAttribute(CoreNode.INSTANCE_NUMBER);
		int nextStartingDeviceInstance;
		if (startingDeviceInstanceStr != null)
		{
			nextStartingDeviceInstance = CoreHWDevice.getNextDeviceNumber(originalCoreNode.getSession(), Integer.parseInt(startingDeviceInstanceStr));
		}
		else
		{
			nextStartingDeviceInstance = CoreHWDevice.getNextDeviceNumber(originalCoreNode.getSession());
		}
		return String.valueOf(nextStartingDeviceInstance);
	}

	public ReplicationDeviceInstanceField getDeviceInstanceEditorField()
	{
		return deviceInstanceEditorField;
	}

	public DeviceInstancePreviewField getFirstDeviceInstancePreviewField()
	{
		return firstDeviceInstancePreviewField;
	}

	public DeviceInstancePreviewField getLastDeviceInstancePreviewField()
	{
		return lastDeviceInstancePreviewField;
	}

	/**
	 * Instance is start + index, for example 200 at index 4 gives 204. A failed setDeviceNumber
	 * reports an error but does not return false, so the result is true unless getReplicatedResult
	 * reports an error. A non-numeric field value makes parseInt throw.
	 */
	@Override
	protected boolean setAdditionalReplicationValues(CoreNode newNode, int indexOfReplication, ReplicateNodeService.ReplicationInteraction replicationInteraction)
	{
		int deviceInstance = Integer.parseInt(deviceInstanceEditorField.getValue()) + indexOfReplication;
		String deviceInstanceStr = String.valueOf(deviceInstance);
		ValueAndError newDeviceInstance = deviceInstanceEditorField.getReplicatedResult(deviceInstance, originalCoreNode, false);

		// Set the device number directly on the hardware device
		if (!((CoreHWDevice) newNode).setDeviceNumber(deviceInstance))
		{
			replicationInteraction.reportError("Internal error setting Device Instance (" + deviceInstanceStr + ")");
		}
		if (newDeviceInstance.hasError())
		{
			replicationInteraction.reportError(newDeviceInstance.getError().getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Checks the instance against the originalCoreNode field; the originalNode parameter is not
	 * used.
	 */
	@Override
	protected boolean validateAdditionalReplicationValuesUniqueness(CoreNode originalNode, int indexOfReplication, ReplicateNodeService.ReplicationInteraction replicationInteraction)
	{
		int deviceInstance = Integer.parseInt(deviceInstanceEditorField.getValue()) + indexOfReplication;
		ValueAndError newDeviceInstance = deviceInstanceEditorField.getReplicatedResult(deviceInstance, originalCoreNode, false);
		if (newDeviceInstance.hasError())
		{
			replicationInteraction.reportError("These settings create a node with device instance '" + newDeviceInstance.getValue() + "'.\n" + newDeviceInstance.getError().getMessage());
			return false;
		}
		return true;
	}
}
