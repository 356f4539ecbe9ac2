/*
 * Builds and applies the replication settings for a hardware device whose MAC_ADDRESS attribute
 * holds a plain integer. The constructor seeds the device-instance field with the next device
 * number and the address starting field with the original address plus one. It then builds first
 * and last previews for both, tied to the base class's replicate-count and direction fields. For
 * each copy, the validate method checks the instance, the starting field's error, and the
 * address's format and uniqueness; the set method writes the instance and address onto the new
 * node.
 */
package com.callazo.green.config.foundation.services.replication.editors;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.config.foundation.services.replication.fields.DeviceInstancePreviewField;
import com.callazo.green.config.foundation.services.replication.fields.NumberPreviewField;
import com.callazo.green.config.foundation.services.replication.fields.ReplicationDeviceInstanceField;
import com.callazo.green.config.foundation.services.replication.fields.StartingNumberField;
import com.callazo.green.config.foundation.services.replication.fields.ValueAndError;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class DeviceOnNonIPNetworkReplicationPropertyEditor extends PlainNodeReplicationPropertyEditor
{
	private ReplicationDeviceInstanceField deviceInstanceEditorField = new ReplicationDeviceInstanceField();
	/**
	 * Constructed with 1 and 255, the same pair passed to both address preview fields.
	 */
	private StartingNumberField addressStartingNumberField = new StartingNumberField(1, 255);
	private DeviceInstancePreviewField firstDeviceInstancePreviewField;
	private DeviceInstancePreviewField lastDeviceInstancePreviewField;
	private NumberPreviewField firstAddressPreviewField;
	private NumberPreviewField lastAddressPreviewField;

	public DeviceOnNonIPNetworkReplicationPropertyEditor(CoreNode originalCoreNode, ReplicateNodeService.ReplicationInteraction replicationInteraction)
	{
		super(originalCoreNode, replicationInteraction);

		// A NumberFormatException from either parse lands in this catch: the address start becomes
		// empty, and if the instance helper threw, the instance field is also left uninitialized.
		// Integer.parseInt(null) also throws it, so a missing address gives an empty start.
		// Example: address "12" gives start 13.
		try
		{
			deviceInstanceEditorField.initialize(getNextStartingDeviceInstance(), this);

			String address = originalCoreNode.getAttribute(CoreNodeConstants.MAC_ADDRESS);
			int addressNumber = Integer.parseInt(address);
			addressNumber++;
			addressStartingNumberField.initialize(Integer.toString(addressNumber), this);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			addressStartingNumberField.initialize("", this);
		}

		// Previews are built in every case, even when the address start was left empty.
		firstDeviceInstancePreviewField = new DeviceInstancePreviewField(true, deviceInstanceEditorField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
		firstDeviceInstancePreviewField.initialize(this);

		lastDeviceInstancePreviewField = new DeviceInstancePreviewField(false, deviceInstanceEditorField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
		lastDeviceInstancePreviewField.initialize(this);

		firstAddressPreviewField = new NumberPreviewField(1, 255, true, addressStartingNumberField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
		firstAddressPreviewField.initialize(this);

		lastAddressPreviewField = new NumberPreviewField(1, 255, false, addressStartingNumberField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
		lastAddressPreviewField.initialize(this);

		errorStatusChanged();
	}

	/**
	 * Finds the next device number the same way as the IP editor's helper, starting from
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

	public StartingNumberField getAddressStartingNumberField()
	{
		return addressStartingNumberField;
	}

	public DeviceInstancePreviewField getFirstDeviceInstancePreviewField()
	{
		return firstDeviceInstancePreviewField;
	}

	public DeviceInstancePreviewField getLastDeviceInstancePreviewField()
	{
		return lastDeviceInstancePreviewField;
	}

	public NumberPreviewField getFirstAddressPreviewField()
	{
		return firstAddressPreviewField;
	}

	public NumberPreviewField getLastAddressPreviewField()
	{
		return lastAddressPreviewField;
	}

	/**
	 * Copy number i gets instance start + i, for example 5001 at index 3 gives 5004. The number is
	 * set on the node before the validation error is checked, and a failed setDeviceNumber only
	 * reports an error. An error on the starting field stops the copy before any address is
	 * computed.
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
		if (addressStartingNumberField.getError() != null)
		{
			replicationInteraction.reportError(addressStartingNumberField.getError().getMessage());
			return false;
		}
		int addressAsNumber = addressStartingNumberField.getWildcardReplacementValue(indexOfReplication);
		String addressAsText = Integer.toString(addressAsNumber);

		// Only the address format is checked here, against newNode; uniqueness is checked in
		// validateAdditionalReplicationValuesUniqueness.
		EditorFieldError error = ValidationService.validateNonIPDeviceAddress(addressAsText, newNode);

		if(error != null)
		{
			replicationInteraction.reportError("These settings create a node with address '" + addressAsText + "'.\n" + error.getMessage());
			return false;
		}

		try
		{
			// The address is always written to MAC_ADDRESS; unlike the IP editor, there is no NAT
			// branch.
			newNode.setAttribute(CoreNodeConstants.MAC_ADDRESS, addressAsText);
			return true;
		}
		catch (CJDataValueException e)
		{
			e.printStackTrace();
			replicationInteraction.reportError("Internal error. Failed to set address to " + addressAsText);
			return false;
		}
	}

	/**
	 * Checks the instance first, then the starting field's error, then the address format, and
	 * only if the format passes, its uniqueness against originalNode. The first failure found is
	 * reported along with the address it concerns.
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
		if (addressStartingNumberField.getError() != null)
		{
			replicationInteraction.reportError(addressStartingNumberField.getError().getMessage());
			return false;
		}
		int addressAsNumber = addressStartingNumberField.getWildcardReplacementValue(indexOfReplication);
		String addressAsText = Integer.toString(addressAsNumber);

		EditorFieldError error = ValidationService.validateNonIPDeviceAddress(addressAsText, originalNode);
		if(error == null)
		{
			error = ValidationService.validateAddressUniqueness(addressAsText, originalNode);
		}

		if(error != null)
		{
			replicationInteraction.reportError("These settings create a node with address '" + addressAsText + "'.\n" + error.getMessage());
			return false;
		}
		return true;
	}
}
