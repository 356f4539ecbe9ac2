package com.callazo.green.common;

import java.util.concurrent.TimeUnit;

/**
 * A stopwatch with a timeout. It counts from when it was made, set or cleared; it has expired
 * once the timeout has passed since then. A timer made without a timeout, or cleared, has a
 * timeout of 0 and so is expired at once, while {@link #elapsed()} still counts. Times are taken
 * from the monotonic clock, so changes of the system time do not affect it.
 */
public class CJTimer
{
    private long startNanos;
    private long timeoutNanos;

    /** A timer with no timeout (expired), counting from now. */
    public CJTimer()
    {
        set(0L);
    }

    /** A timer with the timeout in milliseconds, counting from now. */
    public CJTimer(long timeoutMillis)
    {
        set(timeoutMillis);
    }

    public CJTimer(long timeout, TimeUnit unit)
    {
        set(timeout, unit);
    }

    /** Restarts the timer with the timeout in milliseconds. */
    public synchronized void set(long timeoutMillis)
    {
        set(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Restarts the timer with the timeout. */
    public synchronized void set(long timeout, TimeUnit unit)
    {
        startNanos = System.nanoTime();
        // A negative timeout counts as 0; TimeUnit.toNanos saturates at Long.MAX_VALUE, so a huge
        // timeout in practice never expires.
        timeoutNanos = Math.max(0L, unit.toNanos(timeout));
    }

    /** Restarts the timer with no timeout: it is expired, and elapsed counts from now. */
    public synchronized void clear()
    {
        set(0L);
    }

    public synchronized boolean expired()
    {
        // Only differences of nanoTime are compared, never absolute values, which keeps the result
        // right when the clock value wraps.
        return System.nanoTime() - startNanos >= timeoutNanos;
    }

    /** Milliseconds since the timer was made, set or cleared. */
    public long elapsed()
    {
        return elapsed(TimeUnit.MILLISECONDS);
    }

    public synchronized long elapsed(TimeUnit unit)
    {
        return unit.convert(System.nanoTime() - startNanos, TimeUnit.NANOSECONDS);
    }

    /** Milliseconds until the timer expires, 0 once it has. */
    public long remaining()
    {
        return remaining(TimeUnit.MILLISECONDS);
    }

    public synchronized long remaining(TimeUnit unit)
    {
        long left = timeoutNanos - (System.nanoTime() - startNanos);
        // The conversion truncates: 0.9 ms left reports 0 ms even though the timer has not yet
        // expired.
        return left <= 0 ? 0L : unit.convert(left, TimeUnit.NANOSECONDS);
    }

    /** Sleeps until the timer has expired. */
    public void sleepUntilExpired() throws InterruptedException
    {
        long left;
        // Not synchronized, so the timer's lock is not held while sleeping; the time left is read
        // again each round, so a set() from another thread during the sleep is honoured.
        while ((left = remainingNanos()) > 0)
            TimeUnit.NANOSECONDS.sleep(left);
    }

    /**
     * Waits on the monitor, which the caller holds, until it is notified or the timer expires.
     * Returns at once if the timer has expired. Callers loop on their own condition, since a wait
     * may also end early.
     */
    public void waitUntilExpired(Object monitor) throws InterruptedException
    {
        long left = remainingNanos();
        if (left > 0)
            TimeUnit.NANOSECONDS.timedWait(monitor, left);
    }

    private synchronized long remainingNanos()
    {
        return timeoutNanos - (System.nanoTime() - startNanos);
    }

    @Override
    public String toString()
    {
        return "CJTimer[elapsed=" + elapsed() + "ms, remaining=" + remaining() + "ms]";
    }
}
