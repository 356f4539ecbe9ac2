package com.callazo.green.config.foundation.services;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJIO;
import com.callazo.green.config.foundation.properties.fields.network.NetworkNumberField;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.validate.ObjectInstanceRetriever;
import com.callazo.green.core.utility.validate.ObjectInstanceValidator;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * This class contains a list of useful methods for data entry validation.
 */
public class ValidationService {

    public static final int NETWORK_NUMBER_MINIMUM = 1;

    public static final int NETWORK_NUMBER_MAXIMUM = 65534;

    // === Object Instance Limits === //
    /**
     * Object instances range from 0 to 4194303.
     */
    public static final int OBJECT_INSTANCE_MINIMUM_VALUE = 0, OBJECT_INSTANCE_MAXIMUM_VALUE = 4194303;
    // === Device Instance Limits === //
    /**
     * Device instance maximum matches object instance maximum.
     */
    private static final int DEVICE_INSTANCE_MAXIMUM_VALUE = OBJECT_INSTANCE_MAXIMUM_VALUE;

    // === IP Limits === //
    public static final int OCTET_MINIMUM = 0, OCTET_MAXIMUM = 255;

    /**
     * Maximum IPv6 subnet prefix length.
     */
    private static final int SUBNET_PREFIX_LENGTH_MAX_VALUE = 128;

    // === Object Instance Methods === //

    // === Object Instance Field (I.e. the number from the user, not the device's ID) === //

    public static EditorFieldError validateIsOnlyDigits(String number) {
        // The same digit-only test is used throughout the class; an empty string is not rejected
        // by this check alone.
        if (!CJIO.doOnlyLegalCharactersExistInString(number, "", false, true, false))
            return new BasicEditorFieldError("Only digits are allowed.");

        return null;
    }

    /** Validates content only (not uniqueness), and does not trim, so leading or trailing spaces are rejected. */
    public static EditorFieldError validateObjectInstanceValue(String fieldName, String instanceNumber) {
        // Throws NullPointerException on null input; callers must pass a non-null string.
        if (instanceNumber.length() == 0) //no trimming
            return new BasicEditorFieldError(MessageFormat.format("The {0} is a required field.", fieldName));

        // Digits only, so a leading '-' or '+' is rejected here. The lower-bound check in the int
        // overload therefore only matters for callers passing an int directly.
        if (!CJIO.doOnlyLegalCharactersExistInString(instanceNumber, "", false, true, false))
            return new BasicEditorFieldError(MessageFormat.format("You have entered invalid character(s) in the {0} field. Only digits are allowed.", fieldName));

        // Digits-only text can still overflow an int, e.g. "99999999999", so parseInt is the final
        // gate before the range check.
        int instanceAsNumber; //prevent strings that are too large to fit into integer
        try {
            instanceAsNumber = Integer.parseInt(instanceNumber);
        } catch (NumberFormatException exception) {
            return new BasicEditorFieldError(MessageFormat.format("The {0} is not a valid number (it may be too large if it''s all digits).", fieldName));
        }

        return validateObjectInstanceValue(fieldName, instanceAsNumber);
    }

    public static EditorFieldError validateObjectInstanceValue(String fieldName, int instanceNumber) {
        // Both bounds are inclusive, so 0 and 4194303 are accepted and 4194304 is rejected.
        if (instanceNumber > OBJECT_INSTANCE_MAXIMUM_VALUE)
            return new BasicEditorFieldError(MessageFormat.format("The {0} cannot be greater than {1}.",
                    fieldName, String.valueOf(ValidationService.OBJECT_INSTANCE_MAXIMUM_VALUE)),
                    ErrorLevel.Fatal);
        if (instanceNumber < OBJECT_INSTANCE_MINIMUM_VALUE)
            return new BasicEditorFieldError(MessageFormat.format("The {0} cannot be less than {1}.",
                    fieldName, String.valueOf(ValidationService.OBJECT_INSTANCE_MINIMUM_VALUE)),
                    ErrorLevel.Fatal);

        return null;
    }

