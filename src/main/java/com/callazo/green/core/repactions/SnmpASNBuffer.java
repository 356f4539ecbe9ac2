package com.callazo.green.core.repactions;

import com.callazo.green.common.CJTrace;

import java.util.StringTokenizer;

/**
 * A ASN.1 buffer format for formatting Snmp requests.
 *
 */
public class SnmpASNBuffer
{
    private static final CJTrace trace = new CJTrace(SnmpASNBuffer.class);

    /**
     * Maximum buffer size.
     */
    public static int MAX_SIZE = 484;

    /**
     * ASN.1 Type definition for a string
     */
    public static byte STRING_TYPE = (byte)0x04;

    /**
     * ASN.1 Type definition for an Integer
     */
    public static byte INTEGER_TYPE = (byte)0x02;

    /**
     * ASN.1 Type definition for a timeticks value
     */
    public static byte TIMETICKS_TYPE = (byte)0x43;

    /**
     * Returns the buffer to send.
     * @return buffer.
     */
    public byte[] getBuffer()
    {
        return data;
    }

    /**
     * Returns the number of bytes required to encode a given length value.
     * @param length the length value.
     * @return number of bytes required to encode the given length.
     */
    public int getLengthEncodedSize(int length)
    {
        // Lengths up to 127 use one byte; larger ones take a 0x82 prefix plus two bytes, so this
        // assumes lengths below 65536 to match encodeLength.
        if (length <= 0x7F)
        {
            return 1;
        }
        else
        {
            return 3;
        }
    }

    /**
     * Returns the number of bytes required to encode a given Object ID.
     * @param strObjectID the Object ID.
     * @return number of bytes required to encode the given Object ID.
     * @throws Exception if the Object ID is invalid.
     */
    public int getObjectIDEncodedSize(String strObjectID) throws Exception
    {
        int nTotalLength = 0, nSubID;
        StringTokenizer tokens = new StringTokenizer(strObjectID, ".");
        int nTotal = tokens.countTokens();
        if (trace.general)
            trace.info("Parsing ObjectID: " + strObjectID + "  Token count: " + nTotal);
        try
        {
            // The first two arcs are packed into one byte by encodeObjectID, counted as the
            // initial length of 1; this holds while 40*first+second stays at or below 127.
            tokens.nextToken(); // skip first number
            tokens.nextToken(); // skip second
            nTotalLength = 1;
            for (int inc = 3; inc <= nTotal; inc++)
            {
                nSubID = Integer.parseInt(tokens.nextToken());
                nTotalLength += getSubIDEncodedSize(nSubID);
            }
        }
        catch (Exception ex)
        {
            throw new Exception("Invalid enterprise number: " + strObjectID + " - " + ex.toString());
        }
        if (trace.general)
            trace.info("Total length: " + nTotalLength);
        return nTotalLength;
    }

    /**
     * Returns the number of bytes required to encode a given ObjectID suffix sub-ID value.
     * @param nSubID the sub-ID value.
     * @return number of bytes required to encode the given sub-ID.
     * @throws Exception if the sub-ID is too large to encode.
     */
    public int getSubIDEncodedSize(int nSubID) throws Exception
    {
        // Each byte carries 7 bits of the value. Example: 200 needs 2 bytes, 0x81 0x48. Negative
        // values pass the first test and count as 1 byte.
        if (nSubID <= 0x7F)
        {
            return 1;
        }
        else if (nSubID <= 0x3FFF)
        {
            return 2;
        }
        else if (nSubID <= 0x1FFFFF)
        {
            return 3;
        }
        else if (nSubID <= 0xFFFFFFF)
        {
            return 4;
        }
        else
        {
            if (trace.general)
                trace.error("Invalid subID number: " + nSubID);
            throw new Exception("Invalid subID number: " + nSubID);
        }
    }

    /**
     * Encodes in the buffer a string representation of an Object ID.
     * @param strObjectID the ObjectID to encode.
     * @throws Exception if the Object ID is invalid.
     */
    public void encodeObjectID(String strObjectID) throws Exception
    {
        StringTokenizer tokens = new StringTokenizer(strObjectID, ".");
        int nTotal = tokens.countTokens();
        if (trace.general)
            trace.info("Encoding ObjectID: " + strObjectID + "  Token count: " + nTotal);
        try
        {
            int firstToken = Integer.parseInt(tokens.nextToken());
            int secondToken = Integer.parseInt(tokens.nextToken());
            // The first two arcs are combined as first*40+second. Example: "1.3.6" encodes 43 then
            // 6, i.e. 0x2B 0x06.
            encodeSubID(firstToken * 40 + secondToken);
            //grab the rest
            int nSubID;
            for (int inc = 3; inc <= nTotal; inc++)
            {
                nSubID = Integer.parseInt(tokens.nextToken());
                encodeSubID(nSubID);
            }
        }
        catch (Exception ex)
        {
            throw new Exception("Invalid enterprise number: " + strObjectID + " - " + ex.toString());
        }
    }

