package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

/**
 * Methods at this level should make use of lower-level byte encoding and decoding.  Individual protocol
 * packets should be implemented in the respective *Packet classes that extend this.
 */
public class CMnetBuffer extends Buffer
{

    private static final CJTrace trace = new CJTrace(CMnetBuffer.class);

    /**
     * Index is the digit value; index 61 ('z') is never written by encodeGateway as a digit
     * because only values below 60 are encoded that way. indexOf gives -1 for any byte not in this
     * key.
     */
    private static String base60Key = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * CMnetBuffer constructor
     *
     * @param size in bytes
     */
    public CMnetBuffer(int size)
    {
        super(size);
    }

    /**
     * CMnetBuffer constructor
     *
     * @param existingBuffer
     */
    public CMnetBuffer(byte[] existingBuffer)
    {
        super(existingBuffer);
    }

    /**
     * CMnetBuffer constructor.  Used when incoming bytes are being added to this
     * buffer from another source.
     *
     * @param existingBuffer
     * @param head index to begin reading
     * @param tail index to begin writing
     */
    public CMnetBuffer(byte[] existingBuffer, int head, int tail)
    {
        super(existingBuffer, head, tail);
    }

    /**
     * Every CMnet write goes through this override (writeCMnetByte, writeCMnetBytes, the
     * encoders), so any base-class write failure surfaces under the CMnet error code.
     */
    public void writeByte(byte b) throws CommException
    {
        try
        {
            super.writeByte(b);
        }
        catch (CommException e)
        {
            throw new CMnetException((short) 28161);
        }
    }

    /**
     * Gets the next available byte from current read cursor.
     *
     * @return byte
     * @throws CommException if there is a read error
     */
    public byte readByte() throws CommException
    {
        try
        {
            return super.readByte();
        }
        catch (CommException e)
        {
            throw new CMnetException((short) 28162);
        }
    }

    /**
     * Return array of requested bytes at current read cursor.
     *
     * @param count the number of bytes to copy
     * @return a copy of bytes from the current buffer
     * @throws CommException if there are errors accessing the buffer
     */
    public byte[] readBytes(int count) throws CommException
    {
        try
        {
            return super.readBytes(count);
        }
        catch (CommException e)
        {
            throw new CMnetException((short) 28162);
        }
    }

    /**
     * This method is a method that is to be used *only* for writing CMnet payload and header bytes.  For normal
     * byte array writes, use one of the other write methods that call the standard writeByte method.
     *
     * @param b to be written
     * @return the unsigned value of the written byte, to be added to the checksum
     * @throws CommException if write fails
     */

    public int writeCMnetByte(byte b) throws CommException
    {
        writeByte(b);
        // Masked to 0..255 so checksum sums never go negative, e.g. 0xAC adds 172, not -84.
        return b & 0xFF;
    }


    /**
     * This method is a method that is to be used *only* for writing CMnet payload and header bytes.
     * Positions past the end of the given array are written as 0x00.
     *
     * @param bytes  to be written
     * @param offset to begin index
     * @param length of bytes to be inserted
     * @return the checksum value of the written bytes.  Note: a checksum value
     *         is not inserted in the stream.  If the checksum is needed, it must be done manually.
     * @throws CommException
     */
    public int writeCMnetBytes(byte[] bytes, int offset, int length) throws CommException
    {
        int checkSum = 0;
        for (int i = 0; i < length; i++)
        {
            // Positions past the end of the array are padded with 0x00, which adds 0 to the
            // checksum; e.g. a 2-byte array written with length 4 gives two data bytes and two
            // zeros.
            if ((offset + i) < bytes.length)
            {
                checkSum = checkSum + writeCMnetByte((bytes[offset + i]));
            }else{
                checkSum = checkSum + writeCMnetByte((byte)0);
            }
        }
        return checkSum;
    }

    /**
     * Writes the header into the space just before the read cursor, so the caller must have left
     * at least length bytes there. The checksum of the header bytes is not returned.
     */
    public void writeHeaderBytes(byte[] bytes, int length) throws CommException
    {
        int newHead = this.getReadCursor() - length;
        int tail = this.getWriteCursor();
        // Both cursors go to the header start so the following writes land in the reserved space.
        this.resetWritePointers(newHead, newHead);
        writeCMnetBytes(bytes, 0, length);
        // Restores the original write cursor so the payload is kept, and leaves reading to begin
        // at the header.
        this.resetWritePointers(newHead, tail);
    }


