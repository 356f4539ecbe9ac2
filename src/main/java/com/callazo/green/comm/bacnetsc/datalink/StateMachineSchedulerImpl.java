/*
 * Runs state machine work on two executors shared by every instance: a one-thread scheduled pool
 * for delayed steps and a cached pool for connect tasks. Each instance remembers only the task it
 * submitted last, and stop and isAlive act on that task alone. A shutdown hook stops both
 * executors when the JVM exits.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import com.callazo.green.comm.bacnetsc.common.SCUtil;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class StateMachineSchedulerImpl implements StateMachineScheduler {

    /**
     * One thread, so delayed steps from all instances run one after another.
     */
    private final static ScheduledThreadPoolExecutor pollExecutor = new ScheduledThreadPoolExecutor(1);
    private final static ExecutorService connectExecutor = Executors.newCachedThreadPool();
    /**
     * Each schedule or runConnect call overwrites this, so earlier tasks can no longer be
     * cancelled through stop.
     */
    private AtomicReference<Future<?>> nextFuture = new AtomicReference<>();
    /**
     * Negative because getDelay goes below zero once a task is overdue: a task 12000 ms late
     * reports -12000, which is not above -10000, so isAlive returns false.
     */
    private long futureDelayThresholdInMs = -TimeUnit.SECONDS.toMillis(10);

    static {
        // shut down the shared executors when the JVM exits
        Runtime.getRuntime().addShutdownHook( new Thread(StateMachineSchedulerImpl::stutdownExecutors));
    }

    private static void stutdownExecutors() {
        pollExecutor.shutdownNow();
        connectExecutor.shutdownNow();
    }

    @Override
    public void schedule(Runnable command, long delay, TimeUnit unit){
        nextFuture.set(pollExecutor.schedule(command, delay, unit));
    }

    @Override
    public void runConnect(Runnable command){
            nextFuture.set(connectExecutor.submit(command));
    }

    @Override
    public void stop() {
        try{
            Future<?> future = nextFuture.get();
            if (future != null) {
                future.cancel(true);
                // get throws CancellationException right after a successful cancel, and that
                // exception is ignored below; a task that has already finished returns at once.
                future.get(10, TimeUnit.SECONDS);
            }
        } catch (CancellationException ce) {
            //ignore
        } catch (Exception e) {
            SCUtil.error("State machine failed to stop future - "+e.getClass().getSimpleName()+": "+e.getMessage());
        }
    }

    /**
     * If nextFuture is a delayed Future its delay is checked here.
     * Threshold is default to 10 seconds before returning false.
     *
     * @return false if the pending future is overdue by more than the threshold
     */
    @Override
    public boolean isAlive() {
        Future<?> future = nextFuture.get();

        if(future!=null) {
            // A finished task, including a cancelled one, counts as alive.
            if(future.isDone()) return true;
            boolean delayIsOk = true;
            // Connect futures are not Delayed, so a pending connect always reports alive.
            if (future instanceof Delayed) {
                Delayed delayedFuture = (Delayed) future;
                delayIsOk = delayedFuture.getDelay(TimeUnit.MILLISECONDS) > futureDelayThresholdInMs;
            }
            if(!delayIsOk){
                SCUtil.info("SC data link state machine scheduler future delay is elapsed for more than 10 seconds, it may not be running.");
            }
            return delayIsOk;
        }
        return true;
    }

    Future<?> getFutureForTest(){
        return nextFuture.get();
    }

    void setFutureDelayThresholdInMs(long delayThresholdInMs) {
        futureDelayThresholdInMs = delayThresholdInMs;
    }
}
