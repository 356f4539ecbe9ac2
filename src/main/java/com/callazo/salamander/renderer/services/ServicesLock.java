package com.callazo.salamander.renderer.services;

/**
 * This is a simple name-based locking mechanism for thread synchronization.
 */

public class ServicesLock {
    /**
     * The lock is held by name, not by Thread; any caller giving the same name, ignoring case,
     * counts as the owner.
     */
    private String ownerName;

    /**
     * Waits until it can aquire the lock, then frees it.
     * @param threadName name of thread to wait on
     */
    public synchronized void waitTillComplete(String threadName) {
        // A negative timeout means waiting without limit.
        getLock(threadName, -1);
        freeLock(threadName);
    }

    /**
     * Waits up to the given time to aquire the lock, then frees it.
     * @param threadName name of thread to wait on
     */
    public synchronized void wait(String threadName, long milliSeconds) {
        getLock(threadName, milliSeconds);
        freeLock(threadName);
    }

    /**
     * Returns when the lock is aquired
     * @param threadName name of thread to get lock for
     */
    public synchronized void getLock(String threadName) {
        // Loops until the name owns the lock; interruptions are swallowed, so this keeps waiting
        // after an interrupt.
        while (!tryToLock(threadName)) {
            try {
                wait();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Tries to take the lock; if it is held by another thread, waits once for the
     * given number of milliseconds, or without limit when negative.
     *
     * @param threadName    name of thread to lock
     * @param waitMilliSeconds time in milliseconds for thread.wait
     */
    public synchronized void getLock(String threadName, long waitMilliSeconds) {
        // Waits once only: after a notify or timeout it returns without trying again, so callers
        // may return without owning the lock.
        if (!tryToLock(threadName)) {
            try {
                if (waitMilliSeconds < 0) {
                    wait();
                } else {
                    wait(waitMilliSeconds);
                }
            } catch (InterruptedException e) {
                 // On interrupt the name is set as owner even though another holder may still have
                 // it.
                 ownerName = threadName;
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized boolean tryToLock(String threadName) {
        if (ownerName == null) {
            ownerName = threadName;
            return true;
        } else {
            // Re-entrant by name: a name that already owns the lock gets true again, with no count
            // kept.
            return ownerName.equalsIgnoreCase(threadName);
        }
    }

    public synchronized void freeLock(String threadName) {
        // A free by a name other than the owner does nothing, and only one waiter is woken per
        // release.
        if ((ownerName != null) && ownerName.equalsIgnoreCase(threadName)) {
            ownerName = null;
            notify();
        }
    }

    /**
     * Not synchronized, so the value read may not reflect a change made by another thread.
     */
    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
}
