package com.callazo.green.comm.utility;

import java.time.Instant;

/**
 * Timer helpers based on the system time in seconds.
 */
public final class UniversalTimer
{

    /**
     * Returns the current system time in seconds since the epoch.
     * @return system time in seconds
     */
    public static long getSystemSeconds()
    {
        return Instant.now().getEpochSecond();
    }

    /**
     * Computes a "time in future" value from the system time plus secondsOffset.
     * The result is only assigned to the local parameter and is not visible to the caller.
     * @param timer parameter receiving the time in the future
     * @param secondsOffset a number to add to the system time to set the timer.
     */
    public static void UtLongTimerSet(long timer, long secondsOffset)
    {
        // Java passes primitives by value, so this assignment is lost. Callers must compute
        // getSystemSeconds() + offset themselves.
        timer = getSystemSeconds() +  secondsOffset;
    }

    /**
     * Returns whether the supplied time in the future has been reached.
     * @param timer time in the future
     * @return true if no seconds remain until the given time
     */
    public static boolean UtLongTimerExpired(long timer)
    {
        // True at the exact deadline second and at any point after it, since the remaining time is
        // clamped to 0.
        return UtLongTimerRemain(timer) == 0;
    }

    /**
     * Returns larger of zero or the difference between a "time in the future" and the system time.
     * @param timer a future time formulated from the system time.
     * @return expired, return 0, otherwise the number of seconds remaining.
     */
    public static long UtLongTimerRemain(long timer)
    {
        long remainingTime = timer -  getSystemSeconds();
        // Any deadline at or before now counts as expired, so the method never returns a negative
        // value.
        if (remainingTime <=0)
        {
            // Changes only the local copy and has no effect outside this method.
            timer = getSystemSeconds();
            remainingTime = 0;
        }
        return remainingTime;
    }

}
