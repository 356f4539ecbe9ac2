/*
 * Base for value coders. Each default value method throws, so a subclass overrides only the ASN.1
 * or file-record operations it supports. Static and protected helpers choose a per-device
 * character encoding, map deprecated encodings, read NUL-terminated strings and interpret sentinel
 * values.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DeviceAndObjectCache;

import java.io.UnsupportedEncodingException;

/**
 * Generic encoding and decoding class.
 */

public abstract class Coder
{
    private static final CJTrace trace = new CJTrace(Coder.class);

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    Coder() {}

    // The value operations of the coders; each coder supports its own kind (ASN.1 or file
    // records) and refuses the others.

    public void decode(CoreNode node, ASNBuffer buffer) throws CJException
    {
        throw new CJException(getClass().getSimpleName() + " does not decode ASN.1 values");
    }

    protected void decode(CoreNode node, ASNBuffer buffer, int index) throws CJException
    {
        throw new CJException(getClass().getSimpleName() + " does not decode ASN.1 values");
    }

    public void encode(CoreNode node, ASNBuffer buffer) throws CJException
    {
        throw new CJException(getClass().getSimpleName() + " does not encode ASN.1 values");
    }

    public void writeFile(CoreNode node, Buffer buffer, int size, Encoding encoding, String deviceId) throws CJException
    {
        throw new CJException(getClass().getSimpleName() + " does not write file records");
    }

    public void readFile(CoreNode node, Buffer buffer, int size, Encoding encoding) throws CJException
    {
        throw new CJException(getClass().getSimpleName() + " does not read file records");
    }

    /**
     * Example: the device supports ANSI and ISO8859, so the list is [0, 5]. For "café", 'é' is in
     * LATIN_1_SUPPLEMENT and is rejected by 0, so the encoding steps to 5. Because 5 is the max,
     * the loop ends and 5 is returned without checking the string again.
     */
    public static byte findCharacterEncoding(String deviceID, String s)
    {
        CharacterSetsSupported css = DeviceAndObjectCache.findDeviceEncoding(deviceID);
        byte encoding = css.getLowest();
        int len = s.length();
        // step up to the first supported encoding that can hold every character
        encodingLoop:
        while (!css.isMax(encoding))
        {
            for (int i = 0; i < len; i++)
            {
                Character.UnicodeBlock cub = Character.UnicodeBlock.of(s.charAt(i));
                if (!css.isCharacterBlockInEncoding(cub, encoding))
                {
                    encoding = css.increment(encoding);
                    // The scan restarts from the first character using the new encoding.
                    continue encodingLoop;
                }
            }
            // Every character fit, so the current encoding is kept.
            break;
        }

        return encoding;
    }

    boolean invalidIntValue(int size, int value)
    {
        // All-ones marks an invalid value for 1-, 2- and 4-byte sizes; for size 4 that is the int
        // -1. Any other size is never invalid.
        return (size == 1 && value == 0xFF) || (size == 2 && value == 0xFFFF) || (size == 4 && value == 0xFFFFFFFF);
    }

    boolean getIsAllowNull(CoreNode node)
    {
        // When the node lacks the ALLOWNULL attribute, the answer is false.
        if (node.hasAttribute(CoreNode.ALLOWNULL))
            return node.getBooleanAttribute(CoreNode.ALLOWNULL);
        return false;
    }

    protected static Encoding checkDeprecated(Encoding encoding)
    {
        int intValue = encoding.intValue();
        // Each code the trace messages call deprecated, plus a few more, is replaced by its
        // current equivalent; any other code is returned unchanged.
        switch (intValue)
        {
            case 112:
                if (trace.general) trace.info("NOTICE: 'mpx1fs' is deprecated, use 'fixed'");
                return Encoding.ENCODING_FIXED;

            case 105:
                if (trace.general) trace.info("NOTICE: 'mpx1vs' is deprecated, use 'vcs'");
                return Encoding.ENCODING_VCS;

            case 103:
                if (trace.general) trace.error("NOTE: 'bitstr' has not been implemented.  Using 'emsstr'");
                return Encoding.ENCODING_EMSSTR;

            case 115:
                return Encoding.ENCODING_VACS;

            case 108:
                return Encoding.ENCODING_CS;

            case 107:
                return Encoding.ENCODING_VCS;

            default:
                return encoding;
        }
    }

    protected String readCharacterString(Buffer buffer, byte encoding, int length) throws CommException
    {
        String javaEncoding = BACnet.mapEncoding(encoding);
        // An unmapped code raises the same char-set-not-supported error as a charset Java cannot
        // load.
        if (javaEncoding == null)
        {
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_CHAR_SET_NOT_SUPPORTED, "");
        }

        try
        {
            // Exactly length bytes are consumed even when a NUL comes earlier, so the buffer
            // always moves past the whole field.
            String decodeString = new String(buffer.readBytes(length), javaEncoding);
            // cut the string at the first NUL character
            for (int i = 0; i < decodeString.length();i++)
            {
                if (decodeString.charAt(i) == 0)
                {
                    decodeString = decodeString.substring(0, i);
                    break;
                }
            }
            return decodeString;
        } catch (UnsupportedEncodingException uee)
        {
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_CHAR_SET_NOT_SUPPORTED, "");
        }
    }

    /**
     * For size 1 only the low byte counts, so a test value of -1 gives 255.0; every other size
     * converts the whole long.
     */
    protected static float getFloatFromLong(long test, int size)
    {
        // for one-byte values only the lowest byte is used
        return size == 1 ? (test & 0xFF) : test;
    }
}
