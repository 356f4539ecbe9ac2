/*
 * Converts a BACnetPriorityValue between its wire encoding and its data object, using a shared
 * singleton instance. Primitive inner values are written plainly through the any-primitive type. A
 * BACnetDateTime is wrapped in an opening and closing pair for context 1. Context 0 is refused in
 * both directions. Decoding picks its branch from the choice context, while encoding picks it from
 * the runtime class of the inner value, testing isPrimitiveType before the date-time check.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetDouble;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetInteger;
import com.callazo.green.addonsupport.bacnet.data.BACnetNull;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetPriorityValue;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class PriorityValuePropertyType extends ComplexPropertyType<BACnetPriorityValue> {
    /**
     * Shared stateless instance; the private constructor makes this the only one.
     */
    public static final PriorityValuePropertyType instance = new PriorityValuePropertyType();

    // use the singleton instance; don't instantiate
    private PriorityValuePropertyType() { }

    @Override
    public BACnetPriorityValue decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        BACnetAny value;

        // The choice context picks the branch: 0 is refused, 1 is a date-time, and every other
        // value goes to the any-primitive decoder.
        switch (decoder.getChoiceContext()) {
            case 0: // complex stuff....ugh!
                // Context 0 values are not decoded; the error carries class property and code
                // invalidDataType, so the failure reports as a wrong data type.
                throw new EncodeDecodeException("Priority Values of Complex Types not supported.", new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType,
                        "Complex Types not supported."));
            case 1:
                // The date-time sits between an opening and a closing tag for context 1, so open
                // is called before the inner decode and close after it, consuming the matching
                // closing tag before the value is built.
                decoder.forContext(1).open();
                BACnetDateTime dateTime = BACnetPropertyTypes.dateTime.decode(decoder);
                decoder.close();
                return new BACnetPriorityValue(dateTime);
            default:
                value = BACnetPropertyTypes.anyPrimitive.decode(decoder);
        }

        return new BACnetPriorityValue(value);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetPriorityValue priorityValue) throws CommException, EncodeDecodeException {

        // if the value is a simple type then ...
        BACnetAny innerValue = priorityValue.getValue();
        // The primitive check runs before the date-time check. A null inner value fails every
        // instanceof test and so reaches the exception at the end.
        boolean isAPrimitive = isPrimitiveType(innerValue);
        if (isAPrimitive) {
            BACnetPropertyTypes.anyPrimitive.encode(encoder, innerValue);
            return;
        }

        if (innerValue instanceof BACnetDateTime) {
            // Mirrors case 1 of decodeComplex: the opening tag, then the date-time, then the
            // closing tag.
            encoder.forContext(1).open();
            BACnetPropertyTypes.dateTime.encode(encoder, (BACnetDateTime) innerValue);
            encoder.close();
            return;
        }

        // Anything that is neither one of the listed primitives nor a BACnetDateTime, null
        // included, ends here.
        throw new EncodeDecodeException("Priority Values of Complex Types not supported.", new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType,
                "Complex Types not supported."));
    }

    /**
     * True when the value is an instance of one of the thirteen listed classes; this list decides
     * which values the encoder writes without a context wrapper.
     */
    private boolean isPrimitiveType(BACnetAny value) {
        return (
            (value instanceof BACnetNull) ||
            (value instanceof BACnetBoolean) ||
            (value instanceof BACnetUnsigned) ||
            (value instanceof BACnetInteger) ||
            (value instanceof BACnetReal) ||
            (value instanceof BACnetDouble) ||
            (value instanceof BACnetOctetString) ||
            (value instanceof BACnetString) ||
            (value instanceof BACnetBitString) ||
            (value instanceof BACnetEnumerated) ||
            (value instanceof BACnetDate) ||
            (value instanceof BACnetTime) ||
            (value instanceof BACnetObjectIdentifier)
        );
    }

}
