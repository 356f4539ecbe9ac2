/*
 * Maps BACnet unsigned integers between raw content bytes and BACnetUnsigned, choosing the
 * narrowest Java type that can hold the value. Content of up to four bytes goes through int, up to
 * eight through long, and anything longer through BigInteger. A value whose top bit would make the
 * Java type negative is widened so the result stays non-negative.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

import java.math.BigInteger;
import java.util.Arrays;

public class UnsignedPropertyType extends PrimitivePropertyType<BACnetUnsigned>
{
    public static final UnsignedPropertyType instance = new UnsignedPropertyType();

    private UnsignedPropertyType()
    {
    }

    @Override
    public BACnetUnsigned decodePrimitive(DecodingContext decode) throws EncodeDecodeException
    {
        byte[] bytes = decode.unsignedAsBytes();
        if (bytes.length <= 4)
            return decodeForInt(decode.convertToInt(bytes, false));
        if (bytes.length <= 8)
            return decodeForLong(decode.convertToLong(bytes, false));
        return new BACnetUnsigned(new BigInteger(1, bytes));
    }

    private BACnetUnsigned decodeForInt(int value)
    {
        // A negative int here means the high bit of a four-byte value was set, and masking into a
        // long recovers it; for example, -1 becomes 4294967295.
        if (value < 0)
            return new BACnetUnsigned(value & 0x00000000ffffffffL);
        else
            return new BACnetUnsigned(value);
    }

    private BACnetUnsigned decodeForLong(long value)
    {
        // Clearing bit 63 and then setting it again on a BigInteger keeps the magnitude unsigned;
        // for example, a long of -1 becomes 18446744073709551615.
        if (value < 0)
            return new BACnetUnsigned(BigInteger.valueOf(value & 0x7fff_ffff_ffff_ffffL).setBit(63));
        else
            return new BACnetUnsigned(value);
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetUnsigned value) throws EncodeDecodeException
    {
        if (value.isSimpleInt())
        {
            encode.unsignedAsInt(value.asInt());
        }
        else if (value.isSimpleLong())
        {
            encode.unsignedAsLong(value.asLong());
        }
        else
        {
            byte[] bytes = value.getBigInteger().toByteArray();
            // toByteArray adds a leading zero sign byte when the top bit is set; for example,
            // 2^64-1 gives nine bytes starting with 00. That byte is dropped so only magnitude
            // bytes are written.
            if (bytes[0] == 0)
                encode.unsignedAsBytes(Arrays.copyOfRange(bytes, 1, bytes.length));
            else
                encode.unsignedAsBytes(bytes);
        }
    }
}
