/*
 * Presents a trend record holding a boolean, real, double, enum, unsigned or integer value as a
 * number. The parent class treats a sample as DATA only when its value type is in the list
 * returned here. For DATA samples the parent's toString calls getValueAsString, which goes through
 * doubleValue. doubleValue and floatValue each switch on the record's value type, turn booleans
 * into 1 or 0, and throw SystemRuntimeException for any other type.
 */
package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.trend.TrendAnalogSample;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.Arrays;
import java.util.List;

public class TrendModeledSampleImpl extends TrendSampleImpl implements TrendAnalogSample {


    public TrendModeledSampleImpl(CoreTrendRecord record, boolean ignoreAlarmStatusFlags) {
        super(record, ignoreAlarmStatusFlags);

    }

    @Override
    protected List<Integer> getSupportedValueTypes() {
        return Arrays.asList(CoreTrendRecord.DATUM_TYPE_BOOLEAN, CoreTrendRecord.DATUM_TYPE_REAL,
                CoreTrendRecord.DATUM_TYPE_DOUBLE, CoreTrendRecord.DATUM_TYPE_ENUM, CoreTrendRecord.DATUM_TYPE_UNS,
                CoreTrendRecord.DATUM_TYPE_INT);
    }

    @Override
    protected String getValueAsString() {
        // Built from doubleValue, so a true boolean prints as 1.0.
        return String.valueOf(doubleValue());
    }

    public double doubleValue() {

        // The record's value type code is mapped to a SampleType and handled by the matching case;
        // any type without a case reaches default and throws.
        switch(CoreTrendRecord.SampleType.getByOrdinal(record.getValueType())) {
            case Boolean:
                // true becomes 1.0 and false becomes 0.
                return record.getValueAsBoolean()?1.0:0;
            case Real:
                return record.getValueAsDouble();
            case Enum:
                return record.getValueAsEnum();
            case Unsigned:
                return record.getValueAsUns();
            case Integer:
                return record.getValueAsInt();
            case Double:
                return record.getValueAsDouble();
            default:
                throw new SystemRuntimeException("Record has unexpected value type of " + record.getValueType());
        }

    }

    public float floatValue() {
        switch(CoreTrendRecord.SampleType.getByOrdinal(record.getValueType())) {
            case Boolean:
                return record.getValueAsBoolean()?1.0f:0.0f;
            case Real:
                return record.getValueAsReal();
            case Enum:
                return record.getValueAsEnum();
            case Unsigned:
                return record.getValueAsUns();
            case Integer:
                return record.getValueAsInt();
            case Double:
                // Double records are read through getValueAsReal here, whereas doubleValue reads
                // them as double.
                return record.getValueAsReal();
            default:
                throw new SystemRuntimeException("Record has unexpected value type of " + record.getValueType());
        }
    }


}