    /**
     * Writes the value out as Base-60 if it is less than 60, otherwise as 'z' followed by 4 hex digits.
     *
     * @param gateway value to write out to buffer
     * @throws CommException if write fails
     */
    public int encodeGateway(int gateway) throws CommException
    {
        int checkSum = 0;
        // Example: 42 is written as the single character 'g'; 75 is written as "z004B". Only the
        // low 16 bits of larger values are written.
        if (gateway < 60)
        {
            checkSum = checkSum + encodeBase60(gateway);
        }
        else
        {
            checkSum = checkSum + writeCMnetByte((byte) 'z');
            checkSum = checkSum + encodeHexDigits(gateway, 4);
        }
        return checkSum;
    }

    /**
     * Write check sum to buffer at current write cursor.
     *
     * @param checkSum value to write as 2-byte hex
     * @throws CommException
     */
    public void encodeCheckSum(byte checkSum) throws CommException
    {
        // The byte is sign-extended to int, but only its low two nibbles are written, so (byte)
        // 0xAC still gives "AC".
        encodeHexDigits(checkSum, 2);
    }

    /**
     * Write number to buffer at current write cursor. The value must
     * be between 0 and 60 for this method to write in Base 60
     *
     * @param value to write out
     * @return the checksum byte of the encoded base60 value.
     * @throws CommException if write fails or the value is out of range
     */
    public int encodeBase60(int value) throws CommException
    {
        // Accepts 0 through 60 inclusive; 60 writes 'y'.
        if ((value < 0) || (value > 60))
        {
            throw new CMnetException((short) 28170);
        }

        int checkSum = writeCMnetByte((byte) (base60Key.charAt(value)));

        return checkSum;
    }

    /**
     * Write given bytes as hex digits from the current write point.
     *
     * @param data pairs of bytes to write as 2-byte to represent one byte
     * @return the checksum byte of the encoded value
     * @throws CommException
     */
    public int encodeHexDigits(byte[] data) throws CommException
    {
        int checkSum = 0;
        for (int i = 0; i < data.length; i++)
        {
            checkSum += encodeHexDigits(data[i], 2);
        }

        if (trace.detail)
        {
            trace.info("Buffer after encode is: " + this);
        }
        return checkSum;
    }

    /**
     * Take a number and convert to the hex-encoded string equivalent
     * and write the string out to the buffer.
     * For example, the integer 64697 would be written as the string "FCB9".
     *
     * @param numDigits is the length of the encoded string -- the number of encoded digits to write out
     * @param value     to write out to buffer
     * @return the checksum byte of the encoded value
     * @throws CommException if write fails
     */
    public int encodeHexDigits(int value, int numDigits) throws CommException
    {
        byte[] data = new byte[numDigits];
        for (int i = 0; i < numDigits; i++)
        {
            // Takes nibble i counting from the least significant and stores it right to left, so
            // the most significant digit comes first. Digits above numDigits are dropped, e.g.
            // 0x12345 with 4 digits gives "2345".
            byte b = (byte) ((value & (0xF << (i * 4))) >>> (i * 4));
            // forDigit returns lowercase letters; the protocol text uses 'A'..'F'.
            data[numDigits - 1 - i] = (byte) Character.toUpperCase(Character.forDigit(b, 16));
        }
        return writeCMnetBytes(data, 0, numDigits);
    }

    /**
     * Write a given value to the current buffer as decimal ASCII digits,
     * left-padded with '0' to the requested number of digits.
     *
     * @param value     to be encoded into bytes using ASCII encoding
     * @param numDigits is the length of the encoded string -- the number of encoded digits to write out
     * @return the checksum byte of the encoded value
     * @throws CommException  if write fails
     */
    public int encodeDigitsAsASCII(int value, int numDigits) throws CommException
    {
        String valueStr = String.valueOf(value);
        valueStr = valueStr.toUpperCase();
        StringBuffer buffer = new StringBuffer(valueStr);
        while (buffer.length() < numDigits)
        {
            buffer.insert(0, '0');
        }
        // The offset keeps only the rightmost numDigits characters, so 7 with 3 digits gives "007"
        // and 1234 with 2 digits gives "34".
        return writeCMnetBytes(buffer.toString().getBytes(), buffer.length() - numDigits, numDigits);

    }

