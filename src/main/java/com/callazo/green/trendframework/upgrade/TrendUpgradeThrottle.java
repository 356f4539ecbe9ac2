package com.callazo.green.trendframework.upgrade;

/**
 * Slows a trend upgrade thread down between trends so that an upgrade running beside the live
 * system leaves it CPU and database time: a high priority upgrade only yields, normal and low
 * ones pause for a while.
 */
public class TrendUpgradeThrottle
{
    public enum Priority
    {
        PRIORITY_LOW(200),
        PRIORITY_NORMAL(50),
        PRIORITY_HIGH(0);

        private final long pauseMillis;

        Priority(long pauseMillis)
        {
            this.pauseMillis = pauseMillis;
        }

        public long getPauseMillis()
        {
            return pauseMillis;
        }
    }

    private final Priority priority;

    public TrendUpgradeThrottle(Priority priority)
    {
        // A null priority means PRIORITY_NORMAL.
        this.priority = priority == null ? Priority.PRIORITY_NORMAL : priority;
    }

    public Priority getPriority()
    {
        return priority;
    }

    /**
     * Called before each trend; pauses according to the priority.
     *
     * @throws InterruptedException when the upgrade thread is interrupted (cancelled) while pausing
     */
    public void throttleThreadSpeed() throws InterruptedException
    {
        long pause = priority.getPauseMillis();
        if (pause <= 0)
        {
            // yield never throws, so the interrupt flag is checked by hand. Thread.interrupted
            // clears it before throwing, as sleep does.
            Thread.yield();
            if (Thread.interrupted())
                throw new InterruptedException("Trend upgrade interrupted");
            return;
        }
        // Throws InterruptedException at once if the thread is already interrupted.
        Thread.sleep(pause);
    }
}
