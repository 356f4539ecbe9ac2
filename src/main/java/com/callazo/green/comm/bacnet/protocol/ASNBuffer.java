package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * BACnet ASN.1 encoder and decoder (ASHRAE 135 clause 20.2) over a commbase Buffer.
 * <p>
 * Every encode and decode method takes a context: -1 means an application tagged value, a number
 * of 0 or more means a value with that context tag. Constructed values (dates with times,
 * addresses, errors, "any" values) given a context are enclosed in the opening and closing tags
 * of that number. Decoders check the tag they find and throw a BACnetRejectException (invalid tag)
 * when it is not the one asked for.
 */
public class ASNBuffer extends Buffer
{
    /** Tag class bit of the first tag octet: 1 for context specific tags. */
    private static final int CONTEXT_BIT = 0x08;

    /** Length/value/type field meaning an opening tag. */
    private static final int LVT_OPEN = 6;

    /** Length/value/type field meaning a closing tag. */
    private static final int LVT_CLOSE = 7;

    // The last tag looked at by peekTag: its number, class and kind, the length of its contents
    // and the number of octets of the tag itself.
    private int tagNumber = -1;
    private boolean tagContext;
    private boolean tagOpen;
    private boolean tagClose;
    private long tagLength;
    private int tagHeaderLength;

    /**
     * Empty buffer with room for size bytes.
     */
    public ASNBuffer(int size)
    {
        super(size);
    }

    /**
     * Buffer that reads the whole given array (not copied).
     */
    public ASNBuffer(byte[] existingBuffer)
    {
        super(existingBuffer);
    }

    /**
     * Buffer over the given array (not copied).
     * @param head index to begin reading
     * @param tail index to begin writing
     */
    public ASNBuffer(byte[] existingBuffer, int head, int tail)
    {
        super(existingBuffer, head, tail);
    }

    // ================================================================== tags

    /**
     * Reads the tag at the read cursor without moving it. Its parts are then available through
     * getTagType, getContext and the is* tests.
     * @throws CommException when there is no complete tag left
     */
    public void peekTag() throws CommException
    {
        // pos walks a copy of head, so peekTag never moves the cursor; tagHeaderLength records how
        // far the tag reaches.
        int pos = head;
        if (pos >= tail)
            throw new CommException(CommException.BUFFER_NO_MORE_DATA);
        int first = buffer[pos++] & 0xFF;
        // The high nibble is the tag number; 15 means the number is in the next octet (0xF9 0x20:
        // context tag 32, length 1).
        int number = first >> 4;
        if (number == 15)
        {
            if (pos >= tail)
                throw new CommException(CommException.BUFFER_NO_MORE_DATA);
            number = buffer[pos++] & 0xFF;
        }
        boolean context = (first & CONTEXT_BIT) != 0;
        int lvt = first & 0x07;
        long length;
        boolean open = false, close = false;
        // Lengths 6 and 7 mean opening and closing tags only in context tags; in application tags
        // they are plain lengths.
        if (context && lvt == LVT_OPEN)
        {
            open = true;
            length = 0;
        }
        else if (context && lvt == LVT_CLOSE)
        {
            close = true;
            length = 0;
        }
        else if (!context && number == BACnet.DATATYPE_BOOL)
        {
            // an application boolean carries its value in the length field and has no contents
            length = 0;
        }
        else if (lvt == 5)
        {
            if (pos >= tail)
                throw new CommException(CommException.BUFFER_NO_MORE_DATA);
            // A first octet of 0 to 253 is the length itself; 254 and 255 announce a 2 or 4 octet
            // big endian length. Example: 0x65 0x0A is application tag 6 with 10 octets.
            length = buffer[pos++] & 0xFF;
            if (length == 254)
            {
                if (pos + 2 > tail)
                    throw new CommException(CommException.BUFFER_NO_MORE_DATA);
                length = ((buffer[pos] & 0xFF) << 8) | (buffer[pos + 1] & 0xFF);
                pos += 2;
            }
            else if (length == 255)
            {
                if (pos + 4 > tail)
                    throw new CommException(CommException.BUFFER_NO_MORE_DATA);
                // The first octet is cast to long, so a length with its top bit set does not turn
                // negative.
                length = ((long) (buffer[pos] & 0xFF) << 24) | ((buffer[pos + 1] & 0xFF) << 16)
                        | ((buffer[pos + 2] & 0xFF) << 8) | (buffer[pos + 3] & 0xFF);
                pos += 4;
            }
        }
        else
        {
            // A length field of 0 to 4 is the length itself.
            length = lvt;
        }
        tagNumber = number;
        tagContext = context;
        tagOpen = open;
        tagClose = close;
        tagLength = length;
        // The header length counts the extended number and length octets, so head +
        // tagHeaderLength is the first content octet.
        tagHeaderLength = pos - head;
    }

    /**
     * The kind of the tag last looked at by peekTag: the application tag number (a BACnet.DATATYPE_*
     * value), or DATATYPE_OPEN, DATATYPE_CLOSE or DATATYPE_CONTEXT for context tags.
     */
    public int getTagType()
    {
        // Opening and closing tests come before the context test, because both are context tags
        // too.
        if (tagOpen) return BACnet.DATATYPE_OPEN;
        if (tagClose) return BACnet.DATATYPE_CLOSE;
        if (tagContext) return BACnet.DATATYPE_CONTEXT;
        return tagNumber;
    }

    /**
     * Length of the contents of the tag last looked at by peekTag.
     */
    public int getTagLength()
    {
        return (int) tagLength;
    }

    /**
     * @return the context tag number of the next tag, or -1 when it is an application tag
     */
    public int getContext() throws CommException
    {
        // Unlike the is* tests, this throws at the end of the buffer.
        peekTag();
        return tagContext ? tagNumber : -1;
    }

    /**
     * True when the next tag is a context tag (primitive or opening) with the given number. False
     * at the end of the buffer, so optional parameters can be tested with it.
     */
    public boolean isContext(int context) throws CommException
    {
        if (!hasMore())
            return false;
        peekTag();
        // A closing tag with this number does not count, so a loop over optional parameters stops
        // at the end of the enclosing element.
        return tagContext && !tagClose && tagNumber == context;
    }

    /**
     * True when the next tag is an opening tag with the given number (any number for -1).
     */
    public boolean isOpen(int context) throws CommException
    {
        if (!hasMore())
            return false;
        peekTag();
        return tagOpen && (context < 0 || tagNumber == context);
    }

