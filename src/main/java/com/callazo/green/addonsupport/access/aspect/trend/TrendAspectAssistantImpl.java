/*
 * Builds in-memory trend samples from a timestamp and a value, with the overload choosing the
 * kind. A float value gives a SimpleAnalogSample and a boolean value gives a SimpleDigitalSample.
 */
package com.callazo.green.addonsupport.access.aspect.trend;

import com.callazo.green.addonsupport.access.aspect.trend.samples.SimpleAnalogSample;
import com.callazo.green.addonsupport.access.aspect.trend.samples.SimpleDigitalSample;
import com.callazo.green.addonsupport.access.aspect.util.TrendAspectAssistant;
import com.callazo.green.addonsupport.access.trend.TrendAnalogSample;
import com.callazo.green.addonsupport.access.trend.TrendDigitalSample;

import java.util.Date;

public class TrendAspectAssistantImpl implements TrendAspectAssistant
{
    public TrendAnalogSample createSample(Date date, float value)
    {
        return new SimpleAnalogSample(date, value);
    }

    public TrendDigitalSample createSample(Date date, boolean value)
    {
        return new SimpleDigitalSample(date, value);
    }
}
