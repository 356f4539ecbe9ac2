package com.callazo.green.addonsupport.access.trend;

/**
 * One sample of trend data.
 */
public interface TrendSample {
}