    /**
     * Encodes in the buffer the suffix sub-ID value of an Object ID.
     * @param nSubID the number to encode.
     * @throws Exception if the sub-ID is too large to encode.
     */
    public void encodeSubID(int nSubID) throws Exception
    {
        int nLength = getSubIDEncodedSize(nSubID);
        int nValue = 0;
        byte bValue = 0;
        // Bytes are written high group first; every byte except the last has its 0x80 continuation
        // bit set.
        for (int inc = nLength; inc > 0; inc--)
        {
            switch (inc)
            {
                case 1:
                    bValue = (byte)(nSubID & 0x7F);
                    writeByte(bValue);
                    break;
                case 2:
                    nValue = nSubID >> 7;
                    bValue = (byte)(nValue & 0x7F);
                    bValue |= 0x80;
                    writeByte(bValue);
                    break;
                case 3:
                    nValue = nSubID >> 14;
                    bValue = (byte)(nValue & 0x7F);
                    bValue |= 0x80;
                    writeByte(bValue);
                    break;
                case 4:
                    nValue = nSubID >> 21;
                    bValue = (byte)(nValue & 0x7F);
                    bValue |= 0x80;
                    writeByte(bValue);
                    break;
                default:
                    if (trace.general)
                        trace.error("Invalid subID size - value will be written as 0: " + nSubID);
                    throw new Exception("Invalid subID size.");
            }
        }
    }

    /**
     * Encodes any length at the current tail of the buffer using the ASN.1 encoding for length values.
     * @param length the length to encode.
     * @return the number of bytes used to encode the given length value.
     * @throws ArrayIndexOutOfBoundsException if the length exceeds the buffer size.
     */
    @SuppressWarnings({"ShiftOutOfRange"})
    public int encodeLength(int length) throws ArrayIndexOutOfBoundsException
    {
        // DER encoding
        int octetsRequired = length <= 127 ? 1 : 2;
        // For long form, the first byte is 0x80 ORed with the count of length bytes, then the
        // length follows big-endian. Example: 300 gives 0x82 0x01 0x2C.
        int octets = octetsRequired;
        if (octetsRequired > 1)
            data[tail++] = (byte)(octetsRequired | 0x80);
        octetsRequired--;
        for (; octetsRequired >= 0; octetsRequired--)
            data[tail++] = (byte)(length >>> octetsRequired * 8);
        return octets;
    }//encodeLength()

    /**
     * Encodes the next byte in the tail position of the buffer.
     * @param b the byte to encode.
     * @throws ArrayIndexOutOfBoundsException if the length exceeds the buffer size.
     */
    public void writeByte(byte b) throws ArrayIndexOutOfBoundsException
    {
        data[tail++] = b;
    }

    /**
     * Encodes an ASN.1 integer in the tail position of the buffer.
     * @param value the value to be inserted in the buffer
     * @throws ArrayIndexOutOfBoundsException if the length exceeds the buffer size.
     */
    @SuppressWarnings({"ShiftOutOfRange"})
    public void encodeInteger(int value) throws ArrayIndexOutOfBoundsException
    {
        int length = 1;
        if (value >= 0)
        {
            // Picks the fewest bytes whose top bit stays 0 for a non-negative value. Example: 128
            // needs 2 bytes, 0x00 0x80, so it is not read back as negative.
            if ((value & 0xFF800000L) != 0)
            {
                length = 4;
            }
            else if ((value & 0xFF8000L) != 0)
            {
                length = 3;
            }
            else if ((value & 0xFF80) != 0)
            {
                length = 2;
            }
        }
        else
        {
            // drop leading 0xFF bytes while the sign bit is still kept
            length = 4;
            // Example: -1 reduces to one byte 0xFF, and -129 keeps two bytes 0xFF 0x7F.
            if ((value & 0xFF800000L) == 0xFF800000L)
            {
                length--;
                if ((value & 0xFF8000L) == 0xFF8000L)
                {
                    length--;
                    if ((value & 0xFF80) == 0xFF80)
                    {
                        length--;
                    }
                }
            }
        }
        data[tail++] = 0x02;
        encodeLength(length);
        for (--length; length >= 0; --length)
        {
            data[tail++] = (byte)(value >> (length * 8));
        }
    }

    /**
     * Encodes a string in the data tail position of the buffer.
     * @param value the string to encode.
     * @throws ArrayIndexOutOfBoundsException if the data to encode exceeds the buffer size.
     */
    public void encodeString(String value)
    {
        data[tail++] = STRING_TYPE;
        // Uses the platform default charset, so non-ASCII text may encode differently between
        // hosts; the length written is the byte count, not the character count.
        byte[] bytes = value.getBytes();
        int length = bytes.length;
        encodeLength(length);
        System.arraycopy(bytes, 0, data, tail, length);
        tail += length;
    }

    /**
     * Gets the buffer data to send.  The buffer returned
     * will be the exact size of the encoded data.
     *
     * @return a new byte array containing the data headed to the output stream.
     */
    public byte[] prepareToSend()
    {
        // Copies only the bytes written so far; getBuffer returns the whole backing array
        // including unused space.
        byte[] trimmedData = new byte[tail];
        System.arraycopy(data, 0, trimmedData, 0, tail);
        return trimmedData;
    }

    /**
     * Encodes any string into this buffer
     * @param value the string to be encoded.
     */
    public void appendString(String value)
    {
        encodeString(value);
    }

    /**
     * Storage place for the data.
     */
    private byte[] data = new byte[MAX_SIZE];

    /**
     * Points to the head of the data.
     */
    private int head = 0;

    /**
     * Points to the tail of the data.
     */
    private int tail = 0;
}
