package com.callazo.green.comm;

/**
 * Represents a stack counter statistic, which counts inc/dec.
 */
public interface IStackCounterStatistic extends IStackStatistic
{
    /**
     * Increments the counter by one
     */
    void inc();

    /**
     * Decrements the counter by one
     */
    void dec();
}
