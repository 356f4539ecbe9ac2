/*
 * Converts a BACnetCalendarEntry, a choice of one of four date forms, to and from its tagged
 * encoding. On decode the context number of the next item picks the form, and on encode the
 * entry's choice picks both the context number and the nested type. The pairing is the same in
 * both directions: 0 is a date, 1 a date range, 2 a week-and-day value and 14 a dated-weekly
 * value.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetCalendarEntry;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class CalendarEntryPropertyType extends ComplexPropertyType<BACnetCalendarEntry> {

    public static final CalendarEntryPropertyType instance = new CalendarEntryPropertyType();

    private CalendarEntryPropertyType() {
    }

    @Override
    public BACnetCalendarEntry decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        try {
            final BACnetCalendarEntry ce;
            // The choice context is inspected rather than consumed with forContext, and the chosen
            // type then decodes through the same decoder.
            switch (decoder.getChoiceContext()) {
                case 0:
                    ce = new BACnetCalendarEntry(decoder.decode(DatePropertyType.instance));
                    break;
                case 1:
                    ce = new BACnetCalendarEntry(decoder.decode(DateRangePropertyType.instance));
                    break;
                case 2:
                    ce = new BACnetCalendarEntry(decoder.decode(WeekNDayPropertyType.instance));
                    break;
                // Context 14 maps to the ALCProprietary choice in encodeComplex, so both
                // directions must keep this number in step.
                case 14:
                    ce = new BACnetCalendarEntry(decoder.decode(DatedWeeklyPropertyType.instance));
                    break;
                default:
                    // Any other context, for example 3, is rejected as an invalid data type,
                    // reported with the property error class.
                    throw new EncodeDecodeException("Unexpected context: " + decoder.getChoiceContext(),
                            new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType, "Unexpected context: " + decoder.getChoiceContext()));
            }
            return ce;
        } catch (IllegalArgumentException x) {
            throw new EncodeDecodeException("Date value is invalid.",
                    new BACnetException(ErrorClasses.property, ErrorCodes.valueOutOfRange, "Date value is invalid."));
        }
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetCalendarEntry value) throws CommException, EncodeDecodeException {
        // Each case writes its nested value under the context number that decodeComplex expects
        // for that form.
        switch (value.getChoice()) {
            case date:
                encoder.forContext(0).encode(DatePropertyType.instance, value.getDate());
                break;
            case dateRange:
                encoder.forContext(1).encode(DateRangePropertyType.instance, value.getDateRange());
                break;
            case weekNDay:
                encoder.forContext(2).encode(WeekNDayPropertyType.instance, value.getWeekNDay());
                break;
            case ALCProprietary:
                encoder.forContext(14).encode(DatedWeeklyPropertyType.instance, value.getDatedWeekly());
                break;
            // A choice outside the four handled forms cannot be encoded and fails with
            // invalidDataType.
            default:
                throw new EncodeDecodeException("Unhandled choice " + value.getChoice(),
                        new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType,
                                "Unhandled choice " + value.getChoice()));
        }
    }
}
