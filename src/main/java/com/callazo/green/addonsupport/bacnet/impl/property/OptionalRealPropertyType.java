/*
 * Reads and writes a real number that may be absent, with absence represented by a null element.
 * Decoding looks at the next application tag type to decide the case. Tag 0 (Null) gives the
 * shared DEFAULT instance, and tag 4 (Real) gives a wrapped real. Any other tag raises an
 * invalid-data-type error. Encoding writes nil for DEFAULT and a real otherwise.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetOptionalReal;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class OptionalRealPropertyType extends ComplexPropertyType<BACnetOptionalReal>
{
    // Tiny Class Pattern
    public final static OptionalRealPropertyType instance = new OptionalRealPropertyType();

    private OptionalRealPropertyType() { }

    @Override
    public BACnetOptionalReal decodeComplex(final DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        // The tag type is only peeked at here, and the matching type then reads the element
        // itself.
        int nextTagType = decoder.getNextTagType();
        if(nextTagType == 0) {
           // The shared DEFAULT is returned rather than a new object, so the encoder's identity
           // check recognises it on a round trip.
           return BACnetOptionalReal.DEFAULT;
        } else if (nextTagType == 4){
            return new BACnetOptionalReal(decoder.decode(RealPropertyType.instance));
        } else throw new EncodeDecodeException("Unexpected context: " + decoder.getChoiceContext(),
                new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType, "Unexpected context: " + decoder.getChoiceContext()));
    }

    @Override
    public void encodeComplex(final EncodingContext encoder, final BACnetOptionalReal value) throws CommException, EncodeDecodeException
    {
        // The comparison is by identity, so only the DEFAULT instance itself is written as nil.
        // Any other instance is written as a real.
        if(BACnetOptionalReal.DEFAULT == value) {
            encoder.nil();
        } else {
            encoder.encode(RealPropertyType.instance, value.getReal());
        }
    }

    /**
     * @return false
     */
    @Override
    public boolean isPrimitive()
    {
        // Reports the type as non-primitive even though it writes a single element.
        return false;
    }
}
