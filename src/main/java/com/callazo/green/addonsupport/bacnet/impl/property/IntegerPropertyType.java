/*
 * Encodes and decodes a signed integer, keeping it in the narrowest holder that fits its encoded
 * length: an int, a long or a BigInteger.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetInteger;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

import java.math.BigInteger;

public class IntegerPropertyType extends PrimitivePropertyType<BACnetInteger>
{
    public static final IntegerPropertyType instance = new IntegerPropertyType();

    private IntegerPropertyType()
    {
    }

    @Override
    public BACnetInteger decodePrimitive(DecodingContext decode) throws EncodeDecodeException
    {
        // EncodeDecodeException allowed but not expected
        byte[] bytes = decode.integerAsBytes();

        // The holder is chosen by byte count: up to 4 bytes go to an int, 5 to 8 bytes to a long,
        // and anything longer to a BigInteger. Here the conversions are passed true, where the
        // enumerated type passes false.
        if (bytes.length <= 4)            // Simple int
            return new BACnetInteger(decode.convertToInt(bytes, true));
        if (bytes.length <= 8)            // Simple long
            return new BACnetInteger(decode.convertToLong(bytes, true));
        // new BigInteger(bytes) reads the bytes as two's complement, so a leading byte with its
        // top bit set gives a negative value.
        return new BACnetInteger(new BigInteger(bytes));   // Complex BigInt
    }

    /**
     * Encode mirrors decode. For large values toByteArray gives minimal two's complement bytes,
     * including any leading zero byte needed to keep a positive value positive. Unlike the
     * enumerated type, those bytes are passed on as they are.
     */
    @Override
    public void encodePrimitive(EncodingContext encode, BACnetInteger value) throws EncodeDecodeException
    {
        // EncodeDecodeException allowed but not expected
        if (value.isSimpleInt())
            encode.integerAsInt(value.asInt());
        else
        if (value.isSimpleLong())
            encode.integerAsLong(value.asLong());
        else
            encode.integerAsBytes(value.getBigInteger().toByteArray());
    }
}
