package com.callazo.green.core.database;

import com.callazo.green.common.CJTrace;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base bridge that guards use of its connections with a monitor.
 */

abstract class JdbcOdbcBridge extends JdbcBridge {
    private static final CJTrace trace = new CJTrace(JdbcOdbcBridge.class);

    protected boolean useMonitor = true;

    public boolean isUseMonitor() {
        return useMonitor;
    }

    /**
     * Closing holds the monitor so no other thread uses the connection while it closes.
     */
    public void close(DBType dbType) throws SQLException {
        acquireMonitor();
        try {
            super.close(dbType);
        } finally {
            releaseMonitor();
        }
    }

    /**
     * Rolls back the connection, if it is still open, before closing it.
     *
     * @throws SQLException passed when the rollback or close fails
     */
    protected void closeInternal() throws SQLException {
        try {
            // Uncommitted work is rolled back before the close; the parent close runs even if the
            // rollback throws.
            if (!bridgeConnector.getConnection().isClosed()) {
                bridgeConnector.getConnection().rollback();
            }
        } finally {
            super.closeInternal();
        }
    }

    /**
     * Acquires the connector's monitor and prepares the statement.  The monitor stays held on success and is
     * released only when preparing fails.
     *
     * @param connector database connection adapter to prepare the statement on
     * @param sql sql to compile
     * @return a reference to the optimized prepared statement associated with the connector provided
     * @throws SQLException passed when the prepareStatement fails
     */
    @Override
    public PreparedStatement getPreparedStatement(DatabaseConnectionAdapter connector, String sql) throws SQLException {
        // On success the caller owns the monitor and must release it later, for example through
        // executeUpdate's caller or a rollback.
        acquireMonitor(connector);
        try {
            return super.getPreparedStatement(connector, sql);
        } catch (SQLException | RuntimeException | Error e) {
            releaseMonitor(connector);
            throw e;
        }
    }

    @Override
    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        return getPreparedStatement(bridgeConnector, sql);
    }

    @Override
    public int executeUpdate(DatabaseConnectionAdapter connector, PreparedStatement ps) throws SQLException {
        //  the monitor must already be held from getPreparedStatement
        assertMonitor(connector);

        return super.executeUpdate(connector, ps);
    }

    /**
     * Just like rollback() but ensure the object monitor is held.
     */
    @Override
    public void acquireMonitorAndRollback() {
        acquireMonitorAndRollback(bridgeConnector);
    }

    @Override
    public void acquireMonitorAndRollback(DatabaseConnectionAdapter connector) {
        acquireMonitor(connector);
        try {
            super.rollback(connector);
        } finally {
            setInTransaction(false);
            releaseMonitor(connector);
        }
    }

    /**
     * Releases the monitor held for a metadata object.
     *
     * @param connector database connection adapter associated with this metadata
     * @param dmd       A reference that may be null; nothing is released when it is null.
     */
    @Override
    public void closeMetaData(DatabaseConnectionAdapter connector, DatabaseMetaData dmd) {
        // Pairs with the monitor taken when the metadata was obtained; a null dmd means none was
        // taken, so nothing is released.
        if (dmd != null) {
            assertMonitor(connector);
            releaseMonitor(connector);
        }
    }

    /**
     * Rolls back and closes while holding the monitor.
     *
     * @throws SQLException passed when the rollback or close fails
     */
    @Override
    public void ztest_close() throws SQLException {
        acquireMonitor();
        try {
            bridgeConnector.getConnection().rollback();
            super.ztest_close();
        } finally {
            releaseMonitor();
        }
    }
}
