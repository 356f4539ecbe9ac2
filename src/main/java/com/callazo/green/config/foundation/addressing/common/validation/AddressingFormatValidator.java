/*
 * Checks the syntax of imported device addresses and records each failed check as an Address error
 * on the device. validate handles entries tied to a network: it skips entries already in error,
 * requires updates to point at an existing node in category 4096, and then picks the check by the
 * network's media type. validateNewDeviceAddress picks the check by the address's own type
 * instead. Every check reports failure by throwing the private ValidationException, which only the
 * two public methods catch. validateAndCheckResults converts ValidationService's EditorFieldError
 * results into that exception.
 */
package com.callazo.green.config.foundation.addressing.common.validation;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.config.foundation.addressing.common.importing.ErrorType;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.nodes.AddedDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.address.Address;
import com.callazo.green.config.foundation.addressing.common.nodes.address.AddressType;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.util.function.Supplier;
import java.util.regex.Pattern;

public class AddressingFormatValidator<T extends SimpleDeviceAddressingNode> {
    private static final String USE_DIAL_ADDRESS_PREFIX = "192.168.168";

    /**
     * Unlike validate, this neither skips entries already in error nor looks at the network's
     * media type; a SimpleNumber must be an integer in 0 to 255.
     */
    public void validateNewDeviceAddress(ImportedDeviceInfo<AddedDeviceAddressingNode> device) {
        Address address = device.getAddressingNode().getAddress();
        try {
            switch (address.getType()) {
                case Ipv4 -> validateBacnetIpv4(address);
                case SimpleNumber -> {
                    //Single-number address
                    validateInteger(address.getValue(), "Address", 0, 255);
                }
                case Ethernet -> validateEthernet(address);

                case DeviceInstance -> validateDynamic(address);
                default -> throw new ValidationException("Unsupported address type: '" + address.getType() + "'");
            }
        } catch (ValidationException e) {
            device.addError(e.getMessage(), ErrorType.Address);
        }
    }

    public void validate(ImportedDeviceInfo<T> device) {
        if (!device.isValid()) {
            //Device already flagged as having an error
            return;
        }

        // The missing-node check runs before the category check because isInCategory needs the
        // node.
        if (!device.isNew()) {
            if (device.deviceNode == null) {
                device.addError("Device not found at '" + device.getAddressingNode().getFullPath() + "'.", ErrorType.BadPath);
                return;
            }
            //Device category
            if (!device.deviceNode.isInCategory(4096)) {
                device.addError("Path is not to a device.", ErrorType.BadPath);
                return;
            }
        }
        try {
            validateAddress(device.getNetworkNode(), device.getAddressingNode().getAddress());
        } catch (ValidationException e) {
            device.addError(e.getMessage(), ErrorType.Address);
        }
    }

    /**
     * A DeviceInstance address is handled before the media type chain and must be a dynamic
     * marker. For other address types the media type picks the check, and a media type not named
     * in the chain passes with no check.
     */
    private void validateAddress(CoreNode networkNode, Address address) throws ValidationException {
        MediaType mediaType = getMediaType(networkNode);
        if (address.getType() == AddressType.DeviceInstance) {
            if ((mediaType == MediaType.CMNET) || (mediaType == MediaType.CCN) || (mediaType == MediaType.UNKNOWN)) {
                throw new ValidationException("Unsupported network type: " + mediaType);
            }
            validateDynamic(address);
        } else if (mediaType == MediaType.BACNET_IP) {
            validateBacnetIpv4(address);
        } else if (mediaType == MediaType.BACNET_SC) {
            validateBacnetSc(address);
        } else if (mediaType == MediaType.BACNET_IPV6) {
            validateBacnetIpv6(address);
        } else if (mediaType == MediaType.MS_TP) {
            validateMstp(address);
        } else if (mediaType == MediaType.ARCNET) {
            validateArcnet(address);
        } else if (mediaType == MediaType.ETHERNET) {
            validateEthernet(address);
        } else if ((mediaType == MediaType.CMNET) || (mediaType == MediaType.CCN) || (mediaType == MediaType.UNKNOWN)) {
            throw new ValidationException("Unsupported network type: " + mediaType);
        }
    }

    private MediaType getMediaType(CoreNode networkNode) {
        String mediaType = networkNode.getAttribute(CoreNodeConstants.MEDIA_TYPE);
        return MediaType.fromString(mediaType);
    }

