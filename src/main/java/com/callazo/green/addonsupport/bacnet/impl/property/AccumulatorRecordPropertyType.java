/*
 * Converts an accumulator record to and from four context-tagged fields in a fixed order. Tag 0
 * holds a date-time, tags 1 and 2 hold unsigned values, and tag 3 holds an enumerated status. Each
 * field is read or written through the decoder or encoder narrowed to its tag, using the shared
 * types in BACnetPropertyTypes. Both methods walk the same tag sequence, so they must change
 * together.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAccumulatorRecord;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class AccumulatorRecordPropertyType implements PropertyType<BACnetAccumulatorRecord> {
    /**
     * This is the only instance, because the constructor is private.
     */
    public static final AccumulatorRecordPropertyType instance = new AccumulatorRecordPropertyType();

    private AccumulatorRecordPropertyType() {
    }

    @Override
    @NotNull
    public BACnetAccumulatorRecord decode(@NotNull Decoder decoder) throws EncodeDecodeException {
        // Fields are read in tag order 0 to 3. If any field decoder fails, its
        // EncodeDecodeException propagates and no record is built.
        final BACnetDateTime timestamp = decoder.forContext(0).decode(BACnetPropertyTypes.dateTime);
        final BACnetUnsigned presentValue = decoder.forContext(1).decode(BACnetPropertyTypes.unsigned);
        final BACnetUnsigned accumlatedValue = decoder.forContext(2).decode(BACnetPropertyTypes.unsigned);
        final BACnetEnumerated accumulatorStatus = decoder.forContext(3).decode(BACnetPropertyTypes.enumerated);
        return new BACnetAccumulatorRecord(timestamp, presentValue, accumlatedValue, accumulatorStatus);
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull BACnetAccumulatorRecord accumulatorRecord) throws EncodeDecodeException {
        encoder.forContext(0).encode(BACnetPropertyTypes.dateTime, accumulatorRecord.getTimestamp());
        encoder.forContext(1).encode(BACnetPropertyTypes.unsigned, accumulatorRecord.getPresentValue());
        encoder.forContext(2).encode(BACnetPropertyTypes.unsigned, accumulatorRecord.getAccumulatedValue());
        encoder.forContext(3).encode(BACnetPropertyTypes.enumerated, accumulatorRecord.getAccumulatorStatus());
    }

}
