package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.EquipmentColor;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.trend.TrendEquipmentColorSample;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.Arrays;
import java.util.List;

/**
 * A trend sample whose numeric value is mapped to an EquipmentColor through EquipmentColor.lookup.
 * Real, unsigned, enum and integer records are each read with their own accessor and converted to
 * an int key. Any other value type throws SystemRuntimeException.
 */
public class TrendEquipmentColorSampleImpl extends TrendSampleImpl implements TrendEquipmentColorSample {

    public TrendEquipmentColorSampleImpl(CoreTrendRecord record, boolean ignoreAlarmStatusFlags)
    {
        super(record, ignoreAlarmStatusFlags);
    }

    @Override
    protected List<Integer> getSupportedValueTypes() {
        // Tells the collector in TrendDataImpl to collect only these four numeric value types.
        return Arrays.asList(CoreTrendRecord.DATUM_TYPE_REAL,
                CoreTrendRecord.DATUM_TYPE_UNS,
                CoreTrendRecord.DATUM_TYPE_ENUM,
                CoreTrendRecord.DATUM_TYPE_INT);
    }

    @Override
    protected String getValueAsString() {
        // Builds the text from the looked-up color, so an unsupported value type throws here as
        // well.
        return value().toString();
    }

    @Override
    public EquipmentColor value()
    {
        if (record.getValueType() == CoreTrendRecord.DATUM_TYPE_REAL)
            return EquipmentColor.lookup((int) record.getValueAsReal());
        if (record.getValueType() == CoreTrendRecord.DATUM_TYPE_UNS)
            return EquipmentColor.lookup(record.getValueAsUns());
        if (record.getValueType() == CoreTrendRecord.DATUM_TYPE_ENUM)
            return EquipmentColor.lookup(record.getValueAsEnum());
        if (record.getValueType() == CoreTrendRecord.DATUM_TYPE_INT)
            return EquipmentColor.lookup(record.getValueAsInt());

        throw new SystemRuntimeException("Record has unexpected value type of " + record.getValueType());
    }

}