    /**
     * Checks that the given object instance is unique within the node's device.
     * @param instanceNumber The instance to check for uniqueness.
     * @param node The node being configured.
     * @return null if unique, error if not.
     */
    public static EditorFieldError validateObjectInstanceUniqueness(int instanceNumber, CoreEquipmentNode node) {
        // Uniqueness is checked against the node's device through the shared validator built in
        // the static block.
        if (!objectInstanceValidator.isObjectInstanceUnique(instanceNumber, node))
            return new BasicEditorFieldError("The object instance must be unique within its device. This object instance is already in use.",
                    ErrorLevel.Fatal);

        return null;
    }

    // === Network Number Methods === //

    public static class ErrorInfo {
        private EditorFieldError error;
        private boolean isNotUnique;

        private ErrorInfo(EditorFieldError error, boolean notUnique) {
            this.error = error;
            this.isNotUnique = notUnique;
        }

        public EditorFieldError getError() {
            return this.error;
        }
        public boolean isNotUnique() {
            return isNotUnique;
        }

    }

    /**
     * Content is checked first so the uniqueness lookup only ever sees a parsed, in-range number.
     * Returns null when the number is valid. When validateUniqueness is false, the uniqueness
     * result from CoreNetworkUtility decides what is reported.
     */
    public static ErrorInfo validateNetworkNumber(String fieldName, String networkNumber, CoreDataSession session, CoreNode modifiedNode, int portId, boolean validateUniqueness) {

        EditorFieldError error = ValidationService.validateNetworkNumberContentOnly(fieldName, networkNumber);

        if (error != null) {
            // Content errors are never uniqueness errors, so the flag is false here.
            return new ErrorInfo(error, false);
        }

        // Cannot throw: validateNetworkNumberContentOnly already proved the text is non-empty, all
        // digits, parseable and within 1..65534.
        int networkInt = Integer.parseInt(networkNumber);

        // A result of -1 is a duplicate that must be rejected, and -2 is a duplicate reported only
        // as a warning. Any other result is treated as acceptable and yields null.
        int result = CoreNetworkUtility.validateNetworkNumber(session, (short) 202, networkInt, modifiedNode, portId, validateUniqueness);
        if(result == -1) {
            return notUniqueNetworkNumberErrorInfo(fieldName, true);
        } else if(result == -2) {
            //duplicate number that may be allowable, reported as a warning
            return notUniqueNetworkNumberErrorInfo(fieldName, false);
        }

        return null;
    }

    private static ErrorInfo notUniqueNetworkNumberErrorInfo(String fieldName, boolean fatalError) {
        final String ERROR_MSG = "The " + fieldName +
                " is not unique. Only peer networks that share media types and network ports (if applicable) can share network numbers.";
        final String WARN_MSG = "The " + fieldName +
                " is not unique. Under certain circumstances this is allowable. " +
                "This is a warning.";

        if (fatalError) {
            EditorFieldError error = new BasicEditorFieldError(ERROR_MSG, ErrorLevel.Fatal, NetworkNumberField.ErrorCodes.NetworkNumberMustBeUnique);
            return new ErrorInfo(error, true);
        } else {
            EditorFieldError error = new BasicEditorFieldError(WARN_MSG, ErrorLevel.Warning);
            // Both branches set isNotUnique to true, so callers can tell a uniqueness problem from
            // a content problem even when it is only a warning.
            return new ErrorInfo(error, true);
        }
    }

    /**
     * Unlike the object instance check, every error here is Fatal. An empty string is rejected,
     * but null throws.
     */
    public static EditorFieldError validateNetworkNumberContentOnly(String fieldName, String networkNumber) {
        //no trimming here

        if (networkNumber.length() == 0)
            return new BasicEditorFieldError(MessageFormat.format("The {0} is a required field.", fieldName), ErrorLevel.Fatal);

        if (!CJIO.doOnlyLegalCharactersExistInString(networkNumber, "", false, true, false))
            return new BasicEditorFieldError(MessageFormat.format("You have entered invalid character(s) in the {0} field. " +
                    "Only digits are allowed.", fieldName), ErrorLevel.Fatal);

        int networkInt; //prevent strings that are too large to fit into integer
        try {
            networkInt = Integer.parseInt(networkNumber);
        } catch (NumberFormatException exception) {
            // Overflowing all-digit text is reported with the same range message as an
            // out-of-range value, because any such number is above 65534.
            return new BasicEditorFieldError(MessageFormat.format("The {0} must be between and including " +
                    "{1} and {2}.", fieldName, String.valueOf(NETWORK_NUMBER_MINIMUM), String.valueOf(NETWORK_NUMBER_MAXIMUM)), ErrorLevel.Fatal);
        }

        return validateNetworkNumberContentOnly(fieldName, networkInt);
    }

