/*
 * Latching wake-up flag guarded by one lock: signalAll sets it and wakes all waiters, and it stays
 * set, so later waits return at once, until reset clears it.
 */
package com.callazo.green.comm.bacnetsc.common;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Signal {
    private final Lock lock = new ReentrantLock();
    private final Condition trigger = lock.newCondition();
    private AtomicBoolean triggered = new AtomicBoolean(false);

    public void signalAll() {
        lock.lock();
        try {
            triggered.set(true);
            trigger.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void reset() {
        lock.lock();
        try {
            triggered.set(false);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true at once if already signalled, otherwise the result of a bounded await, which is
     * false when the time runs out; an interrupt also yields false.
     */
    public boolean waitForSignal(long time, TimeUnit unit) {
        try {
            lock.lock();
            if (triggered.get())
                return true;
            else
                return trigger.await(time, unit);
        } catch (InterruptedException ignore) {
            return false;
        } finally {
            lock.unlock();
        }
    }
}