    /**
     * True when the next tag is a closing tag with the given number (any number for -1).
     */
    public boolean isClose(int context) throws CommException
    {
        if (!hasMore())
            return false;
        peekTag();
        return tagClose && (context < 0 || tagNumber == context);
    }

    /**
     * True when the next tag is an application tag of the given type; DATATYPE_OPEN and
     * DATATYPE_CLOSE test for an opening or closing tag of any number.
     */
    public boolean isTagType(byte type) throws CommException
    {
        if (!hasMore())
            return false;
        peekTag();
        if (type == BACnet.DATATYPE_OPEN) return tagOpen;
        if (type == BACnet.DATATYPE_CLOSE) return tagClose;
        // DATATYPE_CONTEXT matches only primitive context tags.
        if (type == BACnet.DATATYPE_CONTEXT) return tagContext && !tagOpen && !tagClose;
        return !tagContext && tagNumber == type;
    }

    /**
     * Writes a tag. With context -1 the tag is the application tag appTag, else the context tag.
     */
    protected void writeTag(int context, int appTag, long length) throws CommException
    {
        int number = context >= 0 ? context : appTag;
        int first = context >= 0 ? CONTEXT_BIT : 0;
        // Numbers of 15 and over take an extra octet: context 20 with length 2 is 0xFA 0x14.
        boolean extendedNumber = number >= 15;
        first |= (extendedNumber ? 15 : number) << 4;
        // Lengths 0 to 4 fit in the first octet. Longer lengths use field 5, then one octet for up
        // to 253, 254 plus 2 octets for up to 65535, or 255 plus 4 octets (300 gives 0xFE 0x01
        // 0x2C).
        if (length < 5)
        {
            writeByte((byte) (first | (int) length));
            // The extended number octet comes before any length octets, the order peekTag reads
            // them in.
            if (extendedNumber) writeByte((byte) number);
        }
        else
        {
            writeByte((byte) (first | 5));
            if (extendedNumber) writeByte((byte) number);
            if (length < 254)
            {
                writeByte((byte) length);
            }
            else if (length < 65536)
            {
                writeByte((byte) 254);
                writeBytesFromLong(length, 2, Endian.Big);
            }
            else
            {
                writeByte((byte) 255);
                writeBytesFromLong(length, 4, Endian.Big);
            }
        }
    }

    private void writeOpenClose(int context, int lvt) throws CommException
    {
        if (context >= 15)
        {
            writeByte((byte) (0xF0 | CONTEXT_BIT | lvt));
            writeByte((byte) context);
        }
        else
        {
            // Example: opening tag 3 is 0x3E and closing tag 3 is 0x3F.
            writeByte((byte) ((context << 4) | CONTEXT_BIT | lvt));
        }
    }