    public static EditorFieldError validateNetworkNumberContentOnly(String fieldName, int networkNumber) {
        // Both ends are inclusive, so 0 and 65535 are rejected and 1 and 65534 are accepted.
        if (networkNumber < NETWORK_NUMBER_MINIMUM || networkNumber > NETWORK_NUMBER_MAXIMUM)
            return new BasicEditorFieldError(MessageFormat.format("The {0} must be between and including " +
                    "{1} and {2}.", fieldName, String.valueOf(NETWORK_NUMBER_MINIMUM), String.valueOf(NETWORK_NUMBER_MAXIMUM)), ErrorLevel.Fatal);

        return null;
    }

    // === Server ID text field === //

    public static EditorFieldError validateServerId(String fieldName, String serverId) {

        if (serverId.length() == 0)
            return new BasicEditorFieldError(MessageFormat.format("The {0} is a required field.", fieldName));

        if (!CJIO.doOnlyLegalCharactersExistInString(serverId, "", false, true, false))
            return new BasicEditorFieldError(MessageFormat.format("You have entered invalid character(s) in the {0} field. Only digits are allowed.", fieldName));

        int serverIdInt; //prevent strings that are too large to fit into integer
        try {
            serverIdInt = Integer.parseInt(serverId);
        } catch (NumberFormatException exception) {
            return new BasicEditorFieldError(MessageFormat.format("The {0} is not a valid number (it may be too large if it''s all digits).", fieldName));
        }

        // Same range as object instances, 0..4194303, but the errors here use the default level
        // rather than Fatal.
        if (serverIdInt > OBJECT_INSTANCE_MAXIMUM_VALUE)
            return new BasicEditorFieldError(MessageFormat.format("The {0} cannot be greater than {1}.", fieldName, String.valueOf(ValidationService.OBJECT_INSTANCE_MAXIMUM_VALUE)));

        if (serverIdInt < OBJECT_INSTANCE_MINIMUM_VALUE)
            return new BasicEditorFieldError(MessageFormat.format("The {0} cannot be negative.", fieldName));

        return null;
    }

    // === Address Methods === //

    /**
     * @param address the String text entered by the user.
     * @param fieldName an isolated name of the field. E.g. "Primary IP Address" instead of "The Primary IP Address is required."
     * @param allowsPort should be {@code true} if the field text input allows ports. E.g. Use
     * {@link #isValidIPAddressCharacterNoPortsAllowed(char)} for a text box without a port and
     * {@link #isValidIPAddressCharacterPortsAllowed(char)} for a text box with port.
     * @return an {@link EditorFieldError} if the address is missing or invalid.
     */
    public static EditorFieldError validateIPAddress(String address, String fieldName, boolean allowsPort) {
        if (address == null)
            return new BasicEditorFieldError(fieldName + " is a required field.", ErrorLevel.Fatal);

        // Trimming happens only after the null check. Surrounding spaces are accepted here, unlike
        // the digit-only validators above.
        address = address.trim();

        if (address.isEmpty())
            return new BasicEditorFieldError(fieldName + " is a required field.", ErrorLevel.Fatal);

        try {
            // The format rules live in CJCommUtility; its exception message is shown to the user
            // unchanged.
            CJCommUtility.validateIpAddress(address, allowsPort);
        } catch (CJDataValueFormatException e) {
            return new BasicEditorFieldError(e.getMessage(), ErrorLevel.Fatal);
        }

        return null;
    }

    /**
     * "IPv6Address" validation method.
     * @param address the String text directly inputted by the user.
     * @param fieldName an isolated name of the field. E.g. "Primary IP Address" instead of "The primary IP address is required."
     * @param allowsPort like {@link #validateIPAddress(String, String, boolean)}, use this for when the user sees the port.
     * @return an {@link EditorFieldError} if the address contains invalid input.
     */
    public static EditorFieldError validateIPv6Address(String address, String fieldName, boolean allowsPort) {
        if (address == null)
            return new BasicEditorFieldError(fieldName + " is a required field.", ErrorLevel.Fatal);

        address = address.trim();

        if (address.isEmpty())
            return new BasicEditorFieldError(fieldName + " is a required field.", ErrorLevel.Fatal);

        try {
            CJCommUtility.validateIPv6Address(address, allowsPort);
        } catch (CJDataValueFormatException e) {
            return new BasicEditorFieldError(e.getMessage(), ErrorLevel.Fatal);
        }

        return null;
    }

