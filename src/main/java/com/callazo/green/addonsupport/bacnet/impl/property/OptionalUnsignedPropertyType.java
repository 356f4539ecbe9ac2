/*
 * Reads and writes an unsigned number that may be absent, with absence represented by a null
 * element. Decoding looks at the next application tag type to decide the case. Tag 0 (Null) gives
 * the shared DEFAULT instance, and tag 2 (Unsigned) gives a wrapped unsigned. Any other tag raises
 * an invalid-data-type error that names the current choice context. Encoding writes nil for
 * DEFAULT and an unsigned otherwise.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetOptionalUnsigned;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class OptionalUnsignedPropertyType extends ComplexPropertyType<BACnetOptionalUnsigned>
{
    // Tiny Class Pattern
    public final static OptionalUnsignedPropertyType instance = new OptionalUnsignedPropertyType();

    private OptionalUnsignedPropertyType() { }

    @Override
    public BACnetOptionalUnsigned decodeComplex(final DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        // The tag type is only peeked at here, and UnsignedPropertyType then reads the element
        // itself.
        int nextTagType = decoder.getNextTagType();
        if(nextTagType == 0) {
           // The shared DEFAULT is returned, so the encoder's identity check sees it and writes
           // nil again on re-encoding.
           return BACnetOptionalUnsigned.DEFAULT;
        } else if (nextTagType == 2){
            return new BACnetOptionalUnsigned(decoder.decode(UnsignedPropertyType.instance));
        } else throw new EncodeDecodeException("Unexpected context: " + decoder.getChoiceContext(),
                new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType, "Unexpected context: " + decoder.getChoiceContext()));
    }

    @Override
    public void encodeComplex(final EncodingContext encoder, final BACnetOptionalUnsigned value) throws CommException, EncodeDecodeException
    {
        // The comparison is by identity, so only the DEFAULT instance itself becomes nil. Any
        // other instance is written as an unsigned.
        if(BACnetOptionalUnsigned.DEFAULT == value) {
            encoder.nil();
        } else {
            encoder.encode(UnsignedPropertyType.instance, value.getUnsigned());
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
