/*
 * Exposes one trend record as special sample data, read according to the trend type fixed at
 * construction. Each type-specific accessor first checks that type and throws
 * IllegalArgumentException on a mismatch, then decodes one field of the record. The data type and
 * the value are both found by trying analog sample handling first and digital second, so the
 * record's value type picks the path.
 */
package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.trend.TrendType;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.directaccess.trend.TrendSpecialSampleData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrendSpecialSampleDataImpl implements TrendSpecialSampleData
{
    private final TrendType type;
    private final CoreTrendRecord record;

    public TrendSpecialSampleDataImpl(TrendType type, CoreTrendRecord record) {
        this.type = type;
        this.record = record;
    }

    @Override
    public boolean isBufferPurged() {
        // Both log types are accepted because each reads the same log-status word.
        if (type != TrendType.LOG_DISABLED && type != TrendType.LOG_ENABLED)
            throw new IllegalArgumentException("Only valid for LOG_DISABLED or LOG_ENABLED (type is " + type + ")");
        // Bit value 2 marks a purged buffer: a status of 3 gives 3 & 2 = 2, so true, while a
        // status of 1 gives 0, so false.
        return (record.getValueAsLogStatus() & 2) != 0;
    }

    @Override
    public float getAdjustmentInSeconds()
    {
        if (type != TrendType.TIMESYNC)
            throw new IllegalArgumentException("Only valid for TIMESYNC (type is " + type + ")");
        return record.getValueAsTimeChange();
    }

    @Override
    public int getFailureClass()
    {
        if (type != TrendType.FAILURE)
            throw new IllegalArgumentException("Only valid for FAILURE (type is " + type + ")");
        // The failure class sits in the upper 16 bits. A value of 0x00050012 shifts down to
        // 0x0005, giving class 5. The mask removes any sign bits the arithmetic shift carries in.
        return (record.getValueAsFailure() >> 16) & 0xFFFF;
    }

    @Override
    public int getFailureCode()
    {
        if (type != TrendType.FAILURE)
            throw new IllegalArgumentException("Only valid for FAILURE (type is " + type + ")");
        // The lower 16 bits hold the code, so the same 0x00050012 yields 0x0012, which is 18.
        return record.getValueAsFailure() & 0xFFFF;
    }

    @Override
    @NotNull
    public DataType getDataType()
    {
        final int valueType = record.getValueType();
        // Analog is tried before digital, so a value type that both accept is reported as analog.
        TrendAnalogSampleImpl dts = new TrendAnalogSampleImpl(record, false);
        if (dts.isSupportedValueType(valueType))
            return DataType.analog;
        TrendDigitalSampleImpl dds = new TrendDigitalSampleImpl(record, false);
        if (dds.isSupportedValueType(valueType))
            return DataType.digital;
        return DataType.other;
    }

    @Override
    @Nullable
    public String getValue()
    {
        final int valueType = record.getValueType();
        TrendAnalogSampleImpl dts = new TrendAnalogSampleImpl(record, false);
        if (dts.isSupportedValueType(valueType))
             return dts.getValueAsString();
        TrendDigitalSampleImpl dds = new TrendDigitalSampleImpl(record, false);
        if (dds.isSupportedValueType(valueType))
            return dds.getValueAsString();
        // Null matches the DataType.other case above, where neither sample kind supports the value
        // type.
        return null;
    }
}