    /**
     * "IPv4Address" validation method.
     * @param address the String text directly inputted by the user.
     * @param fieldName an isolated name of the field. E.g. "Primary IP Address" instead of "The primary IP address is required."
     * @param allowsPort like {@link #validateIPAddress(String, String, boolean)}, use this for when the user sees the port.
     * @return an {@link EditorFieldError} if the address contains invalid input.
     */
    public static EditorFieldError validateIPv4Address(String address, String fieldName, boolean allowsPort) {
        if (address == null)
            return new BasicEditorFieldError(fieldName + " is a required field.", ErrorLevel.Fatal);

        address = address.trim();

        if (address.isEmpty())
            return new BasicEditorFieldError(fieldName + " is a required field.", ErrorLevel.Fatal);

        try {
            CJCommUtility.validateIPv4Address(address, allowsPort);
        } catch (CJDataValueFormatException e) {
            return new BasicEditorFieldError(e.getMessage(), ErrorLevel.Fatal);
        }

        return null;
    }

    /**
     * The unique MAC address validation method.
     * @param address the MAC address to validate - should be a unique address among all the MAC addresses of the
     * specified {@code node}'s <b>sibling</b> nodes.
     * @param node the node that is being configured.
     * @return {@link EditorFieldError} if the address is not unique.
     */
    public static EditorFieldError validateAddressUniqueness(String address, CoreNode node) {
        return validateNAT_Or_MAC_AddressUniqueness(true, address, node);
    }

    /**
     * Validates the NAT address's uniqueness among the node's siblings on its network.
     * @param address the NAT address in text format.
     * @param node the node that is being configured.
     * @return {@link EditorFieldError} if the address is not unique.
     */
    public static EditorFieldError validateNAT_AddressUniqueness(String address, CoreNode node) {
        return validateNAT_Or_MAC_AddressUniqueness(false, address, node);
    }

    /**
     * See description for {@link #validateAddressUniqueness}; the boolean {@code isMac} controls whether the MAC or
     * the NAT uniqueness check is called on the node's network node.
     */
    private static EditorFieldError validateNAT_Or_MAC_AddressUniqueness(boolean isMac, String address, CoreNode node) {
        CoreNetwork networkNode;
        try {
            // The result is cast to CoreNetwork, so a network of another type throws
            // ClassCastException and falls into the catch below.
            networkNode = (CoreNetwork) node.findMyNetwork();
        } catch (Exception e) {
            return new BasicEditorFieldError("Unable to validate address uniqueness.");
        }

        // A null from findMyNetwork is not caught by the try above and would throw here. Only
        // exceptions raised by the lookup itself are turned into an error.
        if (isMac ? !networkNode.isUniqueMacAddress(address, node) : !networkNode.isUniqueNatAddress(address, node))
            return new BasicEditorFieldError("The address must be unique among its siblings on a network.");

        return null;
    }

    // === Helper Methods === //

    public static EditorFieldError validateInteger(String value, int minValue, int maxValue, String message, boolean allowHex) {
        // allowHex uses Integer.decode, which also accepts "0x", "#" and leading-zero octal forms.
        // For example, "010" decodes to 8 while parseInt gives 10. Null input throws
        // NullPointerException.
        value = value.trim();

        int number; //prevent strings that are too large to fit into integer
        try {
            if (allowHex)
                number = Integer.decode(value);
            else
                number = Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return new BasicEditorFieldError(message, ErrorLevel.Fatal);
        }

        // Both limits are inclusive. Every failure, parse or range, reports the same
        // caller-supplied message.
        if (!(number >= minValue && number <= maxValue))
            return new BasicEditorFieldError(message, ErrorLevel.Fatal);

        return null;
    }

