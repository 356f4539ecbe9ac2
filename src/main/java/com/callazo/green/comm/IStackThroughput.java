package com.callazo.green.comm;

/**
 * Source of an event rate. With timeUnit 60 the result is events per minute; implementations that
 * do not override it report 0.
 */
public interface IStackThroughput
{
    /**
     * Get the rate per unit of time, in the specified time unit, e.g the rate per second (1), minute (60), hour(3600)
     * etc.  The default implementation returns <code>0</code>.
     *
     * @param timeUnit the no. of seconds in the unit
     * @return an estimate of the rate of events per specified unit of time.
     */
    default long getRatePerUnit(float timeUnit) { return 0L; }
}
