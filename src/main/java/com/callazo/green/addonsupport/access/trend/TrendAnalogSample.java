package com.callazo.green.addonsupport.access.trend;

/**
 * A trend sample with an analog value.
 */
public interface TrendAnalogSample extends TrendSample {
    double doubleValue();

    /**
     * The float form may lose precision against doubleValue for the same sample.
     */
    float floatValue();
}
