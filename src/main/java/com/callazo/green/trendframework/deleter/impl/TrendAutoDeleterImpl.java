/*
 * Advances an auto-deletion pass by one TID per call and keeps its progress in the caller's
 * TrendExpirationState. A short-lived pooled connection first resolves the current TID and loads
 * its metadata. When the state holds -1, the pass starts at the highest TID. That connection is
 * closed before any writing happens. A writer connection from the semaphore manager, chosen by the
 * trend's source path, then hands the metadata to a TrendDeleter and commits. A true result means
 * more work remains, so the caller repeats the call with the same state.
 */
package com.callazo.green.trendframework.deleter.impl;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendExpirationState;
import com.callazo.green.trendframework.TrendDataAccessException;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.callazo.green.trendframework.deleter.api.TrendAutoDeleter;
import com.callazo.green.trendframework.deleter.api.TrendDeleter;
import com.callazo.green.trendframework.retrieval.api.TrendDatasourcesRetriever;

public class TrendAutoDeleterImpl implements TrendAutoDeleter {
    private final static CJTrace trace = new CJTrace(TrendAutoDeleterImpl.class);

    private final TrendDB trendDb;
    private final String systemName;


    public TrendAutoDeleterImpl(TrendDB trendDB, String systemName){
        this.trendDb = trendDB;
        this.systemName = systemName;
    }

    @Override
    public boolean processAutoDelete(TrendExpirationState state, boolean fIgnoreExpirationDays, TrendDeleter.TrendExpirationTask expirationTask) throws TrendDataAccessException {
        try {
            // First obtain the tid (if it's -1)
            // and get the metadata object
            MetaDataObjectBean mdob;
            try (PooledConnection connector = new PooledConnectionAdapterImpl(systemName)) {
                 connector.acquireConnection();
                 TrendDatasourcesRetriever trendDatasourcesRetriever = trendDb.getDbActionFactory().createTrendDatasourcesRetriever(connector);
                 // -1 marks a fresh pass, so scanning starts at the highest TID and moves downward
                 // on later calls.
                 if ( state.getCurrentTID() == -1) {
                    state.setCurrentTID(trendDatasourcesRetriever.findMaxTid());
                 }
                 mdob = trendDatasourcesRetriever.findMetaData(state.getCurrentTID()) ;
            }

            // A TID with no metadata (a gap in numbering) is skipped. The stored sequence number
            // is reset so the next TID runs its own initial task. The pass continues while the
            // decremented TID is still 0 or more.
            if ( mdob == null ) {
                state.setNewestExpiredSeqNum(-1);
                return state.decrementAndGetCurrentTid() >= 0;
            }

            // Only a TID that has metadata gets a writer connection. The commit runs only if the
            // delegated delete returns normally.
            try (PooledConnection writerConnector = trendDb.getPooledConnectionSemaphoreManager().createWriterConnection(mdob.getTrendLogSourcePath(), systemName)) {
                writerConnector.acquireConnection();
                TrendDeleter trendDeleter = trendDb.getDbActionFactory().createTrendDeleter(writerConnector);
                boolean moreToDelete = trendDeleter.processAutoDelete(mdob, state, fIgnoreExpirationDays , expirationTask);
                trendDb.commit(writerConnector);
                return moreToDelete;
            }
        }
        catch ( Exception ex ) {
            if ( trace.general ) {
                trace.error("Failed to delete all expired records: " + ex.getMessage(), ex);
            }
            throw new TrendDataAccessException("Failed to delete all expired records: " + ex.getMessage());
        }
    }
}
