package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.trend.TrendDigitalSample;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.Arrays;
import java.util.List;

/**
 * A digital trend sample whose state is read from the record. Boolean records give their value
 * directly. Enum records are true only when the enum equals 1. Any other value type throws
 * SystemRuntimeException.
 */
public class TrendDigitalSampleImpl extends TrendSampleImpl implements TrendDigitalSample {

    public TrendDigitalSampleImpl(CoreTrendRecord record, boolean ignoreAlarmStatusFlags)
    {
        super(record, ignoreAlarmStatusFlags);
    }

    @Override
    protected List<Integer> getSupportedValueTypes() {
        // TrendDataImpl hands this list to the collector, so only boolean and enum records are
        // collected for digital samples.
        return Arrays.asList(CoreTrendRecord.DATUM_TYPE_BOOLEAN,
                CoreTrendRecord.DATUM_TYPE_ENUM);
    }

    @Override
    protected String getValueAsString() {
        // Gives "true" or "false"; an unsupported type throws from getState.
        return String.valueOf(getState());
    }

    @Override
    public boolean getState()
    {
        final int valueType = record.getValueType();
        if (valueType == CoreTrendRecord.DATUM_TYPE_BOOLEAN)
            return record.getValueAsBoolean();
        if (valueType == CoreTrendRecord.DATUM_TYPE_ENUM)
            return (record.getValueAsEnum() == 1);
        
        throw new SystemRuntimeException("Record has unexpected value type of " + valueType);
    }

}
