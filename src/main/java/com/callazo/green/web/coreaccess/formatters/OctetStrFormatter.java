/*
 * Converts octet strings between a stored form of hex digit pairs and a display form that may
 * group the bytes with '-'. On input, separators are stripped. The result is then either checked
 * for length, even size and hex digits, or handed to an attached node's validator. On output, a
 * separator is inserted between byte pairs when useSeparateBytes is enabled.
 */
package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.web.coreaccess.ValueFormatter;

public class OctetStrFormatter implements ValueFormatter
{
    String displayIfNull = null;
    CoreOctetStringNode node = null;
    /**
     * Counts octets, not characters; 0 disables the length check.
     */
    int maxLength = 0;
    private static final String SEPARATOR = "-";

    private boolean useSeparateBytes = false;

    public String fromDisplayString(String display) throws CJDataValueException
    {
        if (display == null)
            return display;
        if (getDisplayIfValueNull() != null && display.equals(getDisplayIfValueNull()))
            return null;
        // Every '-' is removed wherever it appears, so "0A-1B" and "0A1-B" both become "0A1B".
        if (display.indexOf(SEPARATOR) > -1)
        {
            int length = display.length();
            StringBuffer stripped = new StringBuffer(length);
            for (int i=0; i<length; i++)
                if (!SEPARATOR.equals(Character.toString(display.charAt(i))))
                    stripped.append(display.charAt(i));
            display = stripped.toString();
        }
        if (node == null)
        {
            // Each octet takes two hex characters, so a limit of 4 octets allows up to 8
            // characters.
            if (maxLength > 0 && display.length() > getMaxLength()*2)
                throw new CJDataValueException("Octed string of length " + display.length() + " exceeds limit of " + getMaxLength() + " octets (2 digit hex pairs)");
            if (display.length()%2 != 0)
                throw new CJDataValueException("Octed string of length " + display.length() + " must be multiple of 2");
            // Check each digit. all digits must be hex digits.
            for (int i=0; i<display.length(); i++)
            {
                int digit = Character.digit(display.charAt(i),16);
                if (digit < 0 || digit >= 16)
                    throw new CJDataValueException("Octed string \"" + display + "\" invalid at position " + i);
            }
        }
        else
            node.validate(CoreNodeConstants.VALUE, display);
        return display;
    }

    public String toDisplayString(String value)
    {
        if (value == null)
            return getDisplayIfValueNull();
        if (usesSeparateBytes())
        {
            int length = value.length();
            StringBuffer buffer = new StringBuffer((int)Math.ceil(length*1.5));
            for (int i=0; i<length; i++)
            {
                buffer.append(value.charAt(i));
                // A separator follows every second character except the last, so "0A1B2C" becomes
                // "0A-1B-2C"; an odd-length value leaves its final single character unseparated.
                if ((i%2 == 1) && i < length-1)
                    buffer.append(SEPARATOR);
            }
            value = buffer.toString();
        }
        return value;
    }

    public void setNode(CoreOctetStringNode val)
    {
        node = val;
    }

    public void setDisplayIfValueNull(String display)
    {
        displayIfNull = display;
    }

    public String getDisplayIfValueNull()
    {
        return displayIfNull;
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void setUseSeparateBytes(boolean val)
    {
        useSeparateBytes = val;
    }

    public boolean usesSeparateBytes()
    {
        return useSeparateBytes;
    }
}
