package com.callazo.green.addonsupport.access.aspect.util;

import com.callazo.green.addonsupport.access.trend.TrendAnalogSample;
import com.callazo.green.addonsupport.access.trend.TrendDigitalSample;

import java.util.Date;

/**
 * An interface used to facilitate populating trend data.
 */
public interface TrendAspectAssistant {

    /**
     * Creates a TrendSample object that can be populated.
     *
     * @param timestamp the time of sample.
     * @param value the float value associated with the sample.
     * @return the new TrendSample.
     */
    TrendAnalogSample createSample(Date timestamp, float value);

    /**
     * Creates a TrendSample object that can be populated.
     *
     * @param timestamp the time of sample.
     * @param value the boolean value associated with the sample.
     * @return the new TrendSample.
     */
    TrendDigitalSample createSample(Date timestamp, boolean value);
}
