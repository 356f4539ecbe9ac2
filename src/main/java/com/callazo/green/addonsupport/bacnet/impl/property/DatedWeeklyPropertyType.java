/*
 * Reads and writes a dated weekly value as three fields in a fixed order: a start date, an end
 * date, then a bit string of weekdays. The dates go through the shared date property type and the
 * weekdays through the bit-string type.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.ALCDatedWeekly;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

/**
 * A {@link com.callazo.green.addonsupport.bacnet.data.ALCDatedWeekly} property type.
 */
public class DatedWeeklyPropertyType extends ComplexPropertyType<ALCDatedWeekly> {
    public static final DatedWeeklyPropertyType instance = new DatedWeeklyPropertyType();

    private DatedWeeklyPropertyType() {
    }

    public ALCDatedWeekly decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        BACnetDate start = decoder.decode(DatePropertyType.instance);
        BACnetDate end = decoder.decode(DatePropertyType.instance);
        BACnetBitString week = decoder.bitString();

        return new ALCDatedWeekly(start, end, week);
    }

    /**
     * Writes the fields in the same order that decodeComplex reads them, so reordering either side
     * would make a round trip misread the fields.
     */
    public void encodeComplex(EncodingContext encoder, ALCDatedWeekly value) throws CommException, EncodeDecodeException {
        encoder.encode(DatePropertyType.instance, value.getStartDate());
        encoder.encode(DatePropertyType.instance, value.getEndDate());
        encoder.encode(BitStringPropertyType.instance, value.getDaysOfWeek());
    }
}
