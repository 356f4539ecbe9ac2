package com.callazo.green.trendframework.connectionpool;

import java.util.concurrent.TimeoutException;

/**
 * Leveraged by TrendDbPooledConnectionAdapterImpl to guard pooled connections with reader/writer locks.
 * The {@link #isSemaphoreRequired(Object)} tells whether semaphores are used or not.
 * Instances are created by {@link PooledConnectionSemaphoreManager#createConnectionSemaphore(Object)}.
 */
public interface PooledConnectionSemaphore< TRANSACTION_KEY> {
    boolean isSemaphoreRequired( TRANSACTION_KEY transaction);
    TRANSACTION_KEY getKey();
    TRANSACTION_KEY findKey(TRANSACTION_KEY transactionKey);
    ConnectionSemaphore findReaderSemaphore();
    ConnectionSemaphore findWriterSemaphore();

    /**
     * Each instance is bound to one read or write side of a per-key lock.
     */
    interface ConnectionSemaphore  {
        void acquireLockAndWait() throws InterruptedException;
        /**
         * Throws TimeoutException when the lock is not obtained within the given milliseconds.
         */
        void acquireLockAndWait(long watiUpToMS) throws InterruptedException, TimeoutException;
        /** Releases the lock held by the current thread;
         *  TrendDbPooledConnectionAdapterImpl calls ConnectionSemaphore#releaseLock on close
         */
        void releaseLock();
    }
}
