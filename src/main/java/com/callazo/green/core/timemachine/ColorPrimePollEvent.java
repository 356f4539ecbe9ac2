/*
 * A Runnable that reschedules itself on a single-thread ScheduledThreadPoolExecutor.
 * initiatePolling creates the executor, turns on gap mode and queues an immediate run. That first
 * run waits for the cache build, then fills trend gaps from the interval boundary after the last
 * persisted poll end. Later runs poll through ColorPrimeRetriever, persist begin and end times,
 * and schedule the next run at the next multiple of the poll interval. pollWorkerLock serializes
 * runs with initiate, terminate, suspend and resume. Its condition lets callers wait until no run
 * is active or until more poll attempts have completed.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

/**
 * Scheduled task that polls Color/Prime values and, once after polling starts, fills trend gaps.
 * <p/>
 */
public class ColorPrimePollEvent implements Runnable
{
    private final static CJTrace trace = new CJTrace(ColorPrimePollEvent.class);
    public static final String pollTaskSchedulerThreadName = "Time Machine Scheduled Poller";
    /**
     * Static, so all instances share it. initiatePolling replaces it, terminatePolling sets it to
     * null, and reschedulePolling schedules nothing while it is null.
     */
    private static ScheduledThreadPoolExecutor taskScheduler = null;


    /**
     * Wall-clock start of the latest run. The gap-trend statistics measure their durations from
     * it.
     */
    private long lastPollWorkerStartTime = 0l;

    /**
     * Always an exact multiple of the poll interval. A field poll records this boundary as its
     * begin time, not the actual start.
     */
    @NotNull
    private Date nextScheduledPollEventTime = new Date(0l);

    @NotNull
    private Date lastPollBeginTime = new Date(0l);

    @NotNull
    private Date lastPollEndTime = new Date(0l);

    @NotNull
    private TimeMachineStateManager parameters = new TimeMachineStateManager();

    @NotNull
    private ColorPrimePoleResults pollingStats = new ColorPrimePoleResults();

    /**
     * Changed only while pollWorkerLock is held. It is raised on entry to run and lowered in run's
     * final finally, even on early return or exception.
     */
    private int pollingInProgress = 0;
    /**
     * True selects the one-time gap-trend path. initiatePolling sets it, and generateGapTrends
     * clears it before doing any work.
     */
    private boolean generateGapTrends = true;
    /**
     * Starts true, so a run does nothing until initiatePolling clears it.
     */
    private boolean pollingTerminated = true;

    /**
     * run holds this lock for its whole body. initiate, terminate, suspend and resume therefore
     * wait for any run that is in progress.
     */
    private Lock pollWorkerLock = new ReentrantLock();
    private Condition pollWorkerDoneCond = pollWorkerLock.newCondition();


    /**
     * Default (no-parm) constructor.
     */
    public ColorPrimePollEvent() {
        //get the persisted last poll times.
        lastPollBeginTime = new Date(parameters.getPollTime("last_poll_begin_time"));
        // The field initializers, including the state manager, run before this body, so parameters
        // is ready here.
        lastPollEndTime = new Date(parameters.getPollTime("last_poll_end_time"));
    }