    /** Helper function for event handlers. Says if {'IP address character when ports are not allowed (I.E. __._._._)'}. */
    public static boolean isValidIPAddressCharacterNoPortsAllowed(char character) {
        return character == '.' || Character.isDigit(character);
    }

    /** Helper function for event handlers. Says if {'IP address character when ports are allowed (I.E. __._._._:_...)'}. */
    public static boolean isValidIPAddressCharacterPortsAllowed(char character) {
        return character == ':' || character == '.' || Character.isDigit(character);
    }

    /** Warning: makes no distinction about different cases of the hexadecimal values of the characters. */
    public static boolean isValidIPv6AddressCharacterNoPortsAllowed(char character) {
        // The pattern is compiled on each call; it matches exactly one hex digit or colon.
        return Pattern.compile("[A-Fa-f0-9:]").matcher(Character.toString(character)).matches();
    }

    /** Warning: makes no distinction about different cases of the hexadecimal values of the characters. */
    public static boolean isValidIPv6AddressCharacterPortsAllowed(char character) {
        // Also allows '[' and ']' so a bracketed address can be followed by a port.
        return Pattern.compile("[A-Fa-f0-9:\\[\\]]").matcher(Character.toString(character)).matches();
    }


    /**
     * Wrapper for {@link #validateIPAddressFromModuleDialSetting(String, int, int)}. The min and max values
     * represent the octet limits.
     */
    public static EditorFieldError validateIPAddressFromModuleDialSetting(String value) {
        return validateIPAddressFromModuleDialSetting(value, OCTET_MINIMUM, OCTET_MAXIMUM);
    }

    /**
     * Validates an address taken from a module's dial setting.
     * @param value the address value to check
     * @param min the minimum possible value, inclusive
     * @param max the maximum possible value, inclusive
     * @return An EditorFieldError if the input {@code value} is null, empty, or not within the bounds.
     */
    public static EditorFieldError validateIPAddressFromModuleDialSetting(String value, int min, int max) {
        // Blank or whitespace-only input is treated as missing. Non-blank input is passed to
        // CJCommUtility untrimmed.
        if (value == null || value.trim().equals(""))
            return new BasicEditorFieldError("Address is required. Must be between, and including, " + min + " and " + max + ".");

        try {
            // The range check belongs to CJCommUtility; min and max appear in the message only as
            // bounds, inclusive at both ends.
            CJCommUtility.validateNonIpAddress(value, min, max);
        } catch (CJDataValueFormatException e) {
            return new BasicEditorFieldError("Invalid address. Must be between, and including, " + min + " to " + max + ".");
        }

        return null;
    }

    /**
     * @param address the address that the user has inputted.
     * @param deviceNode the device to be modified.
     * @return an EditorFieldError. Null if valid.
     */
    public static EditorFieldError validateNonIPDeviceAddress(String address, CoreNode deviceNode) {
        CoreNetwork networkNode;
        try {
            // Same lookup and cast as validateNAT_Or_MAC_AddressUniqueness; any failure becomes an
            // error instead of propagating.
            networkNode = (CoreNetwork) deviceNode.findMyNetwork();
        } catch (Exception e) {
            return new BasicEditorFieldError("Failed to determine device's network. Cannot validate.");
        }

        // Non-IP device addresses are checked with the MAC uniqueness rule among siblings on the
        // same network.
        if (!networkNode.isUniqueMacAddress(address, deviceNode))
            return new BasicEditorFieldError(address + " is not a unique address. Addresses must be unique among the node's siblings on a network.");

        return null;
    }

    // === BACnet Device Methods === //

