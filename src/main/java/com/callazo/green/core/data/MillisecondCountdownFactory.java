package com.callazo.green.core.data;

import java.util.concurrent.TimeUnit;

/**
 * Makes MillisecondCountdowns; callers take a factory so that tests can hand in one of their own.
 */
public class MillisecondCountdownFactory
{
    /**
     * @return a countdown of the given time, started now
     */
    public MillisecondCountdown create(long time, TimeUnit unit)
    {
        // Every call starts a new countdown; calls share nothing.
        return new MillisecondCountdown(time, unit);
    }
}
