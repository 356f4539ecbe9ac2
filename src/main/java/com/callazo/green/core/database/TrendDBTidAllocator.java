/*
 * Hands out trend IDs (TIDs) from a counter kept in the LASTTID table. generateNextTid reads the
 * counter, writes the counter plus one, and returns the value it read, holding the TrendDB monitor
 * so that threads in this process never draw the same number. findNewTidWithRetry draws numbers on
 * its own pooled connection and commits after each draw. It stops at the first number that no
 * metadata record uses, and gives up after 1000 attempts.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.callazo.green.trendframework.connectionpool.PooledConnectionDataSourceManager;
import com.callazo.green.trendframework.resolver.api.TrendDbResolver;
import com.callazo.green.trendframework.retrieval.api.TrendDatasourcesRetriever;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class TrendDBTidAllocator {
    private static final CJTrace trace = new CJTrace(TrendDBTidAllocator.class);
    private final TrendDB trendDB;
    /**
     * Upper bound on draws in findNewTidWithRetry before it gives up.
     */
    private final int dupTidRetryAttempts = 1000;

    public TrendDBTidAllocator(@NotNull TrendDB trendDB){
        this.trendDB = trendDB;
    }

    public TrendDBTidAllocator(@NotNull TrendDbResolver tDbResolver){
        this.trendDB = tDbResolver.getTrendDB();
    }
    
    protected void updateLastTid(int newLastTID) throws SQLException {
        updateLastTid(trendDB.getBridge().getBridgeConnector(),newLastTID);
    }
    
    protected void updateLastTid(DatabaseConnectionAdapter connector,int newLastTID) throws SQLException {
        // The update has no WHERE clause, so every row in LASTTID is set to the new value.
        String stmtUpdate = "UPDATE LASTTID SET LASTTID_ = " + newLastTID;
        trendDB.bridge.executeUpdate(connector,stmtUpdate);
    }

    protected int selectLastTid() throws SQLException {
        return selectLastTid(trendDB.getBridge().getBridgeConnector());
    }

    protected int selectLastTid(DatabaseConnectionAdapter connector) throws SQLException {
        String stmtSelect = "SELECT LASTTID_ FROM LASTTID";
        try(JdbcBridge.JdbcStatementContext stmtCtx = trendDB.bridge.executeQueryString(connector, stmtSelect)){
        // A missing row is treated as a corrupt database and raises an unchecked
        // CJRuntimeException rather than an SQLException.
        if (stmtCtx.getResultSet().next()) {
            return stmtCtx.getResultSet().getInt(1);
        } else {
            if (trace.general) {
                trace.error("corrupt database: last Tid field should be set to zero");
            }
            throw new CJRuntimeException("corrupt database");
        }
        }
    }    
    
    public int generateNextTid() throws DatabaseException {
        return generateNextTid(trendDB.getBridge().getBridgeConnector());        
    }
    
    public int generateNextTid(DatabaseConnectionAdapter connector) throws DatabaseException {
        // The monitor is reentrant, so findNewTidWithRetry can already hold it around this call.
        synchronized (trendDB) {
            try {
                int lastTid = selectLastTid(connector);
                updateLastTid(connector,lastTid + 1);
                // Returns the value read before the increment: a stored 7 becomes 8 and 7 is
                // returned.
                return lastTid;
            } catch (SQLException e) {
                // A successful reconnect repeats the whole read and increment; the recursive call
                // takes the same lock again.
                if (trendDB.reestablishConnectionIfNeeded(connector,e)) {
                    return generateNextTid(connector);
                }
                if (trace.general) {
                    trace.error("generateNextTid() Failed: ", e);
                }
                throw trendDB.getDatabaseException(e);
            }
        }
    }
    
    public int findNewTidWithRetry() throws DatabaseException {
        // A separate connection from the Secondary pool, so the commit below commits only the
        // counter update and none of the caller's own open work.
        try(PooledConnectionAdapterImpl atomicConnection = new PooledConnectionAdapterImpl(PooledConnectionDataSourceManager.DsNamespace.Secondary,
                                                                                       trendDB.getDbInfo(),
                                                                                       DBType.TREND_DB))
        {
            atomicConnection.acquireConnection();
            TrendDatasourcesRetriever trendDatasourcesRetriever = trendDB.getDbActionFactory().createTrendDatasourcesRetriever(atomicConnection);
            int lastTidResult = -1;
            for (int i = 0; i < dupTidRetryAttempts; i++) {
                synchronized (trendDB) {
                    lastTidResult = generateNextTid(atomicConnection);
                    // Committing inside the lock makes the advanced counter durable before another
                    // thread in this process can read it.
                    trendDB.commit(atomicConnection);
                }
            
                // a TID without existing meta data is free to use
                if(trendDatasourcesRetriever.findMetaData(lastTidResult) == null) return lastTidResult;
            }
            // Every one of the 1000 drawn TIDs already had metadata.
            throw new DatabaseException("Duplicate TID retry count of [" + dupTidRetryAttempts + "] exceeded");
    
        }catch(InterruptedException | SQLException | CoreDatabaseException e){
            // Acquisition, interruption, SQL and lookup failures are all reported as one
            // DatabaseException with the cause attached.
            throw new DatabaseException("Attempting to acquire a unique TID: "+e.getMessage(), e);
        }    
    }    
}
