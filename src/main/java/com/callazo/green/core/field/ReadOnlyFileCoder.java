/*
 * Decodes one value read from a field buffer into its string form. readFile maps the BACnet data
 * type to a core data type code and sends the buffer to a type-specific reader. Each reader
 * consumes bytes according to the size, encoding and endianness given. Several readers return null
 * for NaN values or for reserved null patterns. Communication failures and other exceptions become
 * CJException, while a zombie session error is logged and returns null. A single shared instance
 * is reached through getCoder.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.data.BacnetAndCoreDataTypesMap;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.Nullable;

/**
 * Coder that decodes values read from a buffer into strings.
 */
public class ReadOnlyFileCoder extends Coder {
    private static final CJTrace trace = new CJTrace(ReadOnlyFileCoder.class);

    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static ReadOnlyFileCoder theCoder = new ReadOnlyFileCoder();

    public static final String BACNET_URL_PREFIX = "bacnet://";
    public static final String EXP_URL_PREFIX = "exp:";
    public static ReadOnlyFileCoder getCoder() {
        return theCoder;
    }

    /**
     * Singleton constructor - use {@link #getCoder} to get an instance.
     */
    private ReadOnlyFileCoder() {}

    /**
     * Reads the file and returns the value as a string
     */
    @Nullable
    public String readFile(CoreNode node, Buffer buffer, int size,
                         int bacnetDataType, Encoding encoding,
                         Buffer.Endian endian) throws CJException {
        String s;
        try {

            // convert from the bacnet data type to the core data type
            short baseDataType = BacnetAndCoreDataTypesMap.getCoreDataType((byte) bacnetDataType);
            // Codes 1 to 12 each go to one reader; code 13 returns null without consuming any
            // bytes, and codes 0 and unknown codes throw.
            switch (baseDataType) {
                case 0:
                    throw new CJException("readFile: can't handle COMPLEX datatype! ");
                case 1:
                    return readBoolean(node, buffer, size, encoding, endian);
                case 2:
                    return readBitString(buffer, endian);
                case 3:
                    return readUnsigned(node, buffer, size, encoding, endian);
                case 4:
                    return readInteger(node, buffer, size, endian);
                case 5:
                    return readReal(buffer, size, encoding, endian);
                case 6:
                    return readDouble(buffer, endian);
                case 7:
                    return readOctetString(buffer, size);
                case 8:
                    return readString(buffer, size, encoding, endian);
                case 9:
                    return readEnumerated(buffer, size, encoding, endian);
                case 10:
                    return readDate(buffer, encoding, endian);
                case 11:
                    return readTime(buffer, encoding, endian);
                case 12:
                    return readObjId(buffer, endian);
                case 13:
                    return null;
                default:
                    throw new CJException("readFile: can't handle data type " + baseDataType);
            }
        } catch(CommException e) {
            s = "readFile: value was not made fresh due to a translation problem of the field data.";
            if(trace.general) trace.error(s, e);
            throw new CJException(s, e);

        } catch(CoreDataSession.ZombieException zex) {
            s = "readFile: Zombie occurred while processing buffer "+buffer+".  We are ignoring this error.";
            if(trace.general) trace.error(s, zex);
            return null;

        } catch(Exception ex) {
            s = "readFile: exception occurred while processing buffer"+buffer;
            if(trace.general) trace.error(s, ex);
            throw new CJException(s, ex);

        }
    }


    private String readObjId(Buffer buffer, Buffer.Endian endian) throws CommException {
        // Reads four unsigned bytes and casts them to int before formatting, so values with the
        // top bit set are passed as negative ints.
        return BACnet.intToString((int)buffer.readUnsBytesIntoLong(4, endian));
    }

    private String readTime(Buffer buffer, Encoding encoding, Buffer.Endian endian)
            throws CommException {
        if ((encoding == Encoding.ENCODING_EMSTIME) ||
                (encoding == Encoding.ENCODING_MINTIME) ||
                (encoding ==Encoding.ENCODING_EMSTIMENULL)) {
            // These three encodings use a 2-byte value; for ENCODING_EMSTIMENULL, 0xffff means no
            // time, and the CJTimeContent is then formatted without being set.
            int emstime = (int)buffer.readUnsBytesIntoLong(2, endian);
            CJTimeContent tc = new CJTimeContent();
            if ((encoding != Encoding.ENCODING_EMSTIMENULL) || (emstime != 0xffff))
                tc.fromJulian(emstime);
            return tc.toString();
        } else {
            CJTimeContent tc = new CJTimeContent();
            // Other encodings read 4 bytes in ASN form.
            tc.fromASN(buffer.readUnsBytesIntoArray(4, endian));
            return tc.toString();
        }
    }

