package com.callazo.green.config.foundation.properties.fields.advanced;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

/**
 * An IP address field
 */
public class IPAddressEditorField extends AbstractTextEditorField {
    private String addressFieldName;
    private boolean allowsPort;
    private boolean isIPv6;

    public IPAddressEditorField(boolean isEnabled, String addressFieldName, boolean allowsPort) {
        this(isEnabled, addressFieldName, allowsPort, false);
    }

    public IPAddressEditorField(boolean isEnabled, String addressFieldName, boolean allowsPort, boolean isIPv6) {
        super(isEnabled);
        this.addressFieldName = addressFieldName;
        this.allowsPort = allowsPort;
        this.isIPv6 = isIPv6;
    }

    public String getFieldName() {
        return "IP Address";
    }

    public boolean isIPv6() {
        return isIPv6;
    }

    /**
     * Validates the IP address (and possibly port) for the field.
     * @param value - the value to validate to see if it is an IP address
     * @return an error if the IP address is not a valid one
     * null if the IP address is valid
     */
    @Override
    public EditorFieldError validate(String value) {
        return validateIPAddress(value, addressFieldName, allowsPort, isIPv6);
    }

    public static EditorFieldError validateIPAddress(String value, String addressFieldName, boolean allowsPort, boolean isIPv6) {
        // Static so other code can run the same check without building a field; IPv6 and IPv4 are
        // checked by separate services.
        return isIPv6 ? ValidationService.validateIPv6Address(value, addressFieldName, allowsPort) : ValidationService.validateIPv4Address(value, addressFieldName, allowsPort);
    }

    @Override
    public boolean isValidCharacter(char character) {
        // The allowed character set depends on both flags, so the four combinations each map to
        // their own check.
        if (allowsPort) {
            return (isIPv6 ? ValidationService.isValidIPv6AddressCharacterPortsAllowed(character) : ValidationService.isValidIPAddressCharacterPortsAllowed(character));
        } else {
            return (isIPv6 ? ValidationService.isValidIPv6AddressCharacterNoPortsAllowed(character) : ValidationService.isValidIPAddressCharacterNoPortsAllowed(character));
        }
    }

    public String getAddressFieldName() {
        return addressFieldName;
    }

    /**
     * Extracts an octet from an IP Address
     *
     * @param address the address to obtain the octet from
     * @param octetNumber the number of the octet to obtain, 0 based
     * @return the octet or an empty string if the octet cannot be determined
     */
    public static String extractOctet(String address, int octetNumber) {
        // Null or empty input yields an empty string rather than an error, matching the documented
        // contract.
        if(address == null || address.equals("")) {
            return "";
        }

        // A dynamic address marker holds no octets, so nothing is extracted from it.
        if(DynamicBindingUtility.isDynamicAddressMarker(address)) {
            return "";
        }

        try {
            // The address is parsed as a BACnet/IP MAC; a parse failure raises CJException and
            // falls through to the empty result.
            byte[] octets = CJCommUtility.parseMacAddressString(address, MediaType.BACNET_IP, -1);

            // Masking with 0xFF turns the signed byte into 0..255, so a byte of -64 gives "192".
            // An octetNumber outside the parsed array throws, which is not caught here.
            int value = octets[octetNumber] & 0xFF;

            return Integer.toString(value);
        }
        catch (CJException e) { /* causes fall through to the return below */ }

        return "";
    }

    // assumes address format was already validated before the call
    public static String extractPort(String address) {
        // Everything after the first colon is returned, so a value with no colon gives an empty
        // port. The address must not be null.
        int portDelineatorIndex = address.indexOf(':');
        if (portDelineatorIndex != -1) {
            return address.substring(portDelineatorIndex + 1); // +1 so colon doesn't get included
        }
        return "";
    }
}
