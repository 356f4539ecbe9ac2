package com.callazo.green.commbase.api;

/**
 * Updates the minute and hour values of a stat accumulator
 */
public interface IStatAccumulatorUpdater
{
    /**
     * Called when the raw accumulator has been updated, providing a chance for the integrating
     * module to calculate the minute value.
     */
    public void updateMinuteValue();

    /**
     * Called when the minute accumulator has been updated, providing a chance for the integrating
     * module to calculate the hour value.
     */
    public void updateHourValue();
}
