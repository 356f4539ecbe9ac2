package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

import java.math.BigInteger;
import java.util.Arrays;

public class EnumeratedPropertyType extends PrimitivePropertyType<BACnetEnumerated>
{
    public final static EnumeratedPropertyType instance = new EnumeratedPropertyType();

    private EnumeratedPropertyType()
    {
    }

    @Override
    public BACnetEnumerated decodePrimitive(DecodingContext decode) throws EncodeDecodeException
    {
        // EncodeDecodeException allowed but not expected
        byte[] bytes = decode.enumeratedAsBytes();

        // This is funky - note that we are being required to convert signed bytes into unsigned integer data.
        // BigInteger handles this correctly.

        if (bytes.length <= 4)            // Simple int - use unsigned as if signed value
            return decodeForInt(decode.convertToInt(bytes, false));
        // Five to eight bytes go through a long; a set top bit makes it negative, which
        // decodeForLong turns back into the unsigned value.
        if (bytes.length <= 8)            // Simple long - use unsigned as if signed value
            return decodeForLong(decode.convertToLong(bytes, false));
        // More than eight bytes: signum 1 reads the bytes as an unsigned magnitude, so 0xFF 0x00
        // gives 65280, not a negative number.
        return new BACnetEnumerated(new BigInteger(1, bytes));   // Complex BigInt
    }

    private BACnetEnumerated decodeForInt(int value)
    {
        // Convert 2's complement integer to long
        if (value < 0)
            return new BACnetEnumerated((long)value & 0xffffffffL);
        else
            return new BACnetEnumerated(value);
    }

    private BACnetEnumerated decodeForLong(long value)
    {
        // A long cannot hold values of 2^63 or more, so the low 63 bits are kept and bit 63 is set
        // on a BigInteger; -1L becomes 2^64 - 1.
        if (value < 0)      // must use a big int
            return new BACnetEnumerated(BigInteger.valueOf(value & Long.MAX_VALUE).setBit(63));
        else
            return new BACnetEnumerated(value);
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetEnumerated value) throws EncodeDecodeException
    {
        // EncodeDecodeException allowed but not expected

        // BacnetEnumerated unsigned data - need to manage properly to encode in 2's complement
        if (value.isSimpleInt())
            encode.enumeratedAsInt(value.asInt());
        else
        if (value.isSimpleLong())
            encode.enumeratedAsLong(value.asLong());
        else
        {
            // toByteArray is two's complement, so a value with its top bit set gets an extra
            // leading zero byte; 2^64 gives 0x01 then eight zeros, with no leading zero.
            byte[] bytes = value.getBigInteger().toByteArray();

            // Dropping the leading zero keeps the unsigned encoding minimal; decode reads the
            // bytes back as unsigned, so the value survives the round trip.
            if (bytes[0] == 0)        // this might mean we have a positive big int that was encoded in 2's compliment
                encode.enumeratedAsBytes(Arrays.copyOfRange(bytes, 1, bytes.length));
            else
                encode.enumeratedAsBytes(bytes);
        }
    }
}
