/*
 * Trend sample holding a float reading. doubleValue widens that float, so 0.1f comes back as about
 * 0.10000000149 rather than 0.1.
 */
package com.callazo.green.addonsupport.access.aspect.trend.samples;

import com.callazo.green.addonsupport.access.trend.TrendAnalogSample;

import java.util.Date;

public class SimpleAnalogSample extends AbstractSimpleSample implements TrendAnalogSample
{
    private float value;

    public SimpleAnalogSample(Date date, float value)
    {
        super(date);
        this.value = value;
    }

    public double doubleValue()
    {
        return value;
    }

    public float floatValue()
    {
        return value;
    }
}
