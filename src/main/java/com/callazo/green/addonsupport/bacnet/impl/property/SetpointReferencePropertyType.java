/*
 * Reads and writes a BACnetSetpointReference, whose content always sits inside an opening and
 * closing tag pair for context 0. An empty pair means there is no reference; otherwise a
 * BACnetObjectPropertyReference sits between the tags.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetSetpointReference;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class SetpointReferencePropertyType extends ComplexPropertyType<BACnetSetpointReference> {

    public static final SetpointReferencePropertyType instance = new SetpointReferencePropertyType();

    // use the singleton instance instead; don't instantiate
    private SetpointReferencePropertyType() {
    }


    @Override
    public BACnetSetpointReference decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        // Anything other than context 0 at this point is rejected with a reject-class invalid-tag
        // error.
        if (decoder.isContext(0)) {
            decoder.forContext(0).open();

            // A closing tag directly after the opening one means the pair is empty, which gives a
            // setpoint reference with no property reference.
            if (decoder.isClose())
                return new BACnetSetpointReference();
            else {
                BACnetObjectPropertyReference objectPropertyReference = decoder.decode(BACnetPropertyTypes.objectPropertyReference);
                return new BACnetSetpointReference(objectPropertyReference);
            }
        }
        else {
            throw new EncodeDecodeException("Invalid encoding.", new BACnetException(ErrorClasses.reject, ErrorCodes.rejectInvalidTag, "Invalid encoding."));
        }
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetSetpointReference bacnetSetpointReference) throws CommException, EncodeDecodeException {
        // With a reference, the object property reference is written between the opening and
        // closing tags. Without one, an empty pair is written, so decodeComplex finds the close at
        // once.
        if (bacnetSetpointReference.hasPropertyReference()) {
            encoder.forContext(0).open();
            encoder.encode(BACnetPropertyTypes.objectPropertyReference, bacnetSetpointReference.getPropertyReference());
            encoder.close();
        } else {
            encoder.forContext(0).open().close();
        }

    }
}
