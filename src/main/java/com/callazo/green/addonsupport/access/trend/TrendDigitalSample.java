package com.callazo.green.addonsupport.access.trend;

/**
 * A trend sample with a digital value.
 */
public interface TrendDigitalSample extends TrendSample {
    /**
     * The sample's digital value, held as one of two boolean states.
     */
    boolean getState();
}
