/*
 * Trend sample holding a single true or false state next to its timestamp, returned as stored by
 * getState.
 */
package com.callazo.green.addonsupport.access.aspect.trend.samples;

import com.callazo.green.addonsupport.access.trend.TrendDigitalSample;

import java.util.Date;

public class SimpleDigitalSample extends AbstractSimpleSample implements TrendDigitalSample
{
    private boolean value;

    public SimpleDigitalSample(Date date, boolean value)
    {
        super(date);
        this.value = value;
    }

    public boolean getState()
    {
        return value;
    }
}