    /**
     * The type must be Ipv4. A null or dynamic-marker value needs only to be non-blank; any other
     * value must pass ValidationService's IPv4 check and the Use Dial prefix rule. The mask and
     * gateway are checked only when present, and their errors carry a field-name prefix.
     */
    private void validateBacnetIpv4(Address address) throws ValidationException {
        if (address.getType() != AddressType.Ipv4) {
            throw new ValidationException("Wrong address type. Expected IPv4");
        }

        // A null value always ends in "required field"; the trim check matters only for values the
        // marker test accepts.
        if ((address.getValue() == null) || DynamicBindingUtility.isDynamicAddressMarker(address.getValue())) {
            //No concrete address given; only a non-blank value is required
            String ipAddress = address.getValue();
            if (ipAddress == null) {
                throw new ValidationException("Address is a required field.");
            }
            ipAddress = ipAddress.trim();
            if (ipAddress.isEmpty()) {
                throw new ValidationException("Address is a required field.");
            }
        } else {
            validateAndCheckResults(() -> ValidationService.validateIPv4Address(address.getValue(), "Address", true));
            if ((address.useDial()) && (!address.getValue().startsWith(USE_DIAL_ADDRESS_PREFIX))) {
                throw new ValidationException("'Use Dial' for address is true so specified address must start with '192.168.168'. " +
                        "Address '" + address.getValue() + "' does not");
            }
        }

        if (address.getSubnetMask() != null) {
            validateAndCheckResults("Subnet Mask",
                                     () -> ValidationService.validateIPv4Address(address.getSubnetMask(), "Subnet Mask", false));
        }
        if (address.getDefaultGateway() != null) {
            validateAndCheckResults("Default Gateway",
                                     () -> ValidationService.validateIPv4Address(address.getDefaultGateway(), "Default Gateway", true));
        }
    }

    /**
     * Every address on a BACnet/IPv6 network is rejected.
     */
    private void validateBacnetIpv6(Address address) throws ValidationException {
        throw new ValidationException("Unsupported network type: BACnet/IPv6");
    }

    private void validateBacnetSc(Address address) throws ValidationException {
        //Validated the same way as an Ethernet address
        validateEthernet(address);
    }

    private void validateEthernet(Address address) throws ValidationException {
        // The whole value must be six hex pairs joined by hyphens in either case, e.g.
        // 00-1A-2b-3C-4D-5E passes, while the colon form 00:1A:2B:3C:4D:5E fails.
        if ((address.getValue() == null) || !Pattern.matches("(\\p{XDigit}{2}-){5}\\p{XDigit}{2}", address.getValue())) {
            throw new ValidationException("A valid address requires six 2-digit hex elements (XX-XX-XX-XX-XX-XX).");
        }
    }

    private void validateDynamic(Address address) throws ValidationException {
        if (!DynamicBindingUtility.isDynamicAddressMarker(address.getValue())) {
            throw new ValidationException("Expected a dynamic address");
        }
    }
    /**
     * Range 1 to 255, so "0" is rejected here although MS/TP accepts it.
     */
    private void validateArcnet(Address address) throws ValidationException {
        validateInteger(address.getValue(), "ARCNET", 1, 255);
    }

    private void validateMstp(Address address) throws ValidationException {
        validateInteger(address.getValue(), "MS/TP", 0, 254);
    }

    /**
     * The message is built up front with the field name and bounds, e.g. "Invalid value for MS/TP.
     * Must be an integer between 0 and 254".
     */
    private void validateInteger(String value, String fieldName, int min, int max) throws ValidationException {
        String errorMessage = "Invalid value for " + fieldName + ". Must be an integer between " + min + " and " + max;
        validateAndCheckResults(() -> ValidationService.validateInteger(value, min, max, errorMessage, false));
    }

    /**
     * A null result means the value passed; any error becomes a ValidationException with the
     * service's message.
     */
    private void validateAndCheckResults(Supplier<EditorFieldError> validator) throws ValidationException {
        EditorFieldError error = validator.get();
        if (error != null) {
            throw new ValidationException(error.getMessage());
        }
    }

    /**
     * Same as above but prefixes the field name, e.g. "Subnet Mask: " followed by the service's
     * message.
     */
    private void validateAndCheckResults(String fieldName, Supplier<EditorFieldError> validator) throws ValidationException {
        EditorFieldError error = validator.get();
        if (error != null) {
            throw new ValidationException(fieldName + ": " + error.getMessage());
        }
    }

    /**
     * Checked exception used only within this class; the public methods turn it into device
     * errors.
     */
    private static class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }
}