    /**
     * It just validates the presence of the device instance, and if the device instance is within the range of
     * acceptable values. It does not validate the uniqueness of the device instance.
     */
    public static EditorFieldError validateDeviceInstanceContent(String deviceInstanceText) {
        // Trimmed before every check, so " 12 " is accepted as 12. validateDeviceInstanceFully
        // must trim the same way before parsing.
        deviceInstanceText = deviceInstanceText.trim();

        if (deviceInstanceText.length() == 0)
            return new BasicEditorFieldError("The device instance is a required field.");

        if (!CJIO.doOnlyLegalCharactersExistInString(deviceInstanceText, "", false, true, false))
            return new BasicEditorFieldError("You have entered invalid character(s) in the device instance " +
                    "field. Only digits are allowed.");

        int deviceInstance; //prevent strings that are too large to fit into integer
        try {
            deviceInstance = Integer.parseInt(deviceInstanceText);
        } catch (NumberFormatException exception) {
            return new BasicEditorFieldError("The device instance is not a valid number (it may be too large if it's all digits).");
        }

        // Upper bound 4194303 is shared with object instances, so 4194303 is accepted.
        if (deviceInstance > ValidationService.DEVICE_INSTANCE_MAXIMUM_VALUE)
            return new BasicEditorFieldError("The device instance cannot be greater than " + ValidationService.DEVICE_INSTANCE_MAXIMUM_VALUE + ".");

        if (deviceInstance < 0)
            return new BasicEditorFieldError("The device instance cannot be negative.");

        return null;
    }

    /** Currently accepts any value. */
    public static EditorFieldError validateIpAddressOrHostName(String value) {
        return null;
    }

    /**
     * Validates an IPv6 subnet prefix length (the part to the right of the slash), from 0 to 128.
     */
    public static EditorFieldError validateSubnetPrefixLength(String prefixLengthText) {

        // === this is basically the same thing as validateDeviceInstanceContent(String) basically == //

        prefixLengthText = prefixLengthText.trim();

        if (prefixLengthText.length() == 0)
            return new BasicEditorFieldError("The prefix length is a required field.");

        // Digits only, so values such as "/64" or "-1" are rejected before parsing. This makes the
        // negative check below reachable only in theory.
        if (!CJIO.doOnlyLegalCharactersExistInString(prefixLengthText, "", false, true, false))
            return new BasicEditorFieldError("You have entered invalid character(s) in the subnet prefix length. " +
                    "Only digits are allowed.");

        int prefixLength; //prevent strings that are too large to fit into integer
        try {
            prefixLength = Integer.parseInt(prefixLengthText);
        } catch (NumberFormatException exception) {
            return new BasicEditorFieldError("The subnet prefix length is not a valid number" +
                    " (it may be too large if it's all digits).");
        }

        // Inclusive range 0..128; for example, 128 passes and 129 fails.
        if (prefixLength > ValidationService.SUBNET_PREFIX_LENGTH_MAX_VALUE)
            return new BasicEditorFieldError("The subnet prefix length cannot be greater than "
                    + ValidationService.SUBNET_PREFIX_LENGTH_MAX_VALUE + ".");

        if (prefixLength < 0)
            return new BasicEditorFieldError("The subnet prefix length cannot be negative.");

        return null;
    }

    /**
     * Validates the uniqueness of the instance.
     * @return null if the instance is acceptable.
     */
    public static EditorFieldError validateDeviceInstanceUniqueness(int deviceInstance, CoreDataSession session) {
        // The lookup runs against the given session; a number is rejected when it is used or
        // reserved.
        if (!CoreBACnetHWDevice.isUniqueDeviceNumber(session, deviceInstance))
            return new BasicEditorFieldError("The device instance must be unique. This device instance is already" +
                    " in use or reserved.");

        return null;
    }

    /**
     * Validates the content of device instance, and if the deviceInstanceText is valid (returned null), then validates
     * the uniqueness of the instance.
     * @param deviceInstanceText the text field's text.
     * @return an EditorFieldError if the value is invalid in some way (null is valid).
     */
    public static EditorFieldError validateDeviceInstanceFully(String deviceInstanceText, CoreDataSession session) {
        EditorFieldError error = validateDeviceInstanceContent(deviceInstanceText); // check range

        if (error == null) {
            // Safe to parse here because validateDeviceInstanceContent returned null, which means
            // the trimmed text is non-empty, all digits and fits in an int. The trim must match
            // the one done inside the content check, or text with surrounding spaces would throw
            // NumberFormatException here.
            int deviceInstance = Integer.parseInt(deviceInstanceText.trim());
            error = validateDeviceInstanceUniqueness(deviceInstance, session);
        }

        return error;
    }

    // === Private Data === //

    private static ObjectInstanceValidator objectInstanceValidator;
    static {
        // Built once per class load and shared by all calls to validateObjectInstanceUniqueness.
        objectInstanceValidator = new ObjectInstanceValidator(new ObjectInstanceRetriever());
    }

}
