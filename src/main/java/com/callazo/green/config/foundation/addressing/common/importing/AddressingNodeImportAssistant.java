/*
 * Validates imported device addressing rows and writes accepted addresses into a working data
 * session. validate runs the per-row format check, then the list-wide uniqueness and
 * duplicate-device checks, and last flags each row for import only if it holds no errors.
 * validateNewDevices covers rows for devices being added, checking the address format and that a
 * model and a driver are present. importAddress copies a row's address onto the matching node in a
 * DataSession, while didAddressChange and didDisplayNameChange compare a row with the existing
 * node so callers can tell which rows alter anything. Failures found here are recorded on the row
 * through addError rather than thrown.
 */
package com.callazo.green.config.foundation.addressing.common.importing;

import com.callazo.green.config.foundation.addressing.common.nodes.AddedDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.address.Address;
import com.callazo.green.config.foundation.addressing.common.validation.AddressUniquenessValidator;
import com.callazo.green.config.foundation.addressing.common.validation.AddressingFormatValidator;
import com.callazo.green.config.foundation.addressing.common.validation.DuplicateDeviceValidator;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressingNodeImportAssistant<T extends SimpleDeviceAddressingNode>
{
    private final static Logger LOGGER = LoggerFactory.getLogger(AddressingNodeImportAssistant.class);

    private final AddressingFormatValidator<T> formatValidator;
    private final AddressUniquenessValidator<T> uniquenessValidator;

    private final DuplicateDeviceValidator<T> duplicateDeviceValidator;

    public AddressingNodeImportAssistant(AddressingFormatValidator<T> formatValidator,
                                         AddressUniquenessValidator<T> uniquenessValidator,
                                         DuplicateDeviceValidator<T> duplicateDeviceValidator)
    {
        this.formatValidator = formatValidator;
        this.uniquenessValidator = uniquenessValidator;
        this.duplicateDeviceValidator = duplicateDeviceValidator;
    }

    /**
     * Checks rows for devices that do not exist yet; unlike validate it never calls
     * markValidDevicesForImport, so the imported flag is left as it was.
     */
    public void validateNewDevices(List<ImportedDeviceInfo<AddedDeviceAddressingNode>> devices)
    {
        for(ImportedDeviceInfo<AddedDeviceAddressingNode> device: devices)
        {
            formatValidator.validateNewDeviceAddress(device);
            validateModel(device);
        }
    }

    private void validateModel(ImportedDeviceInfo<AddedDeviceAddressingNode> device)
    {
        var addressingNode = device.getAddressingNode();
        String model = addressingNode.getModel();

        // A null, empty or whitespace-only model adds one Model error and returns, so the driver
        // check below is skipped.
        if(model == null || model.trim().equals(""))
        {
            device.addError("Missing model number", ErrorType.Model);
            return;
        }

        // The trimmed model is used only in the message below; it plays no part in finding the
        // driver.
        model = model.trim();
        // No driver lookup happens here; the driver must already be attached to the row with
        // setDriverInfo, as ImportedDeviceInfoFactory does for added devices.
        var optional = device.getDriverInfo();
        if(optional.isEmpty())
        {
            device.addError("Cannot locate driver for model '" + model + "'", ErrorType.Model);
        }
    }

    public void validate(List<ImportedDeviceInfo<T>> devices)
    {
        // Format checks run on each row first, then the two checks that look across the whole
        // list.
        devices.forEach(formatValidator::validate);

        uniquenessValidator.validate(devices);
        duplicateDeviceValidator.validate(devices);

        // Runs last so the imported flag reflects errors from all three validators.
        markValidDevicesForImport(devices);
    }

    /**
     * A row with errors of any type, not only address errors, is left unimported; the flag is
     * overwritten on each call, so a rerun after clearValidationErrors can set it back to true.
     */
    public void markValidDevicesForImport(List<ImportedDeviceInfo<T>> devices)
    {
        for(ImportedDeviceInfo<T> device : devices)
        {
            device.setImported(device.isValid());
        }
    }

    public boolean importAddress(ImportedDeviceInfo<T> importedDevice, DataSession dataSession)
    {
        // Only Address errors block this step; a row that has only a Model error still gets its
        // address written.
        if(!importedDevice.isValid(ErrorType.Address))
        {
            return false;
        }

        // The row's node comes from the root session, so the write goes to its counterpart in the
        // working session, which DataSession.commit later commits.
        Optional<CoreNode> optional = dataSession.getWorkingSessionNode(importedDevice.deviceNode);
        if (optional.isEmpty())
        {
            importedDevice.addError("Internal error during import. Failed to get corresponding node", ErrorType.Unknown);
            return false;
        }
        CoreNode deviceNode = optional.get();

        Address address = importedDevice.getAddressingNode().getAddress();
        try
        {
            // The dial flag and the MAC value are always written; the optional fields below are
            // written only when the imported address supplies them, so an absent value leaves the
            // node's existing attribute as it is.
            deviceNode.setBooleanAttribute(CoreNodeConstants.USE_DEFAULT_IP_ADDRESS, address.useDial());
            deviceNode.setAttribute(CoreNodeConstants.MAC_ADDRESS, address.getValue());

            if (address.getSubnetMask() != null)
            {
                deviceNode.setAttribute(CoreNodeConstants.SUBNET_MASK, address.getSubnetMask());
            }

            if (address.getDefaultGateway() != null)
            {
                deviceNode.setAttribute(CoreNodeConstants.DEFAULT_GATEWAY, address.getDefaultGateway());
            }

            // UNUSED_DEVICE_INSTANCE marks an address that carries no instance number, so nothing
            // is written for it.
            if (address.getDeviceInstance() != Address.UNUSED_DEVICE_INSTANCE)
            {
                deviceNode.setIntAttribute(CoreNodeConstants.INSTANCE_NUMBER, address.getDeviceInstance());
            }
        }
        catch (Exception e)
        {
            // Any exception from the setters becomes an Address error; attributes set before the
            // failure stay on the working node.
            LOGGER.error("Error setting address", e);
            importedDevice.addError("Unexpected error setting address.", ErrorType.Address);
            return false;
        }

        return true;
    }

    public boolean didDisplayNameChange(ImportedDeviceInfo<T> importedDevice)
    {
        CoreNode deviceNode = importedDevice.deviceNode;
        String newDisplayName = importedDevice.getAddressingNode().getDisplayName();

        // A missing node or a blank new name counts as unchanged. The comparison below is exact
        // and untrimmed, so 'Pump ' differs from 'Pump'.
        if(deviceNode == null || newDisplayName == null || newDisplayName.trim().equals(""))
        {
            return false;
        }

        String oldDisplayName = deviceNode.getDisplayName();
        return !newDisplayName.equals(oldDisplayName);
    }

    public boolean didAddressChange(ImportedDeviceInfo<T> importedDevice)
    {
        // New devices have no stored address to compare with, and rows with Address errors are
        // never written by importAddress, so both report no change.
        if(!importedDevice.isValid(ErrorType.Address) || importedDevice.isNew())
        {
            return false;
        }

        CoreNode deviceNode = importedDevice.deviceNode;
        Address address = importedDevice.getAddressingNode().getAddress();
        if (deviceNode == null || address == null)
        {
            return false;
        }

        if (deviceNode.getBooleanAttribute(CoreNodeConstants.USE_DEFAULT_IP_ADDRESS) != address.useDial())
            return true;

        if(!Objects.equals(deviceNode.getAttribute(CoreNodeConstants.MAC_ADDRESS), address.getValue()))
            return true;

        // Optional fields are compared only when the import supplies them, matching importAddress,
        // which writes them only in that case.
        if (address.getSubnetMask() != null)
        {
            String subnetMask = deviceNode.getAttribute(CoreNodeConstants.SUBNET_MASK);
            if (subnetMask == null)
            {
                subnetMask = "255.255.255.0";
            }

            if (!Objects.equals(subnetMask, address.getSubnetMask()))
            {
                return true;
            }
        }

        if (address.getDefaultGateway() != null)
        {
            String defaultGateway = deviceNode.getAttribute(CoreNodeConstants.DEFAULT_GATEWAY);
            if (defaultGateway == null)
            {
                defaultGateway = "0.0.0.0";
            }

            if (!Objects.equals(defaultGateway, address.getDefaultGateway()))
            {
                return true;
            }
        }

        if (address.getDeviceInstance() != Address.UNUSED_DEVICE_INSTANCE)
        {
            // The stored instance defaults to UNUSED_DEVICE_INSTANCE when absent, so any imported
            // instance differs from a node that has none; being the last check, its result is
            // returned directly.
            return address.getDeviceInstance() != deviceNode.getIntAttribute(CoreNode.INSTANCE_NUMBER, Address.UNUSED_DEVICE_INSTANCE);
        }

        return false;
    }
}
