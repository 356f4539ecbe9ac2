package com.callazo.green.core.database;

import com.callazo.green.common.CJTrace;

/**
 * The purpose of this class is to implement a lock tool which guarantees mutual exclusion across
 * threads, while allowing the thread holding the lock to be interrupted by another thread.
 */
class SimultaneousDatabaseReconnectMonitor
{
    /*
     * -------- IMPLEMENTATION NOTES ---------
     * We do not use a normal ReentrantLock here because of the need to occasionally
     * interrupt the currently locking thread.
     */

    private static final CJTrace trace = new CJTrace(SimultaneousDatabaseReconnectMonitor.class);

    /**
     * Guards lockingThread; every read and write happens while synchronized on it.
     */
    private final Object monitor = new Object();
    private Thread lockingThread; // Will be non-null if monitor is locked, null otherwise

    /**
     * Attempt to acquire the monitor. If another thread currently has the monitor,
     * the calling thread will block until the monitor becomes available. Once it is the
     * calling thread will acquire the monitor object.
     *
     * @return {@code true} if the calling thread waited on the monitor
     * @throws InterruptedException If the calling thread waited on the monitor and was interrupted while doing so
     * @see #release()
     * @see #interruptLockingThread()
     */
    protected boolean acquire() throws InterruptedException
    {
        synchronized (monitor) {
            boolean waited = false;
            // A loop rather than a single wait, because notifyAll wakes all waiters and only one
            // can take the lock; spurious wakeups are covered too.
            while (lockingThread != null) {
                waited = true;
                if (trace.verbose) {
                    trace.info("Monitor held by " + lockingThread.getName() + ". Thread " +
                            Thread.currentThread().getName() + " waiting");
                }
                // If interrupted here, the thread leaves without taking the lock, so it must not
                // call release.
                monitor.wait();
            }

            if (trace.verbose) {
                trace.info("Monitor acquired by thread " + Thread.currentThread().getName());
            }

            lockingThread = Thread.currentThread();

            return waited;
        }
    }

    /**
     * Release the monitor acquired by the calling thread. All threads waiting on the monitor
     * will get awoken and compete for the monitor.
     *
     * @see #acquire()
     * @see #interruptLockingThread()
     * @throws IllegalStateException If the calling thread has not acquired the lock through {@code acquire()}
     */
    protected void release()
    {
        synchronized (monitor) {
            // Only the holding thread may release; the lock is not reentrant, so one release ends
            // any hold.
            if (lockingThread == null || lockingThread != Thread.currentThread()) {
                throw new IllegalStateException("Monitor not acquired by releasing thread");
            }

            lockingThread = null;

            if (trace.verbose) {
                trace.info("Monitor released by thread " + Thread.currentThread().getName());
            }

            monitor.notifyAll();
        }
    }

    /**
     * Interrupt the thread which holds the monitor if it is not the calling thread.
     * If the thread holding the monitor is stuck in a {@code wait} or {@code sleep} call,
     * it will be made to wake up and throw an {@link InterruptedException}.
     */
    protected void interruptLockingThread()
    {
        synchronized (monitor) {
            // Never interrupt ourselves if we are the holder
            if (lockingThread != null && lockingThread != Thread.currentThread()) {
                // Interrupting only sets a flag unless the holder is blocked, so a holder doing
                // other work sees it only at its next wait, sleep or interrupt check.
                lockingThread.interrupt();
            }
        }
    }

    protected Thread getLockingThread()
    {
        synchronized (monitor) {
            return lockingThread;
        }
    }
}
