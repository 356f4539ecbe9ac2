/*
 * Accumulates timing and counter statistics for poll cycles. updateResults is the only
 * synchronized writer. It derives the last, cumulative, average, longest and shortest durations
 * from one begin/end pair. The capture methods bump independent counters or record the elapsed
 * time from a given start until now. The getters read the fields without locking. The poll event
 * in this package also reads numberOfPollAttempts directly while it waits for attempts.
 */
package com.callazo.green.core.timemachine;

/**
 * Holds information about the Color/Prime polling activity.
 * <p/>
 */
public class ColorPrimePoleResults
{
    /**
     * Counts only updateResults calls. Gap-trend runs and suspended runs do not raise it, so
     * waitForPollAttemptCount counts completed field polls only.
     */
    protected int numberOfPollAttempts = 0;
    protected long lastPollBeginTimeMs = 0l;
    protected long lastPollEndTimeMs = 0l;
    protected long lastPollDurationMs = 0l;
    protected long averagePollDurationMs = 0l;
    protected long longestPollDurationMs = 0l;
    /**
     * Zero means that no shortest duration has been recorded yet. updateResults treats it as
     * unset.
     */
    protected long shortestPollDurationMs = 0l;
    protected long cumulativePollDurationMs = 0l;
    protected long lastGapTrendDurationMs = 0l;
    protected long gapTrendCycles = 0l;
    protected long waitForBuildDoneTimeMs= 0l;


    // These counters indicate why poll cycles could not be completed. They are not saved persistently
    // between restarts. Only a count is kept; the actual reason is not detailed.
    protected volatile long cacheNotReady = 0l;
    protected volatile long pollingSuspended = 0l;


    public synchronized void updateResults(long lastPollBeginTimeMs, long lastPollEndTimeMs) {
        this.lastPollBeginTimeMs = lastPollBeginTimeMs;
        this.lastPollEndTimeMs = lastPollEndTimeMs;

        numberOfPollAttempts++;
        // Example: first call with begin 1000 and end 1250 gives 1 attempt, duration 250,
        // cumulative 250, average 250, longest 250 and shortest 250. A second call with 2000 and
        // 2100 gives duration 100, cumulative 350, average 175, longest 250 and shortest 100.
        lastPollDurationMs = lastPollEndTimeMs - lastPollBeginTimeMs;
        cumulativePollDurationMs += lastPollDurationMs;
        // Integer division truncates. A cumulative 7 ms over 2 attempts averages 3.
        averagePollDurationMs = cumulativePollDurationMs / numberOfPollAttempts;
        if (lastPollDurationMs > longestPollDurationMs)
            longestPollDurationMs = lastPollDurationMs;
        // A zero end time resets the stored last duration to 1 ms. Cumulative, average and longest
        // have already used the raw difference, so only the last and shortest values see the 1.
        if (lastPollEndTimeMs == 0)
            lastPollDurationMs = 1;
        
        // Because zero counts as unset, a poll that truly lasted 0 ms leaves the shortest at 0.
        // The next poll then overwrites it.
        if (lastPollDurationMs < shortestPollDurationMs || shortestPollDurationMs == 0)
            shortestPollDurationMs = lastPollDurationMs;
    }


    public void captureNotReady(){
        cacheNotReady++;
    }

    public void captureSuspended(){
        pollingSuspended++;
    }

    public void captureGapTrendCycle(){
        gapTrendCycles++;
    }

    /**
     * Measures wall-clock time from the given start to now. The poll event passes its worker start
     * time, so this figure includes the build wait that came before the gap fill.
     */
    public void captureLastGapTrendCycleDuration(long startTimeMs){
        this.lastGapTrendDurationMs = System.currentTimeMillis() - startTimeMs;
    }

    public void captureWaitForBuildTimeDoneDuration(long startTimeMs){
        this.waitForBuildDoneTimeMs = System.currentTimeMillis() - startTimeMs;
    }


    public long getGapTrendCycles() {
        return gapTrendCycles;
    }

    public long getLastGapTrendDurationMs() {
        return lastGapTrendDurationMs;
    }

    public long getWaitForBuildDoneTimeMs() {
        return waitForBuildDoneTimeMs;
    }

    public int getNumberOfPollAttempts() {
        return numberOfPollAttempts;
    }

    public long getLastPollBeginTimeMs() {
        return lastPollBeginTimeMs;
    }

    public long getLastPollEndTimeMs() {
        return lastPollEndTimeMs;
    }

    public long getLastPollDurationMs() {
        return lastPollDurationMs;
    }

    public long getAveragePollDurationMs() {
        return averagePollDurationMs;
    }

    public long getLongestPollDurationMs() {
        return longestPollDurationMs;
    }

    public long getShortestPollDurationMs() {
        return shortestPollDurationMs;
    }

    public long getCumulativePollDurationMs() {
        return cumulativePollDurationMs;
    }

    public long getCacheNotReady() {
        return cacheNotReady;
    }

    public long getPollingSuspended() {
        return pollingSuspended;
    }
}
