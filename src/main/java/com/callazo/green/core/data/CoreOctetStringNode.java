package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDataValueLengthException;
import com.callazo.green.common.CJRuntimeException;

/**
 * Octet string node within the Core Database. The bytes are kept as a string of two hexadecimal
 * digits per byte, e.g. "0a1bff".
 */
public class CoreOctetStringNode extends WeakNode
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public CoreOctetStringNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * @return the bytes as two lower-case hexadecimal digits each
     */
    public static String byteArrayToString(byte[] bytes)
    {
        if (bytes == null)
            return null;
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // The mask after the shift drops sign extension. For byte 0xff, b >> 4 is -1, and &
            // 0x0f gives 15, so the digit is "f".
            buf.append(HEX[(b >> 4) & 0x0f]);
            buf.append(HEX[b & 0x0f]);
        }
        return buf.toString();
    }

    /**
     * Reads hexadecimal digits, two per byte; spaces, colons, dashes and a leading "0x" are
     * ignored.
     *
     * @throws NumberFormatException for other characters or an odd number of digits
     */
    public static byte[] stringToByteArray(String s)
    {
        // A null string gives an empty array, not null, so null does not round-trip through
        // byteArrayToString.
        if (s == null)
            return new byte[0];
        String digits = s.trim();
        // The prefix is stripped before separators are removed, so "0x0a:1b" reads as bytes 0x0a
        // and 0x1b. "0x" after a separator is not stripped and fails.
        if (digits.startsWith("0x") || digits.startsWith("0X"))
            digits = digits.substring(2);
        digits = digits.replaceAll("[\\s:\\-]", "");
        // Checked after the separators are gone, so "0a 1" fails while "0a 1b" passes.
        if (digits.length() % 2 != 0)
            throw new NumberFormatException("Odd number of hexadecimal digits in \"" + s + "\"");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // Character.digit takes upper- and lower-case hex digits and returns -1 for characters
            // that are not digits.
            int hi = Character.digit(digits.charAt(2 * i), 16);
            int lo = Character.digit(digits.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new NumberFormatException("Not a hexadecimal octet string: \"" + s + "\"");
            // For example, "ff" gives hi 15 and lo 15, which is 255, stored as byte -1.
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    public final void setValue(byte[] bytes)
    {
        super.setValueString(byteArrayToString(bytes));
    }

    public final void setTransientValue(byte[] bytes)
    {
        super.setTransientValueString(byteArrayToString(bytes));
    }

    /**
     * @return the bytes; an empty array for an empty value
     * @throws CJDataValueException when there is no value
     */
    public final byte[] getValue() throws CJDataValueException
    {
        checkValueNotNull();
        return parseValue(getValueString());
    }

    public final byte[] getValue(byte[] defaultVal)
    {
        try
        {
            String s = getValueString();
            return (s == null) ? defaultVal : parseValue(s);
        }
        catch (CJDataValueException e)
        {
            // The default covers only a missing value; an unreadable value still fails, as an
            // unchecked exception.
            throw new CJRuntimeException(e.getMessage());
        }
    }

    @Override
    public final void validate(NodeAttribute attr, String s) throws CJDataValueException
    {
        super.validate(attr, s);
        if (attr == VALUE && s != null)
        {
            byte[] bytes = parseValue(s);
            // The limit counts bytes, not hex digits. With MAXLENGTH 2, "0a1b" passes and "0a1b2c"
            // fails.
            int max = getMaxLength();
            if (bytes.length > max)
                throw new CJDataValueLengthException("Octet string of length " + bytes.length + " exceeds limit of " + max, max);
        }
    }

    @Override
    public final String getCanonicalValueString() throws CJDataValueException
    {
        // The canonical form is lower-case digits with no separators, so "0A:1B" and "0a1b"
        // compare equal.
        return byteArrayToString(getValue());
    }

    @Override
    public final String getDbCanonicalValueString() throws CJDataValueException
    {
        checkDbValueNotNull();
        return byteArrayToString(parseValue(getDbValueString()));
    }

    /**
     * The most bytes the value may hold (MAXLENGTH attribute).
     */
    public final int getMaxLength()
    {
        // Defaults to Integer.MAX_VALUE when MAXLENGTH gives no value.
        return getIntAttribute(MAXLENGTH, Integer.MAX_VALUE);
    }

    public final boolean hasMaxLength()
    {
        return hasAttribute(MAXLENGTH);
    }

    private byte[] parseValue(String s) throws CJDataValueException
    {
        try
        {
            return stringToByteArray(s);
        }
        catch (NumberFormatException e)
        {
            // Keeps the NumberFormatException's message, which quotes the input.
            throw new CJDataValueFormatException(e.getMessage());
        }
    }
}
