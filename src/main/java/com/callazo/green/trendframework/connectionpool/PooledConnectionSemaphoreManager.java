/*
 * Hands out read/write-locked pooled connections per transaction key. Each request builds a
 * semaphore over the single lock map held here, then wraps its reader or writer side in a
 * TrendDbPooledConnectionAdapterImpl. No lock is taken at creation; that happens when the
 * connection's acquireConnection runs.
 */
package com.callazo.green.trendframework.connectionpool;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Produces a collection of locks to protect reading and writing per key.
 * The lock map grows in memory for each distinct key.
 */
public class PooledConnectionSemaphoreManager<TRANSACTION_KEY> {
    private static final CJTrace trace = new CJTrace(PooledConnectionSemaphoreManager.class);

    /**
     * Guarded by its own monitor, both here and in PooledConnectionSemaphoreImpl, since HashMap is
     * not thread-safe.
     */
    protected final Map<TRANSACTION_KEY, ReentrantReadWriteLock> rwLocks = new HashMap<>();

    public PooledConnectionSemaphoreImpl<TRANSACTION_KEY> createConnectionSemaphore(TRANSACTION_KEY key) {
        if (trace.verbose) {
            trace.info("Getting connection semaphore for key=[" + key + "]");
        }
        // A new semaphore object on each call, but all of them share rwLocks, so equal keys end up
        // on the same lock.
        return new PooledConnectionSemaphoreImpl<>(key, rwLocks);

    }
    public final Map<TRANSACTION_KEY, ReentrantReadWriteLock> getRwLockMap() {
        // Copies under the map's monitor, so a new key being added while copying is coordinated.
        final Map<TRANSACTION_KEY, ReentrantReadWriteLock> retRwLocks = new HashMap<>();
        synchronized (rwLocks) {
            retRwLocks.putAll(rwLocks);
        }
        return retRwLocks;
    }
    public final PooledConnection createReaderConnection(TRANSACTION_KEY key, String trendDirName )
            throws CoreDatabaseException, InterruptedException, SQLException {

        // Readers with the same key can hold the lock together; a writer with that key excludes
        // them.
        PooledConnectionSemaphoreImpl tidSpecificSemaphore = createConnectionSemaphore( key );
        return new TrendDbPooledConnectionAdapterImpl( tidSpecificSemaphore.findReaderSemaphore(), trendDirName);
    }
    public final PooledConnection createWriterConnection(TRANSACTION_KEY key, String trendDirName)
            throws CoreDatabaseException, InterruptedException, SQLException {

        PooledConnectionSemaphoreImpl tidSpecificSemaphore = createConnectionSemaphore( key );
        return new TrendDbPooledConnectionAdapterImpl( tidSpecificSemaphore.findWriterSemaphore(), trendDirName);
    }

}