    private String readDate(Buffer buffer, Encoding encoding, Buffer.Endian endian)
            throws CommException {
        if (encoding == Encoding.ENCODING_EMSDATE) {
            int mydate = (int)buffer.readUnsBytesIntoLong(2, endian);
            // In the 2-byte date encoding, 0x8000, 0xffff and 0 are all treated as no date and
            // return null.
            if ((mydate != 0x8000) && (mydate != 0xffff) && (mydate != 0)) {
                CJDateContent dc = new CJDateContent();
                dc.fromJulian(mydate);
                return dc.toString();
            } else {
                return null;
            }
        } else {
            CJDateContent dc = new CJDateContent();
            dc.fromASN(buffer.readUnsBytesIntoArray(4, endian));
            return dc.toString();
        }
    }

    private String readEnumerated(Buffer buffer, int size, Encoding encoding, Buffer.Endian endian)
            throws CommException {
        // A REAL-encoded enumeration is a 4-byte float truncated toward zero, so 3.9 gives "3";
        // NaN gives null.
        if (encoding == Encoding.ENCODING_REAL) {
            long longValue = buffer.readUnsBytesIntoLong(4, endian);
            float value = Float.intBitsToFloat((int)longValue);
            if (Float.isNaN(value))
                return null;
            else
                return Integer.toString((int)value);
        } else { // ordinary interpretation of unsigned
            int value = (int)buffer.readUnsBytesIntoLong(size, endian);
            // invalidIntValue decides, from the size, whether the raw value is a null pattern.
            if (invalidIntValue(size, value))
                return null;
            else return Integer.toString(value);
        }

    }

    private String readString(Buffer buffer, int size, Encoding encoding, Buffer.Endian endian)
            throws CJException {
        String readVal = null;
        Encoding originalEncoding = encoding;
        encoding = checkDeprecated(encoding);
        if (encoding == Encoding.ENCODING_EMSSTR) {
            // must be written to strip nulls
            byte[] mybytes = buffer.readBytes(size);
            for (int i=0; i<size; i++) {
                if (mybytes[i] == 0) {
                    size = i;
                }
            }
            readVal = new String(mybytes, 0, size).trim();
        } else if (encoding == Encoding.ENCODING_CS) {
            // The CS layout is a 2-byte maximum length, a 2-byte current length, an unused byte
            // and a character-set byte, followed by the characters.
            int mpxmax = (int)buffer.readUnsBytesIntoLong(2, endian);
            int mpxcurr = (int)buffer.readUnsBytesIntoLong(2, endian);
            buffer.readByte();  // byte 3 not used!
            byte mpxset = buffer.readByte();
            readVal = readCharacterString(buffer, mpxset, mpxcurr);
            // Skips the padding between the current and maximum length so the buffer ends past the
            // whole fixed-size field.
            buffer.readBytes(mpxmax - mpxcurr);
        } else if (encoding == Encoding.ENCODING_VCS) {
            // VCS starts with six extra header bytes, which are read and discarded before the same
            // layout as CS.
            buffer.readUnsBytesIntoLong(4, endian);
            buffer.readUnsBytesIntoLong(2, endian);
            int mpxmax = (int)buffer.readUnsBytesIntoLong(2, endian);
            int mpxcurr = (int)buffer.readUnsBytesIntoLong(2, endian);

            buffer.readByte();  // byte 3 not used!
            byte mpxset = buffer.readByte();
            readVal = readCharacterString(buffer, mpxset, mpxcurr);
            buffer.readBytes(mpxmax - mpxcurr);
        } else {
            // Reached for any encoding other than these three after checkDeprecated has mapped it.
            throw new CJException("Invalid encoding '"+encoding);
        }
        return readVal;
    }


    private String readOctetString(Buffer buffer, int size)
            throws CommException {
        return CJIO.byteArrayToString(buffer.readBytes(size));
    }

    private String readDouble(Buffer buffer, Buffer.Endian endian)
            throws CommException {
        double value = Double.longBitsToDouble(buffer.readUnsBytesIntoLong(8, endian));
        if (Double.isNaN(value))
            return null;
        else
            return Double.toString(value);
    }