    public int encodeReal(float value) throws CommException
    {
        int checkSum = 0;

        // IEEE 754 bit pattern as 8 hex digits, e.g. 1.0f gives "3F800000".
        int bits = Float.floatToIntBits(value);
        checkSum = encodeHexDigits(bits, 8);

        return checkSum;
    }

    public int encodeDate(CJDateContent date) throws CommException
    {
        int checkSum = 0;
        if (trace.general)
        {
            trace.error("encodeDate is not implemented yet.");
        }
        return checkSum;
    }

    public int encodeTime(CJTimeContent time) throws CMnetException
    {
        int checkSum = 0;
        if (trace.general)
        {
            trace.info("encodeTime is not implemented yet.");
        }
        return checkSum;
    }

    public int encodeASCII(String value) throws CommException
    {
        // getBytes() uses the platform default charset. The count is in chars, so a longer byte
        // form is cut and a shorter one is padded with 0x00.
        return writeCMnetBytes(value.getBytes(), 0, value.length());
    }

    public int encodeHeatCoolAddress(int module, int fb) throws CommException
    {
        int checkSum = 0;
        if (trace.general)
        {
            trace.error("encodeHeatCoolAddress is not implemented yet.");
        }
        return checkSum;
    }

    public int encodeCommand(String command) throws CommException
    {
        int checkSum = 0;
        checkSum = encodeASCII(command);
        return checkSum;
    }

    public int encodeCommand(int command) throws CommException
    {
        int checkSum = 0;
        if (trace.general)
        {
            trace.error("encodeCommand(int) is not implemented yet.");
        }
        return checkSum;
    }


    public byte[] decodeHexDigits(int count) throws CommException
    {
        // count is in bytes, and each byte takes two hex characters; the result is capped at half
        // the buffer size. Example: count 2 over "01F4" gives {0x01, 0xF4}.
        int bufferSize = getBufferSize() / 2;
        int size = Math.min(count, bufferSize);
        byte[] newBytes = new byte[size];
        byte one = 0;
        byte two = 0;

        try
        {
            for (int i = 0; i < size; i++)
            {
                one = (byte) Character.digit(((char) readByte()), 16);
                two = (byte) Character.digit(((char) readByte()), 16);
                newBytes[i] = (byte) ((one << 4) + two);
            }

            return newBytes;
        }
        catch (CommException e)
        {
            // A failed read part-way through discards the bytes decoded so far.
            throw new CMnetException((short) 28163);
        }

    }

    /**
     * Parses a hex digit string given as a named field and converts it to a string.
     *
     * @param count is number of bytes (not characters) to parse.
     * @return String value of encoded hex digit string.
     * @throws CommException if fails
     */
    public String decodeHexDigitsAsString(int count) throws CommException
    {
        byte[] newBytes = decodeHexDigits(count);
        count = newBytes.length;
        // Setting count ends the loop, so the string stops at the first 0x00 byte, as a C string
        // would.
        for (int i = 0; i < count; i++)
        {
            if (newBytes[i] == 0)
            {
                count = i;
            }
        }
        return new String(newBytes, 0, count).trim();
    }


    /**
     * Decodes a single hex digit character.
     *
     * @return value of the decoded hex digit.
     * @throws CommException if fails
     */
    public byte decodeHexDigit() throws CommException
    {
        // An empty buffer is reported with its own code instead of the general read error.
        if (!hasMore())
        {
            throw new CMnetException((short) 100);
        }
        try
        {
            byte newByte = (byte) Character.digit(((char) readByte()), 16);
            return newByte;
        }
        catch (CommException e)
        {
            throw new CMnetException((short) 28163);
        }
    }


    public int decodeInteger(int count) throws CommException
    {
        byte[] newBytes = decodeHexDigits(count);
        int length = newBytes.length;
        int newInteger = 0;
        int i = 0;
        // Big-endian: the first decoded byte is the most significant, e.g. "01F4" with count 2
        // gives 500. Use a count of at most 4 to fit an int.
        for (int j = (length - 1); j >= 0; j--)
        {
            newInteger |= ((newBytes[i++] & 0xFF) << (j * 8));
        }
        return newInteger;
    }

    /**
     * Decodes the given # of bytes as an IEEE floating point value.
     * It automatically sets the current read cursor to the end of the
     * real value in the buffer.
     *
     * @param count the size in number of bytes to use to represent the decoded float value.
     * @return returns the decoded floating point value.
     * @throws CommException
     */
    public float decodeReal(int count) throws CommException
    {
        // Pass 4 for a 32-bit float; this mirrors encodeReal.
        int intValue = decodeInteger(count);
        float value = Float.intBitsToFloat(intValue);
        return value;
    }


