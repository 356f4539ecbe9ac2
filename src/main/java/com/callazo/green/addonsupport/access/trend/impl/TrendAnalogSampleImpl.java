/*
 * Presents a trend record holding a REAL or DOUBLE datum as a TrendAnalogSample, with double,
 * float and string views of its value.
 */
package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.trend.TrendAnalogSample;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.Arrays;
import java.util.List;

public class TrendAnalogSampleImpl extends TrendSampleImpl implements TrendAnalogSample
{
	public TrendAnalogSampleImpl(final CoreTrendRecord record, boolean ignoreAlarmStatusFlags)
	{
		super(record, ignoreAlarmStatusFlags);
	}

	@Override
	protected List<Integer> getSupportedValueTypes()
	{
		// Lists the two datum types this sample accepts.
		return Arrays.asList(CoreTrendRecord.DATUM_TYPE_REAL, CoreTrendRecord.DATUM_TYPE_DOUBLE);
	}

	@Override
	protected String getValueAsString()
	{
		// The text form always goes through the double value.
		return String.valueOf(record.getValueAsDouble());
	}

	public double doubleValue()
	{
		int type = record.getValueType();
		// Rejects records of any other datum type, with the same check used by floatValue.
		if (type != CoreTrendRecord.DATUM_TYPE_REAL && type != CoreTrendRecord.DATUM_TYPE_DOUBLE)
			throw new SystemRuntimeException("Record has unexpected value type of " + type);

		double result = record.getValueAsDouble();

		return result;
	}

	public float floatValue()
	{
		int type = record.getValueType();
		if (type != CoreTrendRecord.DATUM_TYPE_REAL && type != CoreTrendRecord.DATUM_TYPE_DOUBLE)
			throw new SystemRuntimeException("Record has unexpected value type of " + type);

		// Read through getValueAsReal for both accepted types.
		float value = record.getValueAsReal();

		return value;
	}
}
