/*
 * Encodes and decodes a name-value pair: a name under context tag 0, optionally followed by one
 * value. Decoding reads the name and stops at a closing tag when no value follows. Otherwise it
 * reads one primitive through AnyPrimitivePropertyType and merges a date followed by a time into a
 * date-time. Encoding keeps the same layout: it writes the name, writes nothing more for the null
 * singleton, and otherwise writes a primitive or a date-time, rejecting any other type. The
 * constructor is private, so the static instance is the only object.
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
import com.callazo.green.addonsupport.bacnet.data.BACnetNameValue;
import com.callazo.green.addonsupport.bacnet.data.BACnetNull;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class NameValuePropertyType extends ComplexPropertyType<BACnetNameValue>
{
    // Tiny Class Pattern
    public static NameValuePropertyType instance = new NameValuePropertyType();

    private NameValuePropertyType() { }

    @Override
    public BACnetNameValue decodeComplex(final DecodingContext decoder) throws CommException, EncodeDecodeException {
        // The name is read under context 0 before anything else, and any value comes after it.
        final BACnetString name = decoder.forContext(0).string();
        // A closing tag right after the name means the pair carries no value, so only the name is
        // kept.
        if(decoder.isClose()) {
            return new BACnetNameValue(name);
        }
        // The encoder also switches to context -1 before writing the value, so both directions
        // handle the value under the same setting.
        decoder.forContext(-1);

        final BACnetAny value = decoder.decode(AnyPrimitivePropertyType.instance);
        // A date followed by a time is combined into a date-time; otherwise the date alone is kept
        if (value instanceof BACnetDate) {
            try {
                // For a date, the next element is read as well. If it is a BACnetTime, the two
                // become one date-time, so a date followed by a time gives one pair value rather
                // than two. If the read throws or the cast fails, the catch falls through and the
                // date alone is returned.
                final BACnetAny value2 = decoder.decode(AnyPrimitivePropertyType.instance);
                final BACnetDateTime dt = new BACnetDateTime((BACnetDate)value, (BACnetTime) value2);
                return new BACnetNameValue(name, dt);
            } catch (Exception ignored) { }
        }
        return new BACnetNameValue(name, value);
    }

    @Override
    public void encodeComplex(final EncodingContext encoder, final BACnetNameValue value) throws CommException, EncodeDecodeException {
        encoder.forContext(0).string(value.getName());
        encoder.forContext(-1);
        // The null singleton is compared by identity and writes nothing after the name, which
        // matches the decoder's name-only case that stops at the closing tag.
        if (value.getValue() == BACnetNull.instance) {
            return;
        }
        // Primitives go through the same any-primitive type the decoder uses, and a value that
        // passes none of the checks ends in the reject exception below.
        if (isPrimitiveType(value.getValue())) {
            encoder.encode(AnyPrimitivePropertyType.instance, value.getValue());
        } else if (value.getValue() instanceof BACnetDateTime) {
            encoder.encode(DateTimePropertyType.instance, (BACnetDateTime) value.getValue());
        } else throw new EncodeDecodeException("Complex Types other than DateTime are not allowed.",
                    new BACnetException(ErrorClasses.reject, ErrorCodes.invalidDataType, "Invalid data type"));
    }

    /**
     * Returns true for an instance of any of these thirteen classes; any other value returns
     * false, which leads to the date-time check or the exception.
     */
    private boolean isPrimitiveType(final BACnetAny value) {
        return (value instanceof BACnetNull ||
                value instanceof BACnetBoolean ||
                value instanceof BACnetUnsigned ||
                value instanceof BACnetInteger ||
                value instanceof BACnetReal ||
                value instanceof BACnetDouble ||
                value instanceof BACnetOctetString ||
                value instanceof BACnetString ||
                value instanceof BACnetBitString ||
                value instanceof BACnetEnumerated ||
                value instanceof BACnetDate ||
                value instanceof BACnetTime ||
                value instanceof BACnetObjectIdentifier
        );
    }

}
