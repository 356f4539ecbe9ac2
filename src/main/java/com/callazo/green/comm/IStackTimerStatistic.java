package com.callazo.green.comm;

/**
 * Represents a timer, which times how long something takes.
 */
public interface IStackTimerStatistic extends IStackStatistic, AutoCloseable
{
    /**
     * Starts the timer
     */
    void start();

    /**
     * Stops the timer and updates any associated data
     */
    @Override
    void close();
}