    private String readReal(Buffer buffer, int size, Encoding encoding, Buffer.Endian endian)
            throws CommException {
        if (encoding == Encoding.ENCODING_EMSFLT) {
            // The EMS float is signed and sized by the caller, and the converted value is divided
            // by 16, so 40.0 yields "2.5".
            long test = buffer.readSignedBytesIntoLong(size, endian);
            float myvalue = getFloatFromLong(test, size);
            return Float.toString(myvalue/16);
        } else {
            // ordinary interpretation of real
            long longValue = buffer.readUnsBytesIntoLong(4, endian);
            float value = Float.intBitsToFloat((int)longValue);
            if (Float.isNaN(value))
                return null;
            else
                return Float.toString(value);
        }
    }

    private String readInteger(CoreNode node, Buffer buffer, int size, Buffer.Endian endian)
            throws CommException {
        long value = buffer.readSignedBytesIntoLong(size, endian);
        if (getIsAllowNull(node)) {
            // The null pattern is the minimum signed value for the size: for size 2, 1 << 15
            // sign-extended is -32768.
            if (value == Buffer.signExtendBytes(1L << ((size * 8) - 1), size))
                return null;
            else
                return Integer.toString((int)value);
        } else {
            return Integer.toString((int)value);
        }
    }

    private String readUnsigned(CoreNode node, Buffer buffer, int size, Encoding encoding, Buffer.Endian endian)
            throws CommException {
        if (encoding == Encoding.ENCODING_REAL) {
            long longValue = buffer.readUnsBytesIntoLong(4, endian);
            float value = Float.intBitsToFloat((int)longValue);
            if (Float.isNaN(value))
                return null;
            else
                return toUnsignedString((int)value);
        } else { // ordinary interpretation of unsigned
            long value = buffer.readUnsBytesIntoLong(size, endian);
            long extended = Buffer.signExtendBytes(value, size);
            // Widening the int literal 0xffffffff gives -1L, so this matches only when the
            // sign-extended value is -1, as when every byte read is 0xff.
            if (getIsAllowNull(node)) {
                if (extended == 0xffffffff)
                    return null;
                else
                    return toUnsignedString((int)value);
            } else {
                return toUnsignedString((int)value);
            }
        }
    }

    /**
     * Converts a signed int into its unsigned value.
     *
     * @param val value to be interpreted as unsigned.
     *
     * @return the unsigned value of the number as a string.
     */
    private String toUnsignedString(int val) {
        // Masking with 0xFFFFFFFFL drops the sign extension, so -1 becomes "4294967295".
        final long newval = val & 0xFFFFFFFFL;
        return Long.toString(newval);
    }

    private String readBitString(Buffer buffer, Buffer.Endian endian)
            throws CommException {
        int value = (int)buffer.readUnsBytesIntoLong(1, endian);
        StringBuffer myValue = new StringBuffer();
        // Bit 0 is written first, so 0x05 becomes "10100000"; only one byte is read.
        for (int bitno=0; bitno<8; bitno++) {
            String toAppend =  ((value & (1 << bitno)) == (1 << bitno)) ? "1" : "0";
            myValue.append(toAppend);
        }
        return myValue.toString();
    }

    private String readBoolean(CoreNode node, Buffer buffer, int size, Encoding encoding, Buffer.Endian endian)
            throws CommException {
        // A REAL-encoded boolean is false when the float truncates to 0, so 0.5 reads as "false";
        // NaN gives null.
        if (encoding == Encoding.ENCODING_REAL) {
            long longValue = buffer.readUnsBytesIntoLong(4, endian);
            float value = Float.intBitsToFloat((int)longValue);
            if (Float.isNaN(value)) {
                return null;
            } else {
                if ((int)value == 0)
                    return "false";
                else
                    return "true";
            }
        } else {
            int value = (int)buffer.readUnsBytesIntoLong(size, endian);
            if (getIsAllowNull(node)) {
                // When nulls are allowed, a low byte of 0xff means null and takes priority over
                // the true/false test.
                if ((value & 0xff) == 0xff)
                    return null;
                else if (value == 0)
                    return "false";
                else
                    return "true";

            } else {
                // Any nonzero value reads as "true".
                if (value == 0)
                    return "false";
                else
                    return "true";
            }
        }
    }
}
