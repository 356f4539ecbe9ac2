/*
 * Runs state machine steps after a delay or at once as connect tasks, and can stop them and report
 * liveness.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import java.util.concurrent.TimeUnit;

public interface StateMachineScheduler {
    void schedule(Runnable command, long delay, TimeUnit unit);

    void runConnect(Runnable command);

    void stop();

    boolean isAlive();
}
