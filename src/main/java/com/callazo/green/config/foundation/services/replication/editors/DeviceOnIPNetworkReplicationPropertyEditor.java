/*
 * Builds and applies the replication settings for a hardware device whose address is either an IP
 * address with an optional port or a dynamic-binding marker. The constructor reads the original
 * node's address, switching to the NAT address when the node's site puts devices behind NAT. It
 * seeds a device-instance field, an address template whose last octet is a wildcard, and a
 * starting octet one above the original's. For a static address it also builds first and last
 * preview fields tied to the base class's replicate-count and direction fields. For each copy,
 * validateAdditionalReplicationValuesUniqueness checks the computed instance and address, and
 * setAdditionalReplicationValues writes them onto the new node.
 */
package com.callazo.green.config.foundation.services.replication.editors;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIllegalDataException;
import com.callazo.green.config.foundation.properties.fields.advanced.IPAddressEditorField;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.config.foundation.services.replication.fields.DeviceInstancePreviewField;
import com.callazo.green.config.foundation.services.replication.fields.IPAddressFieldPreviewField;
import com.callazo.green.config.foundation.services.replication.fields.ReplicationDeviceIPAddressFullySpecifiedField;
import com.callazo.green.config.foundation.services.replication.fields.ReplicationDeviceInstanceField;
import com.callazo.green.config.foundation.services.replication.fields.StartingNumberField;
import com.callazo.green.config.foundation.services.replication.fields.ValueAndError;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;

import javax.swing.JOptionPane;

public class DeviceOnIPNetworkReplicationPropertyEditor extends PlainNodeReplicationPropertyEditor
{
	private ReplicationDeviceInstanceField deviceInstanceEditorField = new ReplicationDeviceInstanceField();
	/**
	 * Supplies the number that replaces the wildcard in the address template for each copy; the
	 * constructor sets its initial value to the original last octet plus one.
	 */
	private StartingNumberField ipAddressStartingNumberField = new StartingNumberField(0, 255);
	private ReplicationDeviceIPAddressFullySpecifiedField ipAddressFullySpecifiedField = new ReplicationDeviceIPAddressFullySpecifiedField();
	/**
	 * The four preview fields are created only in the static-address branch of the constructor, so
	 * for a dynamic marker they stay null and their getters return null.
	 */
	private DeviceInstancePreviewField firstDeviceInstancePreviewField;
	private DeviceInstancePreviewField lastDeviceInstancePreviewField;
	private IPAddressFieldPreviewField firstIpAddressFieldPreviewField;
	private IPAddressFieldPreviewField lastIpAddressFieldPreviewField;

