/*
 * Pairs a pooled connection with a reader or writer lock. acquireConnection first waits for the
 * lock, then takes a connection from the pool. close returns the connection and then releases the
 * lock. Calls must come in that order, on one thread, for the release to find the hold.
 */
package com.callazo.green.trendframework.connectionpool;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;

import java.sql.SQLException;
import java.util.concurrent.TimeoutException;

public class TrendDbPooledConnectionAdapterImpl extends PooledConnectionAdapterImpl {
    private static final CJTrace trace = new CJTrace(TrendDbPooledConnectionAdapterImpl.class);

    private final PooledConnectionSemaphore.ConnectionSemaphore readerOrWriterLock;

    public TrendDbPooledConnectionAdapterImpl(final PooledConnectionSemaphore.ConnectionSemaphore readerOrWriterLock, final String trendDirName)
            throws CoreDatabaseException, SQLException, InterruptedException {
        super(trendDirName);

        if ( trace.detail ) {
            trace.info("Instantiating.");
        }
        this.readerOrWriterLock = readerOrWriterLock;
    }

    @Override
    public DatabaseConnectionAdapter acquireConnection() throws DatabaseException, InterruptedException {
        // The wait limit comes from the database info; a lock timeout is turned into a
        // DatabaseException.
        final int timeout = getDatabaseInfo().getAcqConnLockTimeout();
        try {
            return acquireConnection(timeout);
        } catch (TimeoutException e) {
            throw new DatabaseException("Timeout attempting to acquire data RW lock for [" + timeout + "ms]", e);
        }
    }
    /**
     * If the lock times out, no pooled connection is taken. Once the lock is held it stays held
     * until close, also when the pooled acquisition below throws.
     */
    public DatabaseConnectionAdapter acquireConnection(long watiUpToMS) throws DatabaseException, InterruptedException, TimeoutException {
        // blocks until the reader or writer lock is held; it is released in close()
        readerOrWriterLock.acquireLockAndWait( watiUpToMS);
        if ( trace.detail ) {
            trace.info("Acquiring a protected pooled connection.");
        }
        return super.acquireConnection();

    }
    @Override
    public void close() throws DatabaseException {
        // The finally block releases the lock even when closing the connection throws.
        try {
            super.close();
        } finally {
            readerOrWriterLock.releaseLock();
        }
    }


}
