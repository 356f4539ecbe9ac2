/*
 * Guards work per transaction key with one ReentrantReadWriteLock per key, kept in a map shared by
 * every instance the manager creates. The lock is looked up, or created on first use, on each
 * call, so instances built for the same key share one lock. The reader and writer semaphores wait
 * for their side of that lock with a millisecond timeout. Their release drops every hold the
 * calling thread has on that side, so release must run on the thread that acquired.
 */
package com.callazo.green.trendframework.connectionpool;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements a {@link PooledConnectionSemaphore} backed by a {@link ReentrantReadWriteLock} per key,
 * kept in a map shared with the creating manager.
 */
public class PooledConnectionSemaphoreImpl<TRANSACTION_KEY> implements PooledConnectionSemaphore< TRANSACTION_KEY> {
    private final TRANSACTION_KEY key;
    /**
     * Shared map owned by the manager; every read or write of it here is done while synchronized
     * on the map itself.
     */
    private  final Map<TRANSACTION_KEY, ReentrantReadWriteLock> rwLocks;
    public PooledConnectionSemaphoreImpl(TRANSACTION_KEY key, Map<TRANSACTION_KEY, ReentrantReadWriteLock> rwLocks ) {
        this.key = key;
        this.rwLocks = rwLocks;
    }
    /**
     * tryLock waits up to the timeout; a false result becomes a TimeoutException, and an interrupt
     * while waiting surfaces as InterruptedException.
     */
    private void acquireWriteAndWait(long timeout ) throws InterruptedException, TimeoutException {
        if (!findWriteLock().tryLock(timeout, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("Timeout acquiring write lock after [" + timeout + "ms]");
        }
    }
    private void acquireReadAndWait(long timeout ) throws InterruptedException, TimeoutException {
        if (!findReadLock().tryLock(timeout, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("Timeout acquiring read lock after [" + timeout + "ms]");
        }
    }
    public TRANSACTION_KEY getKey() {
        return key;
    }
    /**
     * Returns the argument unchanged, not the key field, so isSemaphoreRequired parses the key it
     * is passed.
     */
    public TRANSACTION_KEY findKey(TRANSACTION_KEY  key) {
        return key;
    }
    ReentrantReadWriteLock.ReadLock findReadLock() {
        return findOrCreateReaderWriterLock().readLock();
    }
    ReentrantReadWriteLock.WriteLock findWriteLock() {
        return findOrCreateReaderWriterLock().writeLock();
    }
    /**
     * Synchronizing on the shared map makes two instances with the same key, asking at once, get
     * the same lock. Entries are added here and never removed.
     */
    ReentrantReadWriteLock findOrCreateReaderWriterLock() {
        synchronized (rwLocks) {
            ReentrantReadWriteLock rwLock = rwLocks.get(key);
            if (rwLock == null) {
                rwLock = new ReentrantReadWriteLock();
                rwLocks.put(key, rwLock);
            }
            return rwLock;
        }
    }
    public PooledConnectionSemaphore.ConnectionSemaphore findReaderSemaphore(){
        return new ConnectionSemaphore() {
            @Override
            public void acquireLockAndWait() throws InterruptedException {
                try {
                    // Integer.MAX_VALUE milliseconds is about 24.8 days; a timeout that long is
                    // reported as InterruptedException so this overload declares no
                    // TimeoutException.
                    acquireReadAndWait(Integer.MAX_VALUE);
                } catch(TimeoutException e) {
                    throw new InterruptedException(e.getMessage());
                }
            }

            @Override
            public void acquireLockAndWait(long timeoutMs) throws InterruptedException, TimeoutException {
                acquireReadAndWait(timeoutMs);
            }
            @Override
            public void releaseLock() {
                // releases every read hold of the current thread
                ReentrantReadWriteLock rwLock = findOrCreateReaderWriterLock();
                while(rwLock.getReadHoldCount() > 0) rwLock.readLock().unlock() ;
            }
        };


    }
    public PooledConnectionSemaphore.ConnectionSemaphore  findWriterSemaphore(){
        return new ConnectionSemaphore() {
            @Override
            public void acquireLockAndWait() throws InterruptedException {
                try {
                    acquireWriteAndWait(Integer.MAX_VALUE);
                } catch(TimeoutException e) {
                    throw new InterruptedException(e.getMessage());
                }
            }

            @Override
            public void acquireLockAndWait( long timeoutMs ) throws InterruptedException, TimeoutException {
                acquireWriteAndWait(timeoutMs);
            }
            @Override
            public void releaseLock() {
                // releases every write hold of the current thread
                ReentrantReadWriteLock rwLock = findOrCreateReaderWriterLock();
                while(rwLock.getWriteHoldCount() > 0) rwLock.writeLock().unlock() ;
            }
       };
    }
    // the key's string form is parsed as a number; a positive value requires a semaphore
    @Override
    public boolean isSemaphoreRequired( final TRANSACTION_KEY transaction) {
        // For example, a key of 42 gives true, and 0 or -3 give false; a key whose string form is
        // not an integer makes parseInt throw NumberFormatException.
        TRANSACTION_KEY locKey = findKey(transaction);
        return  Integer.parseInt(locKey.toString()) > 0;
    }
}
