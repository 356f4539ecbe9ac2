/*
 * Checks a typed MAC address. Separators and spaces are stripped, then the remaining digits must
 * be hexadecimal and even in number, and must make at most 18 octets. isValidCharacter limits
 * typing to hex digits and the three separators.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

/**
 * A network MAC address typed as hexadecimal octets, optionally separated by ':', '-' or '.'
 * (for example 0A:00:00:01:BA:C0 for a BACnet/IP address and port). It needs 1 to 18 whole octets.
 */
public class MACAddressEditorField extends AbstractTextEditorField
{
    private static final int MAXIMUM_OCTETS = 18;

    public MACAddressEditorField(boolean isEnabled)
    {
        super(isEnabled, true);
    }

    protected String getFieldName()
    {
        return "MAC Address";
    }

    public boolean isValidCharacter(char c)
    {
        return Character.digit(c, 16) >= 0 || c == ':' || c == '-' || c == '.';
    }

    public EditorFieldError validate(String value)
    {
        // A null value counts as empty. Example: "0A:00:00:01:BA:C0" becomes "0A000001BAC0", which
        // is 12 digits and so 6 octets.
        String digits = value == null ? "" : value.replaceAll("[:\\-. ]", "");
        if (digits.isEmpty())
            return new BasicEditorFieldError("The " + getFieldName() + " is a required field.");
        for (int i = 0; i < digits.length(); i++)
            if (Character.digit(digits.charAt(i), 16) < 0)
                return new BasicEditorFieldError("The " + getFieldName() + " may only hold hexadecimal digits.");
        // An odd count such as "0A0" is refused here, before the octet limit, because the division
        // below would round it down.
        if (digits.length() % 2 != 0)
            return new BasicEditorFieldError("The " + getFieldName() + " must be made of whole octets (two digits each).");
        // 36 digits (18 octets) pass, while 38 digits are refused.
        if (digits.length() / 2 > MAXIMUM_OCTETS)
            return new BasicEditorFieldError("The " + getFieldName() + " may have at most " + MAXIMUM_OCTETS + " octets.");
        return null;
    }
}