    /**
     * Reads the next tag, checks it is the one wanted and leaves the read cursor on its contents.
     * @param context the context tag number, or -1 for an application tag
     * @param appTag the application tag expected when context is -1
     * @return the length of the contents
     */
    protected int readTag(int context, int appTag) throws CommException
    {
        if (!hasMore())
            throw new BACnetRejectException(BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER,
                    "Missing " + describe(context, appTag));
        peekTag();
        // Opening and closing tags never satisfy a context read; those are handled only by
        // decodeOpen and decodeClose.
        boolean ok = context >= 0
                ? tagContext && !tagOpen && !tagClose && tagNumber == context
                : !tagContext && tagNumber == appTag;
        if (!ok)
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG,
                    "Expected " + describe(context, appTag) + " but found " + describeTag());
        // The contents are checked to be fully in the buffer before the cursor moves, so a short
        // buffer leaves the cursor on the tag.
        if (head + tagHeaderLength + tagLength > tail)
            throw new CommException(CommException.BUFFER_NO_MORE_DATA);
        head += tagHeaderLength;
        return (int) tagLength;
    }

    private static String describe(int context, int appTag)
    {
        return context >= 0 ? "context tag " + context : "application tag " + appTag;
    }

    private String describeTag()
    {
        if (tagOpen) return "opening tag " + tagNumber;
        if (tagClose) return "closing tag " + tagNumber;
        return (tagContext ? "context tag " : "application tag ") + tagNumber;
    }

    // ================================================================== opening / closing

    public void encodeOpen(int context) throws CommException
    {
        if (context < 0) return;   // untagged SEQUENCE element: no opening tag
        writeOpenClose(context, LVT_OPEN);
    }

    public void encodeClose(int context) throws CommException
    {
        if (context < 0) return;   // untagged SEQUENCE element: no closing tag
        writeOpenClose(context, LVT_CLOSE);
    }

    /**
     * Reads the opening tag of the given number.
     */
    public void decodeOpen(int context) throws CommException
    {
        if (context < 0) return;   // untagged SEQUENCE element: no opening tag
        // No tag left is reported as a missing parameter; a different tag is reported as an
        // invalid tag.
        if (!isOpen(context))
            throw new BACnetRejectException(hasMore() ? BACnetRejectException.REJECT_INVALID_TAG
                    : BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER,
                    "Expected opening tag " + context + (hasMore() ? " but found " + describeTag() : ""));
        // Opening tags have no contents, so only the header is skipped.
        head += tagHeaderLength;
    }

    /**
     * Reads the closing tag of the given number.
     */
    public void decodeClose(int context) throws CommException
    {
        if (context < 0) return;   // untagged SEQUENCE element: no closing tag
        if (!isClose(context))
            throw new BACnetRejectException(hasMore() ? BACnetRejectException.REJECT_INVALID_TAG
                    : BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER,
                    "Expected closing tag " + context + (hasMore() ? " but found " + describeTag() : ""));
        head += tagHeaderLength;
    }

    // ================================================================== null and boolean

    public void encodeNull(int context) throws CommException
    {
        writeTag(context, BACnet.DATATYPE_NULL, 0);
    }

    public void decodeNull(int context) throws CommException
    {
        int len = readTag(context, BACnet.DATATYPE_NULL);
        // Null contents are normally empty; any octets there are skipped.
        head += len;
    }

    /**
     * An application boolean has its value in the tag; a context boolean has one content octet.
     */
    public void encodeBoolean(int context, boolean value) throws CommException
    {
        if (context >= 0)
        {
            // appTag is not used when a context is given.
            writeTag(context, 0, 1);
            writeByte((byte) (value ? 1 : 0));
        }
        else
        {
            // One octet with the value in the length field: 0x10 false, 0x11 true.
            writeByte((byte) ((BACnet.DATATYPE_BOOL << 4) | (value ? 1 : 0)));
        }
    }

    public boolean decodeBoolean(int context) throws CommException
    {
        if (context >= 0)
        {
            int len = readTag(context, BACnet.DATATYPE_BOOL);
            if (len != 1)
                throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_PARAMETER_DATA_TYPE,
                        "Boolean of length " + len);
            return readByte() != 0;
        }
        if (!hasMore())
            throw new BACnetRejectException(BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER, "Missing boolean");
        peekTag();
        if (tagContext || tagNumber != BACnet.DATATYPE_BOOL)
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG,
                    "Expected application tag 1 but found " + describeTag());
        // The value is the length field of the tag octet, which head still points at because
        // peekTag does not move.
        boolean value = (buffer[head] & 0x07) != 0;
        head += tagHeaderLength;
        return value;
    }

    // ================================================================== unsigned, integer, enumerated

    /**
     * Minimal number of octets holding value as an unsigned number (at least 1).
     */
    private static int unsignedSize(long value)
    {
        int n = 1;
        while (n < 8 && (value >>> (n * 8)) != 0) n++;
        return n;
    }

    /**
     * Minimal number of octets holding value as a two's complement number (at least 1).
     */
    private static int signedSize(long value)
    {
        int n = 1;
        while (n < 8)
        {
            // Examples: 127 and -128 take 1 octet; 128 and -129 take 2.
            long min = -(1L << (n * 8 - 1));
            long max = (1L << (n * 8 - 1)) - 1;
            if (value >= min && value <= max) break;
            n++;
        }
        return n;
    }

    private void encodeUnsignedValue(int context, int appTag, long value) throws CommException
    {
        int n = unsignedSize(value);
        writeTag(context, appTag, n);
        writeBytesFromLong(value, n, Endian.Big);
    }

    /**
     * Strips leading zero octets from a big endian magnitude (keeping at least one).
     */
    private void encodeUnsignedBytes(int context, int appTag, byte[] bytes) throws CommException
    {
        int start = 0;
        while (start < bytes.length - 1 && bytes[start] == 0) start++;
        // An empty array is written as one zero octet, the value 0.
        int n = bytes.length == 0 ? 1 : bytes.length - start;
        writeTag(context, appTag, n);
        if (bytes.length == 0)
            writeByte((byte) 0);
        else
            writeBytes(bytes, start, n);
    }

    private long decodeUnsignedValue(int context, int appTag) throws CommException
    {
        int len = readTag(context, appTag);
        // Over 8 octets cannot fit a long, so it is rejected rather than cut.
        if (len > 8)
            throw new BACnetRejectException(BACnetRejectException.REJECT_PARAMETER_OUT_OF_RANGE,
                    "Unsigned value of " + len + " octets");
        // Empty contents decode as 0.
        return len == 0 ? 0 : readUnsBytesIntoLong(len, Endian.Big);
    }

    private byte[] decodeContents(int context, int appTag) throws CommException
    {
        int len = readTag(context, appTag);
        return readBytes(len);
    }

    /**
     * Encodes an Unsigned; the int is taken as an unsigned 32 bit number.
     */
    public void encodeUnsigned(int context, int value) throws CommException
    {
        // The mask reads the int as unsigned: -1 is written as 4294967295 in 4 octets, not 8.
        encodeUnsignedValue(context, BACnet.DATATYPE_UNS, value & 0xFFFFFFFFL);
    }

    public void encodeUnsignedAsLong(int context, long value) throws CommException
    {
        encodeUnsignedValue(context, BACnet.DATATYPE_UNS, value);
    }

    /**
     * Encodes an Unsigned given as big endian octets.
     */
    public void encodeUnsignedAsBytes(int context, byte[] value) throws CommException
    {
        encodeUnsignedBytes(context, BACnet.DATATYPE_UNS, value);
    }

    public int decodeUnsigned(int context) throws CommException
    {
        // Values above Integer.MAX_VALUE come back negative (4294967295 as -1);
        // decodeUnsignedAsLong keeps them.
        return (int) decodeUnsignedValue(context, BACnet.DATATYPE_UNS);
    }

    public long decodeUnsignedAsLong(int context) throws CommException
    {
        return decodeUnsignedValue(context, BACnet.DATATYPE_UNS);
    }

    /**
     * @return the contents octets of an Unsigned, big endian
     */
    public byte[] decodeUnsignedAsByteArray(int context) throws CommException
    {
        return decodeContents(context, BACnet.DATATYPE_UNS);
    }

    public void encodeInteger(int context, int value) throws CommException
    {
        encodeIntegerAsLong(context, value);
    }

    public void encodeIntegerAsLong(int context, long value) throws CommException
    {
        int n = signedSize(value);
        writeTag(context, BACnet.DATATYPE_INT, n);
        writeBytesFromLong(value, n, Endian.Big);
    }

    /**
     * Encodes a signed Integer given as big endian two's complement octets.
     */
    public void encodeIntegerAsBytes(int context, byte[] value) throws CommException
    {
        int start = 0;
        // drop redundant sign octets: 0x00 before a positive octet, 0xFF before a negative one
        while (start < value.length - 1
                && ((value[start] == 0 && value[start + 1] >= 0) || (value[start] == (byte) 0xFF && value[start + 1] < 0)))
            start++;
        // An empty array is written as one zero octet, the value 0.
        int n = value.length == 0 ? 1 : value.length - start;
        writeTag(context, BACnet.DATATYPE_INT, n);
        if (value.length == 0)
            writeByte((byte) 0);
        else
            writeBytes(value, start, n);
    }

    public int decodeInteger(int context) throws CommException
    {
        // Keeps the low 32 bits, so values outside the int range change.
        return (int) decodeIntegerAsLong(context);
    }

    public long decodeIntegerAsLong(int context) throws CommException
    {
        int len = readTag(context, BACnet.DATATYPE_INT);
        if (len > 8)
            throw new BACnetRejectException(BACnetRejectException.REJECT_PARAMETER_OUT_OF_RANGE,
                    "Integer value of " + len + " octets");
        return len == 0 ? 0 : readSignedBytesIntoLong(len, Endian.Big);
    }

    public byte[] decodeIntegerAsByteArray(int context) throws CommException
    {
        return decodeContents(context, BACnet.DATATYPE_INT);
    }

    public void encodeEnumerated(int context, int value) throws CommException
    {
        // The same encoding as Unsigned, but under the Enumerated tag.
        encodeUnsignedValue(context, BACnet.DATATYPE_ENUM, value & 0xFFFFFFFFL);
    }

    public void encodeEnumeratedAsLong(int context, long value) throws CommException
    {
        encodeUnsignedValue(context, BACnet.DATATYPE_ENUM, value);
    }

    public void encodeEnumeratedAsBytes(int context, byte[] value) throws CommException
    {
        encodeUnsignedBytes(context, BACnet.DATATYPE_ENUM, value);
    }

    public int decodeEnumerated(int context) throws CommException
    {
        return (int) decodeUnsignedValue(context, BACnet.DATATYPE_ENUM);
    }

    public long decodeEnumeratedAsLong(int context) throws CommException
    {
        return decodeUnsignedValue(context, BACnet.DATATYPE_ENUM);
    }

    public byte[] decodeEnumeratedAsByteArray(int context) throws CommException
    {
        return decodeContents(context, BACnet.DATATYPE_ENUM);
    }

    /**
     * Big endian octets as an int (at most the last 4 are used).
     * @param signed whether the first octet carries a sign
     */
    public static int convertToInt(byte[] bytes, boolean signed)
    {
        // Keeps the low 32 bits of convertToLong.
        return (int) convertToLong(bytes, signed);
    }

    /**
     * Big endian octets as a long (at most the last 8 are used).
     * @param signed whether the first octet carries a sign
     */
    public static long convertToLong(byte[] bytes, boolean signed)
    {
        if (bytes == null || bytes.length == 0)
            return 0;
        // A signed value starts from all ones, so the shifts sign-extend: {0xFF} is -1 signed and
        // 255 unsigned.
        long value = signed && bytes[0] < 0 ? -1L : 0L;
        // For more than 8 octets, the leading ones are dropped.
        int start = Math.max(0, bytes.length - 8);
        for (int i = start; i < bytes.length; i++)
            value = (value << 8) | (bytes[i] & 0xFF);
        return value;
    }

    // ================================================================== real, double

    public void encodeReal(int context, float value) throws CommException
    {
        writeTag(context, BACnet.DATATYPE_REAL, 4);
        // floatToIntBits writes every NaN as one canonical bit pattern.
        writeBytesFromLong(Float.floatToIntBits(value) & 0xFFFFFFFFL, 4, Endian.Big);
    }

    public float decodeReal(int context) throws CommException
    {
        int len = readTag(context, BACnet.DATATYPE_REAL);
        // A Real must have exactly 4 octets and a Double exactly 8; any other length is rejected,
        // not padded.
        if (len != 4)
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_PARAMETER_DATA_TYPE, "Real of length " + len);
        return Float.intBitsToFloat((int) readUnsBytesIntoLong(4, Endian.Big));
    }

    public void encodeDouble(int context, double value) throws CommException
    {
        writeTag(context, BACnet.DATATYPE_DOUBLE, 8);
        writeBytesFromLong(Double.doubleToLongBits(value), 8, Endian.Big);
    }

    public double decodeDouble(int context) throws CommException
    {
        int len = readTag(context, BACnet.DATATYPE_DOUBLE);
        if (len != 8)
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_PARAMETER_DATA_TYPE, "Double of length " + len);
        return Double.longBitsToDouble(readUnsBytesIntoLong(8, Endian.Big));
    }

    // ================================================================== octet strings

    /**
     * Encodes the first length bytes of value as an Octet String.
     */
    public void encodeOctetString(int context, byte[] value, int length) throws CommException
    {
        writeTag(context, BACnet.DATATYPE_OCTSTR, length);
        writeBytes(value, 0, length);
    }

    public void encodeOctetString(int context, byte[] value) throws CommException
    {
        encodeOctetString(context, value, value.length);
    }

    /**
     * Writes only the tag of an Octet String of the given length; the caller writes the octets.
     */
    public void encodeOctetStringOpen(int context, int length) throws CommException
    {
        // The caller must write exactly length octets next, or the tag no longer matches its
        // contents.
        writeTag(context, BACnet.DATATYPE_OCTSTR, length);
    }

    /**
     * Encodes the characters of a text (one octet each, ISO 8859-1) as an Octet String.
     */
    public void encodeOctetStringFromString(int context, String value) throws CommException
    {
        // Characters above 0xFF are written as '?'.
        encodeOctetString(context, value.getBytes(StandardCharsets.ISO_8859_1));
    }

    public byte[] decodeOctetString(int context) throws CommException
    {
        return decodeContents(context, BACnet.DATATYPE_OCTSTR);
    }

    /**
     * Reads only the tag of an Octet String and leaves the read cursor on its octets.
     * @return the number of octets
     */
    public int decodeOctetStringOpen(int context) throws CommException
    {
        return readTag(context, BACnet.DATATYPE_OCTSTR);
    }

    /**
     * The octets of an Octet String as text, one character each (ISO 8859-1); the reverse of
     * encodeOctetStringFromString.
     */
    public String decodeOctetStringIntoString(int context) throws CommException
    {
        return new String(decodeOctetString(context), StandardCharsets.ISO_8859_1);
    }

    // ================================================================== character strings

    private static String charsetName(byte encoding)
    {
        switch (encoding)
        {
            // Codes 3 and 4 are mapped here and the others by BACnet.mapEncoding; a null name
            // means the set is not supported.
            case 3: return "UTF-32BE";          // ISO 10646 UCS-4
            case 4: return "UTF-16BE";          // ISO 10646 UCS-2
            default: return BACnet.mapEncoding(encoding);
        }
    }

    /**
     * Encodes a Character String; the first content octet is the character set (0 UTF-8,
     * 3 UCS-4, 4 UCS-2, 5 ISO 8859-1).
     */
    public void encodeCharacterString(int context, String value, byte encoding) throws CommException
    {
        String charset = charsetName(encoding);
        if (charset == null)
            throw new BACnetRejectException(BACnetRejectException.REJECT_PARAMETER_OUT_OF_RANGE,
                    "Unsupported character set " + encoding);
        byte[] bytes;
        try
        {
            // A null value is written as an empty string: the contents are then only the character
            // set octet.
            bytes = (value == null ? "" : value).getBytes(charset);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new CommException(e.getMessage(), CommException.INVALID_OBJECT);
        }
        // The length includes the character set octet: "abc" in UTF-8 has length 4.
        writeTag(context, BACnet.DATATYPE_CHRSTR, bytes.length + 1);
        writeByte(encoding);
        writeBytes(bytes, 0, bytes.length);
    }

    public void encodeCharacterString(int context, String value) throws CommException
    {
        encodeCharacterString(context, value, (byte) 0);
    }

    public String decodeCharacterString(int context) throws CommException
    {
        int len = readTag(context, BACnet.DATATYPE_CHRSTR);
        // Zero length, which has no character set octet, decodes as "" rather than failing.
        if (len == 0)
            return "";
        byte encoding = readByte();
        byte[] bytes = readBytes(len - 1);
        String charset = charsetName(encoding);
        if (charset == null)
            throw new BACnetRejectException(BACnetRejectException.REJECT_PARAMETER_OUT_OF_RANGE,
                    "Unsupported character set " + encoding);
        try
        {
            return new String(bytes, charset);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new CommException(e.getMessage(), CommException.INVALID_OBJECT);
        }
    }

    // ================================================================== bit strings

    /**
     * Encodes a Bit String: one octet giving the unused bits of the last octet, then the bits,
     * the first bit in the most significant bit of the first octet.
     */
    public void encodeBitString(int context, boolean[] bits) throws CommException
    {
        int count = bits == null ? 0 : bits.length;
        // Example: 10 bits take 2 octets with 6 unused, so the tag length is 3; no bits give one
        // octet, 0.
        int octets = (count + 7) / 8;
        writeTag(context, BACnet.DATATYPE_BITSTR, octets + 1);
        writeByte((byte) (octets * 8 - count));
        for (int o = 0; o < octets; o++)
        {
            int b = 0;
            for (int i = 0; i < 8; i++)
            {
                int bit = o * 8 + i;
                if (bit < count && bits[bit]) b |= 0x80 >> i;
            }
            writeByte((byte) b);
        }
    }

    /**
     * Encodes count bits given one per byte (non-zero is set). When the array is shorter than
     * count it is taken as packed bits numbered from the least significant bit, bit n in
     * (bits[n / 8] >> (n % 8)) &amp; 1, as decodeBitStringAsLong numbers them (e.g. ReadRange
     * result flags 0x01 first-item, 0x02 last-item, 0x04 more-items).
     */
    public void encodeBitString(int context, byte[] bits, int count) throws CommException
    {
        boolean[] b = new boolean[count];
        // Only an array shorter than count is taken as packed; an array exactly count long is one
        // bit per byte.
        boolean packed = bits.length < count;
        for (int i = 0; i < count; i++)
        {
            if (packed)
                b[i] = i / 8 < bits.length && ((bits[i / 8] >> (i % 8)) & 1) != 0;
            else
                b[i] = bits[i] != 0;
        }
        encodeBitString(context, b);
    }

    /**
     * Encodes the bits given one per byte (non-zero is set).
     */
    public void encodeBitString(int context, byte[] bits) throws CommException
    {
        encodeBitString(context, bits, bits.length);
    }

    /**
     * Encodes a Bit String written as text, one character per bit: '1', 'T' or 't' for set.
     */
    public void encodeBitStringFromString(int context, String bits) throws CommException
    {
        String s = bits == null ? "" : bits.trim();
        boolean[] b = new boolean[s.length()];
        for (int i = 0; i < b.length; i++)
        {
            char c = s.charAt(i);
            // Every other character, including '0', leaves the bit clear.
            b[i] = c == '1' || c == 'T' || c == 't';
        }
        encodeBitString(context, b);
    }

    public boolean[] decodeBitStringAsBoolArray(int context) throws CommException
    {
        int len = readTag(context, BACnet.DATATYPE_BITSTR);
        if (len == 0)
            return new boolean[0];
        int unused = readByte() & 0xFF;
        byte[] octets = readBytes(len - 1);
        // An unused count larger than the bits present gives an empty array instead of a negative
        // size.
        int count = Math.max(0, octets.length * 8 - unused);
        boolean[] bits = new boolean[count];
        for (int i = 0; i < count; i++)
            bits[i] = (octets[i / 8] & (0x80 >> (i % 8))) != 0;
        return bits;
    }

    /**
     * @return the bits one per byte (1 set, 0 clear)
     */
    public byte[] decodeBitString(int context) throws CommException
    {
        boolean[] bits = decodeBitStringAsBoolArray(context);
        byte[] result = new byte[bits.length];
        for (int i = 0; i < bits.length; i++)
            result[i] = (byte) (bits[i] ? 1 : 0);
        return result;
    }

    /**
     * @return the bits as a number, bit n of the Bit String in bit n of the result (first 64 bits)
     */
    public long decodeBitStringAsLong(int context) throws CommException
    {
        boolean[] bits = decodeBitStringAsBoolArray(context);
        long value = 0;
        // Bit n goes to 1L << n: "101" gives 5, which encodeBitString(context, new byte[] {5}, 3)
        // writes back.
        for (int i = 0; i < bits.length && i < 64; i++)
            if (bits[i]) value |= 1L << i;
        return value;
    }

    /**
     * @return the bits as text, '1' or '0' per bit (read back by encodeBitStringFromString)
     */
    public String decodeBitStringIntoString(int context) throws CommException
    {
        boolean[] bits = decodeBitStringAsBoolArray(context);
        StringBuilder s = new StringBuilder(bits.length);
        for (boolean b : bits)
            s.append(b ? '1' : '0');
        return s.toString();
    }

    // ================================================================== date, time, object id

    /**
     * Encodes a Date given as its 4 octets (year-1900, month, day, day of week; 0xFF for any).
     */
    public void encodeDate(int context, byte[] date, int length) throws CommException
    {
        writeTag(context, BACnet.DATATYPE_DATE, 4);
        // Octets missing from date (or null) are written as 0xFF, "any".
        writeFour(date, length);
    }

    /**
     * Encodes a Time given as its 4 octets (hour, minute, second, hundredths; 0xFF for any).
     */
    public void encodeTime(int context, byte[] time, int length) throws CommException
    {
        writeTag(context, BACnet.DATATYPE_TIME, 4);
        writeFour(time, length);
    }

    private void writeFour(byte[] value, int length) throws CommException
    {
        for (int i = 0; i < 4; i++)
            writeByte(value != null && i < length && i < value.length ? value[i] : (byte) 0xFF);
    }

    public byte[] decodeDate(int context) throws CommException
    {
        int len = readTag(context, BACnet.DATATYPE_DATE);
        // A Date or Time must have exactly 4 octets; any other length is rejected.
        if (len != 4)
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_PARAMETER_DATA_TYPE, "Date of length " + len);
        return readBytes(4);
    }

    public byte[] decodeTime(int context) throws CommException
    {
        int len = readTag(context, BACnet.DATATYPE_TIME);
        if (len != 4)
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_PARAMETER_DATA_TYPE, "Time of length " + len);
        return readBytes(4);
    }

    /**
     * Encodes a BACnetDateTime (application Date then application Time), enclosed in the opening
     * and closing tags of the context when one is given.
     */
    public void encodeDateTime(int context, CJTimeStamp timestamp) throws CommException
    {
        // Inside a context the Date and Time keep their application tags.
        if (context >= 0) encodeOpen(context);
        encodeDate(-1, timestamp.getDateAsASN(), 4);
        encodeTime(-1, timestamp.getTimeAsASN(), 4);
        if (context >= 0) encodeClose(context);
    }

    public CJTimeStamp decodeDateTime(int context) throws CommException
    {
        if (context >= 0) decodeOpen(context);
        byte[] date = decodeDate(-1);
        byte[] time = decodeTime(-1);
        if (context >= 0) decodeClose(context);
        CJDateContent dc = new CJDateContent();
        dc.fromASN(date);
        CJTimeContent tc = new CJTimeContent();
        tc.fromASN(time);
        return new CJTimeStamp(dc, tc);
    }

    public void encodeObjectId(int context, int objid) throws CommException
    {
        writeTag(context, BACnet.DATATYPE_OBJID, 4);
        // The int is written as 4 unsigned octets, the object type in the high 10 bits and the
        // instance in the low 22.
        writeBytesFromLong(objid & 0xFFFFFFFFL, 4, Endian.Big);
    }

    public int decodeObjectId(int context) throws CommException
    {
        int len = readTag(context, BACnet.DATATYPE_OBJID);
        if (len != 4)
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_PARAMETER_DATA_TYPE, "Object id of length " + len);
        return (int) readUnsBytesIntoLong(4, Endian.Big);
    }

    // ================================================================== constructed types

    /**
     * Encodes an Error (error class and error code, both enumerated) from a reason built by
     * BACnetErrorException.buildReason (class in the high 16 bits, code in the low 16 bits).
     */
    public void encodeError(int context, int reason) throws CommException
    {
        if (context >= 0) encodeOpen(context);
        // Example: reason 0x0002001F is written as error class 2 and error code 31.
        encodeEnumerated(-1, (reason >>> 16) & 0xFFFF);
        encodeEnumerated(-1, reason & 0xFFFF);
        if (context >= 0) encodeClose(context);
    }

    /**
     * @return the error as a reason (class in the high 16 bits, code in the low 16 bits)
     */
    public int decodeError(int context) throws CommException
    {
        if (context >= 0) decodeOpen(context);
        int errorClass = decodeEnumerated(-1);
        int errorCode = decodeEnumerated(-1);
        if (context >= 0) decodeClose(context);
        // Both halves are masked, so a code above 0xFFFF cannot spill into the class.
        return ((errorClass & 0xFFFF) << 16) | (errorCode & 0xFFFF);
    }

    /**
     * Encodes a BACnetAddress (network number, MAC address).
     */
    public void encodeAddress(int context, BACnetAddress address) throws CommException
    {
        if (context >= 0) encodeOpen(context);
        encodeUnsigned(-1, address.getNetwork());
        byte[] mac = address.getMacAddress();
        // A null MAC address is written as an empty Octet String.
        if (mac == null) mac = new byte[0];
        encodeOctetString(-1, mac, mac.length);
        if (context >= 0) encodeClose(context);
    }

    public BACnetAddress decodeAddress(int context) throws CommException
    {
        if (context >= 0) decodeOpen(context);
        int network = decodeUnsigned(-1);
        byte[] mac = decodeOctetString(-1);
        if (context >= 0) decodeClose(context);
        return new BACnetAddress(network, mac);
    }

    /**
     * Encodes a BACnetAddressBinding (device identifier, device address).
     */
    public void encodeAddressBinding(int context, BACnetAddressBinding binding) throws CommException
    {
        if (context >= 0) encodeOpen(context);
        encodeObjectId(-1, binding.getDevid());
        encodeAddress(-1, binding.getAddress());
        if (context >= 0) encodeClose(context);
    }

    public BACnetAddressBinding decodeAddressBinding(int context) throws CommException
    {
        if (context >= 0) decodeOpen(context);
        int devid = decodeObjectId(-1);
        BACnetAddress address = decodeAddress(-1);
        if (context >= 0) decodeClose(context);
        return new BACnetAddressBinding(devid, address);
    }

    // ================================================================== any

    /**
     * Encodes an "any" value; given a context it is enclosed in that context's opening and
     * closing tags (as property values are).
     */
    public void encodeAny(int context, BACnetAnyType value) throws CommException
    {
        if (context >= 0) encodeOpen(context);
        encodeAnyFromString(-1, value.getValue(), value.getDatatype());
        if (context >= 0) encodeClose(context);
    }

    /**
     * Encodes a value given as text as the given BACnet datatype (a BACnet.DATATYPE_* value).
     * Object ids are written "type:instance", dates "year/month/day[/weekday]", times
     * "hour:minute:second.hundredths", bit strings as '1'/'0' per bit, octet strings in hex.
     */
    public void encodeAnyFromString(int context, String value, int datatype) throws CommException
    {
        // Numbers, dates and other typed values are parsed from the trimmed text; a Character
        // String keeps the untrimmed value.
        String v = value == null ? "" : value.trim();
        try
        {
            switch (datatype)
            {
                case BACnet.DATATYPE_NULL:
                    encodeNull(context);
                    break;
                case BACnet.DATATYPE_BOOL:
                    // "1", "true" or "active" (any case) is true; everything else is false,
                    // including empty text.
                    encodeBoolean(context, v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("active"));
                    break;
                case BACnet.DATATYPE_UNS:
                    // Empty or non-numeric text throws NumberFormatException, which is rejected
                    // below.
                    encodeUnsignedAsLong(context, Long.parseLong(v));
                    break;
                case BACnet.DATATYPE_INT:
                    encodeIntegerAsLong(context, Long.parseLong(v));
                    break;
                case BACnet.DATATYPE_REAL:
                    encodeReal(context, Float.parseFloat(v));
                    break;
                case BACnet.DATATYPE_DOUBLE:
                    encodeDouble(context, Double.parseDouble(v));
                    break;
                case BACnet.DATATYPE_OCTSTR:
                {
                    // Non-hex characters are dropped, and a last odd digit is ignored: "0A-1B-C"
                    // gives {0x0A, 0x1B}.
                    byte[] bytes = hexToBytes(v);
                    encodeOctetString(context, bytes, bytes.length);
                    break;
                }
                case BACnet.DATATYPE_CHRSTR:
                    encodeCharacterString(context, value == null ? "" : value, (byte) 0);
                    break;
                case BACnet.DATATYPE_BITSTR:
                    encodeBitStringFromString(context, v);
                    break;
                case BACnet.DATATYPE_ENUM:
                    encodeEnumeratedAsLong(context, Long.parseLong(v));
                    break;
                case BACnet.DATATYPE_DATE:
                    // Dates may use '/' or '-'; a year of 1900 or more is stored minus 1900, and
                    // smaller years are taken as already offset.
                    encodeDate(context, parseFields(v, "[/\\-]", 3, true), 4);
                    break;
                case BACnet.DATATYPE_TIME:
                    // Missing time fields are 0, not "any": "12:30" gives 12, 30, 0, 0.
                    encodeTime(context, parseFields(v, "[:.]", 4, false), 4);
                    break;
                case BACnet.DATATYPE_OBJID:
                    encodeObjectId(context, BACnet.stringToInt(v));
                    break;
                default:
                    throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_PARAMETER_DATA_TYPE,
                            "Cannot encode datatype " + datatype);
            }
        }
        catch (NumberFormatException e)
        {
            // Only number parse failures are turned into this reject; other failures pass through
            // unchanged.
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_PARAMETER_DATA_TYPE,
                    "Value '" + value + "' is not of datatype " + datatype);
        }
    }

    private static byte[] hexToBytes(String hex)
    {
        String s = hex.replaceAll("[^0-9A-Fa-f]", "");
        // Odd length: the last digit is left out of the count.
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    /**
     * Splits a date ("year/month/day") or a time ("h:m:s.hh") into its 4 octets; '*' is "any".
     */
    private static byte[] parseFields(String text, String separators, int fields, boolean date)
    {
        byte[] result = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
        String[] parts = text.split(separators);
        if (date)
        {
            // year, month, day and, when given, the day of week (1 Monday .. 7 Sunday)
            for (int i = 0; i < Math.min(parts.length, 4); i++)
            {
                String p = parts[i].trim();
                // A '*' or an empty date field stays 0xFF, "any".
                if (p.equals("*") || p.isEmpty()) continue;
                int n = Integer.parseInt(p);
                if (i == 0 && n >= 1900) n -= 1900;
                result[i] = (byte) n;
            }
        }
        else
        {
            for (int i = 0; i < 4; i++)
            {
                // A missing or empty time field is 0, and '*' is 0xFF.
                String p = i < parts.length ? parts[i].trim() : "0";
                if (p.equals("*")) continue;
                result[i] = (byte) (p.isEmpty() ? 0 : Integer.parseInt(p));
            }
        }
        return result;
    }

    /**
     * Decodes one application tagged value; given a context, the value is the one enclosed in
     * that context's opening and closing tags. A primitive context tagged value (whose type is
     * not known) is returned as an octet string.
     */
    public BACnetAnyType decodeAny(int context) throws CommException
    {
        if (context >= 0)
        {
            // isContext also matches opening tags, so tagOpen, set by the same peekTag, tells a
            // primitive value from an enclosed one.
            if (isContext(context) && !tagOpen)
            {
                // The type of a primitive context value is unknown, so its raw octets are returned
                // as an octet string.
                byte[] raw = decodeContents(context, -1);
                return new BACnetAnyType(CJIO.byteArrayToString(raw), BACnet.DATATYPE_OCTSTR);
            }
            decodeOpen(context);
            // Only one value is read; if more follow, decodeClose fails with an invalid tag.
            BACnetAnyType any = decodeAny(-1);
            decodeClose(context);
            return any;
        }
        if (!hasMore())
            throw new BACnetRejectException(BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER, "Missing value");
        peekTag();
        if (tagContext)
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG,
                    "Expected an application tag but found " + describeTag());
        int type = tagNumber;
        String value;
        switch (type)
        {
            case BACnet.DATATYPE_NULL:
                decodeNull(-1);
                value = "NULL";
                break;
            case BACnet.DATATYPE_BOOL:
                // "1" or "0", which encodeAnyFromString reads back.
                value = decodeBoolean(-1) ? "1" : "0";
                break;
            case BACnet.DATATYPE_UNS:
                value = Long.toString(decodeUnsignedAsLong(-1));
                break;
            case BACnet.DATATYPE_INT:
                value = Long.toString(decodeIntegerAsLong(-1));
                break;
            case BACnet.DATATYPE_REAL:
                value = Float.toString(decodeReal(-1));
                break;
            case BACnet.DATATYPE_DOUBLE:
                value = Double.toString(decodeDouble(-1));
                break;
            case BACnet.DATATYPE_OCTSTR:
                value = CJIO.byteArrayToString(decodeOctetString(-1));
                break;
            case BACnet.DATATYPE_CHRSTR:
                value = decodeCharacterString(-1);
                break;
            case BACnet.DATATYPE_BITSTR:
                value = decodeBitStringIntoString(-1);
                break;
            case BACnet.DATATYPE_ENUM:
                value = Long.toString(decodeEnumeratedAsLong(-1));
                break;
            case BACnet.DATATYPE_DATE:
            {
                byte[] d = decodeDate(-1);
                // The year is shown plus 1900 and a 0xFF field as "*"; all four fields, weekday
                // included, so parseFields reads the text back.
                value = field(d[0], 1900) + "/" + field(d[1], 0) + "/" + field(d[2], 0) + "/" + field(d[3], 0);
                break;
            }
            case BACnet.DATATYPE_TIME:
            {
                byte[] t = decodeTime(-1);
                // Example: octets 12, 30, 0, 0 give "12:30:0.0".
                value = field(t[0], 0) + ":" + field(t[1], 0) + ":" + field(t[2], 0) + "." + field(t[3], 0);
                break;
            }
            case BACnet.DATATYPE_OBJID:
                // the display form ("DEV:1234"), which readers of a device's identifier strip
                value = BACnet.intToDisplayString(decodeObjectId(-1));
                break;
            default:
                // reserved application tags: keep the octets
                value = CJIO.byteArrayToString(decodeContents(-1, type));
                break;
        }
        return new BACnetAnyType(value, type);
    }

    private static String field(byte b, int offset)
    {
        // The octet is taken as unsigned before the offset is added.
        return b == (byte) 0xFF ? "*" : Integer.toString((b & 0xFF) + offset);
    }

    public String decodeAnyIntoString(int context) throws CommException
    {
        return decodeAny(context).getValueString();
    }

    /**
     * Decodes every value up to the closing tag of the context (or to the end of the buffer for
     * -1) into one text, the values separated by ", ". Constructed values show their context
     * numbers in brackets.
     */
    public String decodeAnySequenceIntoString(int context) throws CommException
    {
        StringBuilder s = new StringBuilder();
        if (context >= 0) decodeOpen(context);
        boolean first = true;
        // For -1 the loop runs to the end of the buffer; otherwise it stops at the matching
        // closing tag.
        while (hasMore() && !(context >= 0 ? isClose(context) : false))
        {
            peekTag();
            if (!first) s.append(", ");
            first = false;
            if (tagOpen)
            {
                int n = tagNumber;
                // The recursive call reads the opening and closing tags of n itself.
                s.append('[').append(n).append("]{").append(decodeAnySequenceIntoString(n)).append('}');
            }
            else if (tagClose)
            {
                // a closing tag without its opening tag: stop here
                break;
            }
            else if (tagContext)
            {
                int n = tagNumber;
                // A primitive context value's type is unknown, so its raw octets are shown as CJIO
                // formats them.
                s.append('[').append(n).append("]").append(CJIO.byteArrayToString(decodeContents(n, -1)));
            }
            else
            {
                s.append(decodeAnyIntoString(-1));
            }
        }
        // If the loop stopped at a closing tag with another number, this rejects it as an invalid
        // tag.
        if (context >= 0) decodeClose(context);
        return s.toString();
    }

    // ================================================================== skipping and copying

    /**
     * Skips the next element, whatever its tag: a primitive value, or everything from an opening
     * tag up to and including its closing tag.
     */
    public void skipEncoding() throws CommException
    {
        peekTag();
        // A closing tag here has no opening tag, so it cannot be skipped.
        if (tagClose)
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "Unexpected closing tag " + tagNumber);
        if (tagOpen)
        {
            int n = tagNumber;
            // Nested elements are skipped recursively until the matching closing tag, so the stack
            // depth equals the nesting depth.
            head += tagHeaderLength;
            while (!isClose(n))
            {
                if (!hasMore())
                    throw new BACnetRejectException(BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER, "Missing closing tag " + n);
                skipEncoding();
            }
            // tagHeaderLength here comes from the closing tag that isClose has just looked at.
            head += tagHeaderLength;
        }
        else
        {
            // The contents are checked to be in the buffer before the cursor moves.
            if (head + tagHeaderLength + tagLength > tail)
                throw new CommException(CommException.BUFFER_NO_MORE_DATA);
            head += tagHeaderLength + (int) tagLength;
        }
    }

    /**
     * Skips the element tagged with the given context (primitive, or opening to closing tag).
     */
    public void skipContext(int context) throws CommException
    {
        if (!isContext(context))
            throw new BACnetRejectException(hasMore() ? BACnetRejectException.REJECT_INVALID_TAG
                    : BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER, "Expected context tag " + context);
        skipEncoding();
    }

    /**
     * @return the octets enclosed by the opening and closing tags of the context (tags not
     * included); the read cursor moves past the closing tag
     */
    public byte[] getContextData(int context) throws CommException
    {
        decodeOpen(context);
        // Starts after the opening tag, so the copy excludes it; the loop ends before the closing
        // tag.
        int start = head;
        while (!isClose(context))
        {
            if (!hasMore())
                throw new BACnetRejectException(BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER, "Missing closing tag " + context);
            skipEncoding();
        }
        // A copy, so later writes to this buffer do not change the result.
        byte[] data = java.util.Arrays.copyOfRange(buffer, start, head);
        decodeClose(context);
        return data;
    }

    /**
     * Appends the element of the given context to target and moves past it.
     * @param includeTags true to copy the opening and closing tags too, false for the enclosed
     * octets only (for a primitive context value, its contents)
     * @return target (a new buffer when target is null)
     */
    public ASNBuffer copyContextData(int context, ASNBuffer target, boolean includeTags) throws CommException
    {
        if (target == null)
            target = new ASNBuffer(32);
        // isContext also matches opening tags, so both primitive and constructed elements pass.
        if (!isContext(context))
            throw new BACnetRejectException(hasMore() ? BACnetRejectException.REJECT_INVALID_TAG
                    : BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER, "Expected context tag " + context);
        int start = head;
        if (tagOpen)
        {
            // Saved before skipEncoding, which overwrites tagHeaderLength with the closing tag's.
            int headerLength = tagHeaderLength;
            skipEncoding();
            int end = head;
            if (includeTags)
                target.writeBytes_fast(buffer, start, end - start);
            else
            {
                // the closing tag is as long as the opening tag
                target.writeBytes_fast(buffer, start + headerLength, end - start - 2 * headerLength);
            }
        }
        else
        {
            // Saved for the same reason: skipEncoding runs peekTag again.
            int headerLength = tagHeaderLength;
            skipEncoding();
            if (includeTags)
                target.writeBytes_fast(buffer, start, head - start);
            else
                target.writeBytes_fast(buffer, start + headerLength, head - start - headerLength);
        }
        return target;
    }

    /**
     * Appends the unread contents of another buffer (its cursors do not move).
     */
    public void append(Buffer other) throws CommException
    {
        byte[] data = other.getData();
        writeBytes_fast(data, 0, data.length);
    }

    /**
     * @return true when nothing is left to read
     */
    public boolean isEmpty()
    {
        // Only the unread part counts; read data still in the array does not.
        return !hasMore();
    }

    public String toString()
    {
        return CJIO.byteArrayToString(getData());
    }
}