	public DeviceOnIPNetworkReplicationPropertyEditor(CoreNode originalCoreNode, ReplicateNodeService.ReplicationInteraction replicationInteraction)
	{
		super(originalCoreNode, replicationInteraction);

		// This attribute's text is parsed below into octets and a port, so it holds the IP address
		// form.
		String macAddress = originalCoreNode.getAttribute(CoreNode.MAC_ADDRESS);

		//determine if this device is behind a NAT, and if so, use the NAT address instead of the Mac address
		boolean isNatEnabled = false;
		// If the site lookup throws CoreNotFoundException, the stack trace is printed,
		// isNatEnabled stays false, and the MAC_ADDRESS value is used.
		try
		{
			CoreSiteNode siteNode = (CoreSiteNode) originalCoreNode.findMySite();
			isNatEnabled = siteNode.areDevicesBehindNat();
			if(isNatEnabled)
			{
				macAddress = originalCoreNode.getAttribute(CoreNode.NAT_ADDRESS);
			}
		}
		catch (CoreNotFoundException e)
		{
			e.printStackTrace();
		}

		// A missing or blank address stops construction: the user sees an error dialog, then
		// CJIllegalDataException is thrown. The message names the NAT address or the IP address,
		// depending on which attribute was read.
		if (macAddress == null || macAddress.isBlank())
		{
			String errString = (isNatEnabled? "NAT Address" : "IP Address") + " cannot be empty.";
			JOptionPane.showMessageDialog(null, errString, "Replication Error", JOptionPane.ERROR_MESSAGE);
			throw new CJIllegalDataException(errString);
		}

		// A dynamic marker skips octet parsing: the template field is set to the text "dynamic"
		// and the starting number to "0", and no preview fields are built.
		if (DynamicBindingUtility.isDynamicAddressMarker(macAddress))
		{
			deviceInstanceEditorField.initialize(getNextStartingDeviceInstance(), this);
			ipAddressFullySpecifiedField.initialize("dynamic", this);
			ipAddressStartingNumberField.initialize("0", this);
		}
		else
		{
			String first = IPAddressEditorField.extractOctet(macAddress, 0);
			String second = IPAddressEditorField.extractOctet(macAddress, 1);
			String third = IPAddressEditorField.extractOctet(macAddress, 2);
			String fourth = IPAddressEditorField.extractOctet(macAddress, 3);

			// Integer.parseInt throws NumberFormatException on a non-numeric last octet, and that
			// exception leaves the constructor. Example: if the address splits into octets 10, 0,
			// 5 and 20 with port 8080, the template becomes 10.0.5.*:8080 and the start becomes
			// 21.
			int lastOctetValue = Integer.parseInt(fourth);
			lastOctetValue++;

			// This will leave a wildcard character in the last octet
			String ipAddressTemplate = first + "." + second + "." + third + ".*";

			// The port is appended only when extractPort returns a non-empty string.
			String port = IPAddressEditorField.extractPort(macAddress);
			if (!port.equals(""))
			{
				ipAddressTemplate += ":" + port;
			}

			deviceInstanceEditorField.initialize(getNextStartingDeviceInstance(), this);
			ipAddressFullySpecifiedField.initialize(ipAddressTemplate, this);
			ipAddressStartingNumberField.initialize(Integer.toString(lastOctetValue), this);

			// Each preview reads the edited field together with the replicate-count and increasing
			// fields; the first-copy previews are passed true and the last-copy previews false.
			firstDeviceInstancePreviewField =
					new DeviceInstancePreviewField(true, deviceInstanceEditorField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
			firstDeviceInstancePreviewField.initialize(this);

			lastDeviceInstancePreviewField =
					new DeviceInstancePreviewField(false, deviceInstanceEditorField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
			lastDeviceInstancePreviewField.initialize(this);

			firstIpAddressFieldPreviewField =
					new IPAddressFieldPreviewField(true, ipAddressFullySpecifiedField, ipAddressStartingNumberField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
			firstIpAddressFieldPreviewField.initialize(this);

			lastIpAddressFieldPreviewField =
					new IPAddressFieldPreviewField(false, ipAddressFullySpecifiedField, ipAddressStartingNumberField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
			lastIpAddressFieldPreviewField.initialize(this);
		}

		// Runs only after every field in either branch has been initialized.
		errorStatusChanged();
	}

	/**
	 * Asks CoreHWDevice for the next device number, passing the original's INSTANCE_NUMBER when it
	 * has one. A non-numeric instance string throws NumberFormatException. The other two editors
	 * contain an identical helper.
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

	public ReplicationDeviceIPAddressFullySpecifiedField getIpAddressFullySpecifiedField()
	{
		return ipAddressFullySpecifiedField;
	}

	public StartingNumberField getIpAddressStartingNumberField()
	{
		return ipAddressStartingNumberField;
	}

	public DeviceInstancePreviewField getFirstDeviceInstancePreviewField()
	{
		return firstDeviceInstancePreviewField;
	}

	public DeviceInstancePreviewField getLastDeviceInstancePreviewField()
	{
		return lastDeviceInstancePreviewField;
	}

	public IPAddressFieldPreviewField getFirstIpAddressFieldPreviewField()
	{
		return firstIpAddressFieldPreviewField;
	}

	public IPAddressFieldPreviewField getLastIpAddressFieldPreviewField()
	{
		return lastIpAddressFieldPreviewField;
	}

	/**
	 * Copy number i gets instance start + i, for example start 1001 at index 2 gives 1003. The
	 * number is written to the node before getReplicatedResult's error is checked, so the node
	 * already carries it when false is returned. A failed setDeviceNumber only reports an error
	 * and does not end the method.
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

		// For a dynamic template the method returns true once the instance is set, leaving the new
		// node's address attributes as they already were.
		if (isUsingDynamicIpAddress())
		{
			//Keep current value, since this is a dynamic binding device and the wildcard fields are not applicable.
			return true;
		}

		// The octet for this index comes from the starting-number field, and the full address is
		// built from the template and checked against newNode.
		int newOctet = ipAddressStartingNumberField.getWildcardReplacementValue(indexOfReplication);
		ValueAndError newAddress = ipAddressFullySpecifiedField.getReplicatedResult(newOctet, false, newNode);
		if (newAddress.hasError())
		{
			replicationInteraction.reportError(newAddress.getError().getMessage());
			return false;
		}
		// NAT is looked up on the new node's own site, so the address goes into NAT_ADDRESS or
		// MAC_ADDRESS, matching the attribute the constructor read.
		try
		{
			CoreSiteNode siteNode = (CoreSiteNode) newNode.findMySite();
			boolean isNatEnabled = siteNode.areDevicesBehindNat();
			//are we behind a NAT, if yes, then set the NAT address not the Mac Address
			if (isNatEnabled)
			{
				newNode.setAttribute(CoreNodeConstants.NAT_ADDRESS, newAddress.getValue());
			}
			else
			{
				newNode.setAttribute(CoreNodeConstants.MAC_ADDRESS, newAddress.getValue());
			}
			return true;
		}
		catch (CJDataValueException e)
		{
			e.printStackTrace();
			replicationInteraction.reportError("Internal error setting IP address (" + newAddress + ")");
			return false;
		}
		catch (CoreNotFoundException e)
		{
			e.printStackTrace();
			replicationInteraction.reportError("Internal error setting IP address (" + newAddress + ")");
			return false;
		}
	}

	/**
	 * Uses the same instance and octet formulas as setAdditionalReplicationValues but writes
	 * nothing. The address is checked against the originalNode parameter, while the instance is
	 * checked against the originalCoreNode field. There is no dynamic-address branch here, so a
	 * dynamic template still goes through getReplicatedResult.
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

		int newOctet = ipAddressStartingNumberField.getWildcardReplacementValue(indexOfReplication);
		ValueAndError newAddress = ipAddressFullySpecifiedField.getReplicatedResult(newOctet, false, originalNode);
		if (newAddress.hasError())
		{
			replicationInteraction.reportError("These settings create a node with address '" + newAddress.getValue() + "'.\n" + newAddress.getError().getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Reads the template field on every call, so editing that field changes the result.
	 */
	public boolean isUsingDynamicIpAddress()
	{
		return DynamicBindingUtility.isDynamicAddressMarker(ipAddressFullySpecifiedField.getValue());
	}
}