    /**
     * This is the actual (scheduled) task of the Color/Prime polling process.
     */
    @Override
    public void run() {
        if (trace.general)
            trace.info("Polling Thread started.");

        try
        {
            // The lock is taken inside the try, and the outer finally always decrements, signals
            // and unlocks.
            pollWorkerLock.lock();
            pollingInProgress++;

            lastPollWorkerStartTime=System.currentTimeMillis();

            // Check if a terminate method was waiting...
            if(pollingTerminated) {
                if (trace.general)
                    trace.info("Polling was termimnated, exiting current worker.");
                return;
            }

            // If polling has been suspended.
            if (parameters.getSuspendMode()) {
                if (trace.general)
                    trace.info("Polling was suspended, exiting current worker.");
                return;
            } else {
                // The finally below schedules the next run even when polling or stale-entry
                // processing throws. The exception still reaches the outer catch.
                try
                {
                    // Only poll when the time machine is not suspended.
                    if(!TimeMachineMain.isSuspended())
                    {
                        if (trace.general)
                                trace.info("Event: Polling field for Color/Prime values. Current time is : " + lastPollWorkerStartTime);

                        if (generateGapTrends)
                            generateGapTrends();
                        else
                            retrieveFieldTrendSamples();

                    }
                    else
                    {
                        pollingStats.captureSuspended();
                        if (trace.general)
                                trace.info("Event: No poll performed; polling is suspended. Current time is : " + lastPollWorkerStartTime);
                    }

                    // Runs whether or not a poll was made, as long as the run got past the
                    // terminate and suspend-mode checks.
                    ColorCacheManager.getInstance().processStaleCacheEntries();

                }
                finally
                {
                    // Reschedule the event to occur again after a preset interval.
                    reschedulePolling();
                }

            }
        }
        catch(RuntimeException rte)
        {
            // The next run is already scheduled by the inner finally. The rethrown exception only
            // fails this one-shot scheduled task.
            CJProduct.logFault("Polling thread runtime exception, next color poll interval rescheduled.", rte);
            throw rte;
        }
        finally {
            pollingInProgress--;
            // Wakes every waiter in waitForQuiescedPoll and waitForPollAttemptCount. signalAll
            // needs the lock, so it comes before unlock.
            pollWorkerDoneCond.signalAll();
            pollWorkerLock.unlock();
            if (trace.general)
                trace.info("Polling Thread ended.");
        }
    }


    private void retrieveFieldTrendSamples() {
        //the poll begin time is the scheduled poll time.
        if (trace.general)
            trace.info("Starting field poll: " +  nextScheduledPollEventTime);

        // The begin time is persisted before the poll and the end time after it. If the retriever
        // throws, only the begin time changes and updateResults is skipped.
        lastPollBeginTime = nextScheduledPollEventTime;
        parameters.persistPollTime("last_poll_begin_time", lastPollBeginTime.getTime() );

        ColorPrimeRetriever.getAllColorPrimeGrouped();

        lastPollEndTime = new Date(System.currentTimeMillis());
        parameters.persistPollTime("last_poll_end_time", lastPollEndTime.getTime() );

        // The duration runs from the scheduled boundary to the real end, so it includes any delay
        // between the boundary and the actual start.
        pollingStats.updateResults(lastPollBeginTime.getTime(), lastPollEndTime.getTime() );

        if (trace.general)
            trace.info("Field polling completed. Duration: [" + pollingStats.getLastPollDurationMs() + "]");
    }

    private void generateGapTrends()
    {
        /* Runs once after polling is started: waits for the cache build to finish, then fills the trend
         gaps starting from the next poll interval after the last poll end time.
         */
        try
        {
            if(trace.general)
                trace.info("Minding the gap trends on startup. Only happens one time on start/enable.");

            // Cleared before the build wait or the gap fill, so the next run polls normally even
            // if this run fails or is interrupted.
            generateGapTrends = false;
            pollingStats.captureGapTrendCycle();

            ColorCacheManager.getInstance().getBuilder().waitForBuildAllDoneWithRetry(3);

            pollingStats.captureWaitForBuildTimeDoneDuration(lastPollWorkerStartTime);

            // Example: last end 1,000,030,000 ms with a 60 s interval has remainder 10,000, so the
            // gap starts at 1,000,080,000. A persisted end of 0 returns 0.
            long gapDurationFromFrequencyMs = computeNextScheduledTime(lastPollEndTime.getTime(), TimeMachineMain.getPollIntervalSeconds());

            Date lastMissedPollBeginTime = new Date(gapDurationFromFrequencyMs);
            TimeMachineTrendHelper mindTheTrendGaps = new TimeMachineTrendHelper(lastMissedPollBeginTime, ColorCacheManager.getInstance().getCache());
            mindTheTrendGaps.updateTrendGaps();

            pollingStats.captureLastGapTrendCycleDuration(lastPollWorkerStartTime);
        } catch (InterruptedException excp) {
            CJProduct.logFault("TimeMachine sample poller failed to generate trend gap records waiting for buildAll to complete: ", excp);
        }
    }