    /**
     * Parse bytes of data for date (assumes 2 bytes/4 hex digits representing
     * a julian day number)
     *
     * @throws CommException
     */
    public CJDateContent decodeDate() throws CommException {
        // Four hex characters hold the day number; the time part is set to 0.
        int date = decodeInteger(2);
        CJTimeStamp timestamp = new CJTimeStamp();
        timestamp.fromJulian(date, 0);
        return timestamp.getDateContent();
    }

    public CJTimeContent decodeTime(boolean withSeconds) throws CommException {
        int seconds = 0;
        // Four hex characters go in as the time part with a day of 0. The optional two further hex
        // characters are added straight into the second field.
        int time = decodeInteger(2);
        if (withSeconds) {
          seconds = decodeInteger(1);
        }
        CJTimeStamp timestamp = new CJTimeStamp();
        timestamp.fromJulian(0, time);
        timestamp.getTimeContent().second += seconds;
        return timestamp.getTimeContent();
    }

    /**
     * Read 'z' followed by hex digits if the gateway is >= 60, a single base-60 character if < 60
     *
     * @return returns integer value of gateway portion
     * @throws CommException
     */
    public int decodeGateway() throws CommException
    {
        int gateway = 0;
        byte tester = readByte();
        // Mirror of encodeGateway: 'z' is followed by 4 hex characters read as a big-endian 16-bit
        // value.
        if (tester == 'z')
        {
            byte[] gatewayBytes = decodeHexDigits(2);
            int length = gatewayBytes.length;
            int i = 0;
            for (int j = (length - 1); j >= 0; j--)
            {
                gateway |= ((gatewayBytes[i++] & 0xFF) << (j * 8));
            }
        }
        else
        {
            // Returns -1 when the byte is not in base60Key.
            gateway = base60Key.indexOf(tester);
        }

        return gateway;

    }

    public int decodeBase60() throws CommException
    {
        byte tester = readByte();
        return base60Key.indexOf(tester);
    }

    /**
     * Get number bytes equal to the size from the buffer continuing from
     * the current buffer readcursor.  Updates the buffer read cursor's offset.
     *
     * @param size
     * @return String the string in the encoded bytes from the buffer
     */
    public String decodeASCII(int size) throws CommException
    {
        StringBuffer buffer = new StringBuffer();
        // Always consumes exactly size bytes. 0x00 bytes are dropped and surrounding whitespace is
        // trimmed.
        for (int i = 0; i < size; i++)
        {
            byte c = readByte();
            if (c != 0)
            {
                buffer.append((char) c);
            }
        }
        return buffer.toString().trim();
    }

    /**
     * For debug purposes only.  Converts buffer to a String.  May be used for
     * ASCII buffers, but not for byte arrays where the values of the bytes are
     * not intended to be interpreted as ASCII characters.
     *
     * @return the string representation of the buffer
     */
    public String toString()
    {
        return new String(getData());
    }

    public char decodeChar() throws CommException
    {
        return (char) readByte();
    }

    /**
     * Self-check: prints each expected string beside the encoded result.
     */
    public static void main(String[] args)
    {
        try
        {
            byte[] start = { 0x01, 0x12, (byte)0xAC, (byte)0xB4 };
            byte[] end = { '0', '1', '1', '2', 'A', 'C', 'B', '4' };

            CMnetBuffer buffer = new CMnetBuffer(start.length * 2);
            buffer.encodeHexDigits(start);
            byte[] result = buffer.getData();
            System.out.println("Start: " + CJIO.byteArrayToString(start) + " end: " + new String(end) + " result: " + new String(result));

            buffer = new CMnetBuffer(8);
            int value = 0xA25C;
            buffer.encodeHexDigits(value, 4);

            result = buffer.getData();
            System.out.println("Expecting: A25C. Result: " + new String(result));

            buffer = new CMnetBuffer(8);
            value = 11;
            buffer.encodeDigitsAsASCII(value, 2);

            result = buffer.getData();
            System.out.println("Expecting: 11. Result: " + new String(result));

        }
        catch (Exception e)
        {
            System.out.println("Error: " + e);
        }
    }
}
