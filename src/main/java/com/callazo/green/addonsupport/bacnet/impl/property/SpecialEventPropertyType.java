/*
 * Reads and writes a BACnetSpecialEvent as a sequence: a period choice, then a list of time values
 * under context 2, then an event priority under context 3. The period is either a calendar entry
 * under context 0 or an object identifier under context 1. Decoding keeps both period variables,
 * fills exactly one, and picks the constructor by which one is non-null. Encoding switches on the
 * period choice and then writes the two trailing fields in the same order.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetCalendarEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetSpecialEvent;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeValue;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class SpecialEventPropertyType extends ComplexPropertyType<BACnetSpecialEvent> {
    public static final SpecialEventPropertyType instance = new SpecialEventPropertyType();

    // use the singleton instance; don't instantiate
    private SpecialEventPropertyType() {}

    @Override
    public BACnetSpecialEvent decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        // Both start null, and the switch sets exactly one; the return below checks period to
        // choose the constructor.
        BACnetCalendarEntry period = null;
        BACnetObjectIdentifier periodReference = null;

        DecodingContext conDecoder;

        // A choice context other than 0 or 1 stops decoding before the time values are read.
        switch (decoder.getChoiceContext()) {
            case 0:
                period = decoder.decode(CalendarEntryPropertyType.instance);
                break;
            case 1:
                periodReference = decoder.decode(ObjectIdentifierPropertyType.instance);
                break;
            default:
                throw new EncodeDecodeException("Unexpected context: " + decoder.getChoiceContext(), new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType,
                        "Unexpected context:" + decoder.getChoiceContext()));
        }

        // The time values form a list whose elements TimeValuePropertyType decodes; the list must
        // come after the period and before the priority.
        conDecoder = decoder.forContext(2);
        BACnetList<BACnetTimeValue> timeValues = conDecoder.decode(ListPropertyType.instanceOf(TimeValuePropertyType.instance));

        conDecoder = decoder.forContext(3);
        BACnetUnsigned eventPriority = conDecoder.decode(UnsignedPropertyType.instance);

        // A decoded calendar entry takes precedence; otherwise the periodReference set in case 1
        // is used.
        if (period != null)
            return new BACnetSpecialEvent(period, timeValues, eventPriority);
        else
            return new BACnetSpecialEvent(periodReference, timeValues, eventPriority);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetSpecialEvent value) throws CommException, EncodeDecodeException {
        switch (value.getPeriodChoice()) {
            case period:
                encoder.forContext(0).encode(CalendarEntryPropertyType.instance, value.getPeriod());
                break;
            case periodReference:
                encoder.forContext(1).encode(ObjectIdentifierPropertyType.instance, value.getPeriodReference());
                break;
            default:
                throw new EncodeDecodeException("Unhandled choice " + value.getPeriodChoice(), new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType,
                        "Unhandled choice: " + value.getPeriodChoice()));
        }

        // These two fields are written for either period choice, in the order decodeComplex reads
        // them.
        encoder.forContext(2).encode(ListPropertyType.instanceOf(TimeValuePropertyType.instance), value.getTimeValues());
        encoder.forContext(3).encode(UnsignedPropertyType.instance, value.getEventPriority());
    }
}
