/*
 * Encodes and decodes a log record in three parts: a timestamp under context tag 0, a log datum
 * under tag 1, and status flags under tag 2 when present. The datum's own choice handling is
 * delegated to LogDatumPropertyType.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetLogDatum;
import com.callazo.green.addonsupport.bacnet.data.BACnetLogRecord;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class LogRecordPropertyType implements PropertyType<BACnetLogRecord>
{
    public final static LogRecordPropertyType instance = new LogRecordPropertyType();

    private LogRecordPropertyType()
    {
    }

    @NotNull
    @Override
    public BACnetLogRecord decode(@NotNull Decoder decoder) throws EncodeDecodeException
    {
        BACnetDateTime dateTime = decoder.forContext(0).decode(BACnetPropertyTypes.dateTime);
        BACnetLogDatum datum = decoder.forContext(1).decode(LogDatumPropertyType.instance);
        // Status flags are optional and are read only when the next choice context is 2. Otherwise
        // the record is built from the timestamp and datum alone.
        if (decoder.getChoiceContext() == 2)
        {
            BACnetStatusFlags statusFlags = decoder.decode(BACnetPropertyTypes.statusFlags);
            return new BACnetLogRecord(dateTime, datum, statusFlags);
        }
        return new BACnetLogRecord(dateTime, datum);
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull BACnetLogRecord bacnetLogRecord) throws EncodeDecodeException
    {
        encoder.forContext(0).encode(BACnetPropertyTypes.dateTime, bacnetLogRecord.getDateTime());
        encoder.forContext(1).encode(LogDatumPropertyType.instance, bacnetLogRecord.getLogDatum());
        // Flags are written only when the record has them, matching the optional read in decode.
        if (bacnetLogRecord.hasStatusFlags()) encoder.forContext(2).encode(BACnetPropertyTypes.statusFlags, bacnetLogRecord.getStatusFlags());
    }
}