    /**
     * This creates an executor for scheduling
     */
    public void initiatePolling(){
        try
        {
            pollWorkerLock.lock();
            // Uses one worker thread, so scheduled runs never overlap. Each run also holds
            // pollWorkerLock.
            taskScheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread taskThread = new Thread(r, pollTaskSchedulerThreadName);
                    return taskThread;
                }
            });

            // Both flags are set before rescheduling, so reschedulePolling queues a run with zero
            // delay and that run passes the terminate check.
            generateGapTrends = true;
            pollingTerminated = false;
            reschedulePolling();

            if(trace.general)
                trace.info("TimeMachine polling mechanism has been initialized.");

        }
        finally
        {
            pollWorkerLock.unlock();
        }
    }

    public void terminatePolling(){
        try
        {
            if(trace.general)
                trace.info("Start terminate polling process.");

            pollWorkerLock.lock();
            // Set while the lock is held, so any run that takes the lock afterwards returns at
            // once.
            pollingTerminated = true;

            if(taskScheduler!=null){

                // Remove the polling task, clear the queue and shutdown task scheduler
                taskScheduler.remove(this);
                // Clearing the queue drops any delayed run still waiting, along with the task
                // removed by the line above.
                taskScheduler.getQueue().clear();

                taskScheduler.shutdown();

                try {
                    // Waits up to 5 seconds for the worker to finish, then forces shutdown with
                    // shutdownNow.
                    boolean polltermiinated =
                            taskScheduler.awaitTermination(5, TimeUnit.SECONDS);
                    if (!polltermiinated) {
                        taskScheduler.shutdownNow();
                        trace.info("Polling schedule not shutdown after waiting");
                    }
                } catch (InterruptedException e) {
                    //At this point we really do not care about being interrupted
                    trace.info("Interrupted waiting for polling scheduler to release resources.", e);
                }
            }
        }
        finally
        {
            // Nulled even if shutdown fails, so later rescheduling finds no executor and queues
            // nothing.
            taskScheduler = null;
            pollWorkerLock.unlock();
        }

        try {
            // Runs after the lock is released, so a run that was blocked on the lock can enter,
            // see the terminated flag and leave. Interruptions are tolerated up to the retry
            // count, and a final one is ignored.
            waitForQuiescedPollWithRetry(3);
        } catch (InterruptedException e) {
            //At this point we really do not care.
        }

        if(trace.general)
                trace.info("Polling process terminated.");
    }



    public void suspendPolling() throws CJException
    {
        // The check-and-persist is atomic with respect to other suspend and resume calls. Of two
        // concurrent suspends, one throws.
        synchronized (this)
        {
            if(parameters.getSuspendMode())
            {
                throw new CJException("Polling is already suspended");
            }
            parameters.persistSuspendMode(true);
        }

        try
        {
            pollWorkerLock.lock();
            if(taskScheduler != null)
            {
                //Remove the polling task and clear the queue.
                taskScheduler.remove(this);
                // Removes the queued run. A run already inside run() returns at the suspend-mode
                // check without rescheduling.
                taskScheduler.getQueue().clear();
            }
        }
        finally
        {
            pollWorkerLock.unlock();
        }
    }

    public void resumePolling() throws CJException
    {
        synchronized (this)
        {
            if(!parameters.getSuspendMode())
            {
                throw new CJException("Polling is already resumed");
            }

            parameters.persistSuspendMode(false);
        }

        try
        {
            pollWorkerLock.lock();

            // Normally schedules an interval-aligned poll. If gap mode is still set, it queues an
            // immediate run instead.
            reschedulePolling();            
        }
        finally
        {
            pollWorkerLock.unlock();
        }
    }


    private void reschedulePolling(){
        synchronized (this)
        {
            // Compute the next polling time based upon the polling interval set.
            nextScheduledPollEventTime = new Date(computeNextScheduledTime());

            // Generate a one-time trend gap run right away when polling has just been initiated.
            if(generateGapTrends)
            {
                if(taskScheduler != null){
                    taskScheduler.schedule(this, 0, TimeUnit.MILLISECONDS);
                    if (trace.general)
                        trace.info("Scheduled gap trend generation poll event at [" + 0 + "] Delay from now.");
                }
            }
            else
            {
                if(taskScheduler != null){
                    // The boundary is strictly after the time used to compute it, so the delay is
                    // at most one interval. The executor treats a slightly negative delay as zero.
                    long delayTimeToNextPoll = nextScheduledPollEventTime.getTime() - System.currentTimeMillis();
                    if (trace.general)
                        trace.info("Scheduled color/prime poll event at [" + nextScheduledPollEventTime + "] " + "Delay from now: " + delayTimeToNextPoll);
                    taskScheduler.schedule(this, delayTimeToNextPoll, TimeUnit.MILLISECONDS);
                }
            } 
        }
    }

    private long computeNextScheduledTime() {
        long currentTime = System.currentTimeMillis();
        long nextTime = computeNextScheduledTime(currentTime, TimeMachineMain.getPollIntervalSeconds());
        return nextTime;
    }

    /**
     * Returns the smallest multiple of the interval that is strictly after startFromTime. Example:
     * 125,000 ms at 60 s becomes 180,000, and exactly 120,000 also becomes 180,000. A zero start
     * or zero interval returns the start unchanged.
     */
    public static long computeNextScheduledTime(long startFromTime, int pollIntervalSecs) {
        if(startFromTime==0)
            return startFromTime;

        if(pollIntervalSecs==0)
            return startFromTime;
        else
            return (startFromTime + ((pollIntervalSecs * 1000) - (startFromTime % (pollIntervalSecs * 1000))));
    }


    
    // *** Getters below
    @NotNull
    public Date getNextScheduledPollEventTime() {
        return nextScheduledPollEventTime;
    }

    @NotNull
    public Date getLastPollBeginTime() {
        // Holds the scheduled boundary of the last field poll, or the persisted value loaded at
        // construction.
        return lastPollBeginTime;
    }

    @NotNull
    public Date getLastPollEndTime() {
        return lastPollEndTime;
    }

    public long getLastPollWorkerStartTime() {
        return lastPollWorkerStartTime;
    }

    public ColorPrimePoleResults getPollingStats() {
        return pollingStats;
    }

    public boolean isPollingInProgress(){
        return pollingInProgress > 0;
    }

    public String getName() {
        return "Color and Prime Poller";
    }


    // Methods for synchronizing
    public void waitForQuiescedPoll() throws InterruptedException {
        // Blocks until no run is inside run(). await releases the lock while it waits, and the
        // loop checks again after each signal or spurious wakeup.
        try {
            pollWorkerLock.lock();
            while(pollingInProgress>0){
                pollWorkerDoneCond.await();  
            }
        }
        finally {
            pollWorkerLock.unlock();
        }
    }

    public void waitForQuiescedPollWithRetry(int retryCount) throws InterruptedException {


        InterruptedException excp = null;
        // The do-while makes at least one attempt even if retryCount is zero or less. Example:
        // with 3 and three interruptions the count goes 2, 1, 0 and the third exception is thrown.
        // One success sets the count to 0 and clears it.
        do {
            try {
                excp = null;
                this.waitForQuiescedPoll();
                retryCount = 0;
            } catch (InterruptedException e) {
                retryCount--;
                excp = e;
            }
        }
        while(retryCount>0);

        if(excp!=null)
            throw excp;
    }

    public void waitForPollAttemptCount(long attemptsToWaitFor) throws InterruptedException {
        try {
            pollWorkerLock.lock();
            // The threshold is relative to the current count. Example: count 5 and a wait for 2
            // returns once field polls bring the count to 7. A wait for 0 returns immediately.
            long attemptThreshold=pollingStats.numberOfPollAttempts+attemptsToWaitFor;
            while(pollingStats.numberOfPollAttempts < attemptThreshold){
                pollWorkerDoneCond.await();
            }
        }
        finally {
            pollWorkerLock.unlock();
        }
        
    }
    

    public static boolean testOnlyIsSchedulerQuiesced() {
        // True before any initiatePolling, after terminatePolling sets the executor to null, or
        // once the executor has fully terminated.
        return taskScheduler == null || taskScheduler.isTerminated();
    }

}
