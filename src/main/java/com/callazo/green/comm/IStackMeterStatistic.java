package com.callazo.green.comm;

/**
 * Represents a meter statistic, which counts and measures the rate of events.
 */
public interface IStackMeterStatistic extends IStackStatistic
{
    /**
     * Mark the occurrence of an event
     */
    void mark();

    /**
     * Mark the occurrence of an event counted `n` times.
     */
    void mark(long n);
}
