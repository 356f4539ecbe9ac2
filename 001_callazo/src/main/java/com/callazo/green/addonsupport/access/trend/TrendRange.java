package com.callazo.green.addonsupport.access.trend;

/**
 * The time range of a trend query.
 */
public interface TrendRange {
}
