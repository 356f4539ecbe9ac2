/*
 * Wraps the trend database behind one API for appending samples, reading raw or calculated trend
 * data, looking up datasource metadata and deleting trends. Reads take a pooled reader connection
 * keyed by the trend-log source path and the system directory path, and release it through
 * try-with-resources when the call ends. Appends and the connection-taking lookups instead use a
 * connection the caller already holds. Deletion by cutoff time runs in repeated passes that reuse
 * one mutable expiration state until the deleter reports nothing left. Database failures reach
 * callers as TrendRecordManagerException, or as TrendHistorianServiceException from the two
 * date-based deletes.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.trendframework.TrendDataAccessException;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.deleter.api.TrendDeleter;
import com.callazo.green.trendframework.deleter.impl.TrendDeleterImpl;
import com.callazo.green.trendframework.inserter.api.TrendMetadataDoesNotExistException;
import com.callazo.green.trendframework.inserter.api.TrendOrphanedDatasourcesEntryException;
import com.callazo.green.trendframework.retrieval.impl.TrendCalculationRetrievalContainer;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class TrendRecordManager {
    private static final CJTrace trace = new CJTrace(TrendRecordManager.class);
    private final TrendDB trendDb;
    /**
     * Path of the system directory, passed with each trend-log source path whenever a pooled
     * reader or writer connection is requested.
     */
    private final String systemName;

    /**
     * Both values are read once here, so instance methods keep using this TrendDB even though the
     * static methods and a few queries fetch CoreDatabaseServer.getTrendDB() again on each call.
     */
    public TrendRecordManager() {
        trendDb = CoreDatabaseServer.getTrendDB();
        systemName = Core.getSystemDirectory().getPath();
    }

    public void addRecords(DatabaseConnectionAdapter dbConnection, MetaDataObjectBean metadata, TrendSampleSequenceContainer trends)
            throws TrendRecordManagerException {
        try {
            if (trace.detail)
                trace.info("Adding " + trends.getSampleCount() + " records for trend_log" + metadata.getTrendLogSourcePath());
            // A new appender is built per call on the caller's connection, and nothing is
            // committed here, unlike deleteAllTrendLogTrends, so committing and closing are left
            // to the caller.
            trendDb.getDbActionFactory().createTrendAppender(dbConnection).addRecords(metadata, trends);
        } catch (DatabaseException | TrendMetadataDoesNotExistException | TrendOrphanedDatasourcesEntryException e) {
            // The original exception is kept as the cause, which the read methods below do not do.
            throw new TrendRecordManagerException(e.getMessage(), e);
        }
    }

    public void addSpecialRecord(DatabaseConnectionAdapter connector, MetaDataObjectBean metadata, CoreTrendRecord record)
                    throws TrendRecordManagerException {
        try {
            // Same path as addRecords, but appends a single record and reports the same three
            // failure types.
            trendDb.getDbActionFactory().createTrendAppender(connector).addSpecialRecord(metadata, record);
        } catch (DatabaseException | TrendMetadataDoesNotExistException | TrendOrphanedDatasourcesEntryException e) {
            throw new TrendRecordManagerException(e.getMessage(), e);
        }
    }

    public TrendResponseObject getRecords(MetaDataObjectBean metadata, Timestamp startTime, Timestamp endTime, int limitNumOfRecords,
                                          boolean directionFromStart, boolean dataSamplesOnly, int seqNum)
            throws TrendRecordManagerException {
        // The reader connection is closed when the try block ends, after the query has returned or
        // thrown, so no pooled connection outlives the call.
        try (PooledConnection connector = trendDb.getPooledConnectionSemaphoreManager().createReaderConnection(metadata.getTrendLogSourcePath(), systemName)) {
            return trendDb.getTrendsDataSet(connector.acquireConnection(), metadata, startTime, endTime, limitNumOfRecords, directionFromStart, dataSamplesOnly, seqNum);
        } catch (Exception ex) {
            trace.error("Exception in getRecords in trendrecordManager " + ex.getMessage(), ex);
            // Only the message is carried into the new exception, so callers see no cause chain
            // here, though the full stack trace is logged just above.
            throw new TrendRecordManagerException(ex.getMessage());
        }
    }

    public TrendCalculationRetrievalContainer getCalculatedData(MetaDataObjectBean metadata, Date startDate, Date endDate, TrendCalculationType[] calcs) throws TrendRecordManagerException {
        try  (PooledConnection connector = trendDb.getPooledConnectionSemaphoreManager().createReaderConnection(metadata.getTrendLogSourcePath(), systemName)) {
            // Which calculations are run comes entirely from calcs, and the range is given as Date
            // rather than the Timestamp used by getRecords.
            return trendDb.selectCalculatedTrendData(connector.acquireConnection(), metadata, startDate, endDate, calcs);
        } catch (Exception ex) {
            trace.error("Exception in getCalculatedData in trendrecordManager " + ex.getMessage(), ex);
            throw new TrendRecordManagerException(ex.getMessage());
        }
    }

    public MetaDataObjectBean getMetaData(CoreDataSession session, String trendLogSourcePath) throws TrendRecordManagerException {
        // Defaults createIfNeeded to true, so this overload may create the metadata for a source
        // path that has none yet.
        return getMetaData(session, trendLogSourcePath, true);
    }

    public MetaDataObjectBean getMetaData(CoreDataSession session, String trendLogSourcePath, boolean createIfNeeded) throws TrendRecordManagerException {
        try (PooledConnection connector = trendDb.getPooledConnectionSemaphoreManager().createReaderConnection(trendLogSourcePath, systemName)) {
            DatabaseConnectionAdapter readConnection = connector.acquireConnection();
            // The session health check runs after the connection is acquired and before the
            // select; if it throws, the connection is still released and the failure is wrapped
            // like a database error.
            session.checkHealth();
            return getMetaData(readConnection, session, trendLogSourcePath, createIfNeeded);
        } catch (Exception ex) {
            // Failures are logged only at verbose level, so at normal trace levels the caller's
            // exception is the only record of the failure.
            if (trace.verbose)
                trace.error("Exception: " + ex.getMessage(), ex);
            throw new TrendRecordManagerException(ex.getMessage());
        }
    }

    public MetaDataObjectBean getMetaData(DatabaseConnectionAdapter dbConnection, CoreDataSession session, String trendLogSourcePath, boolean createIfNeeded) throws TrendRecordManagerException {
        try {
            // A fresh criteria builder is made from the session on every call; the caller's
            // connection is neither committed nor closed here.
            return trendDb.selectMetaData(dbConnection, new CoreMetaDataCriteriaBuilder(session), trendLogSourcePath, createIfNeeded, true);
        } catch (DatabaseException e) {
            if (trace.verbose)
                trace.error("Exception: " + e.getMessage(), e);
            throw new TrendRecordManagerException(e.getMessage());
        }
    }

    /**
     * Static, so it touches no instance state and reads the TrendDB from the server on every call;
     * the retriever is created without a connection argument.
     */
    public static List<MetaDataObjectBean> getAllMetaData() throws TrendRecordManagerException {
        try {
            return CoreDatabaseServer.getTrendDB().getDbActionFactory().createTrendDatasourcesRetriever().findAllMetaData();
        } catch (DatabaseException e) {
            if (trace.general) trace.error("Exception getting metadata records: " + e.getMessage(), e);
            throw new TrendRecordManagerException(e.getMessage());
        }
    }

    public static List<MetaDataObjectBean> getAllMetaData(long eqDbid) throws TrendRecordManagerException {
        try {
            return CoreDatabaseServer.getTrendDB().getDbActionFactory().createTrendDatasourcesRetriever().findAllMetaDataByDbid(eqDbid);
        } catch (DatabaseException e) {
            if (trace.general) trace.error("Exception getting metadata records: " + e.getMessage(), e);
            throw new TrendRecordManagerException(e.getMessage());
        }
    }

    public static List<MetaDataObjectBean> getAllMetaData(PooledConnection connection, long eqDbid) throws TrendRecordManagerException {
        try {
            // The caller's pooled connection is handed to the retriever and is not closed here;
            // releasing it stays with the caller.
            return CoreDatabaseServer.getTrendDB().getDbActionFactory().createTrendDatasourcesRetriever(connection).findAllMetaDataByDbid(eqDbid);
        } catch (DatabaseException e) {
            if (trace.general) trace.error("Exception getting metadata records: " + e.getMessage(), e);
            throw new TrendRecordManagerException(e.getMessage());
        }
    }

    public static List<MetaDataObjectBean> getAllMetaData(PooledConnection connection, String srcPathStartsWith) throws TrendRecordManagerException {
        try {
            // Same as the overload above, but selects the datasources whose source path begins
            // with srcPathStartsWith instead of matching an id.
            return CoreDatabaseServer.getTrendDB().getDbActionFactory().createTrendDatasourcesRetriever(connection).findAllMetaDataBySourcePathPrefix(srcPathStartsWith);
        } catch (DatabaseException e) {
            if (trace.general) trace.error("Exception getting metadata records: " + e.getMessage(), e);
            throw new TrendRecordManagerException(e.getMessage());
        }
    }

    public void deleteAllTrendLogTrends(CoreDataSession session, String trendLogFullPath) throws TrendRecordManagerException {
        try {
            // createIfNeeded is false so that deleting never creates metadata first; a null result
            // means nothing is stored for this path, and the method returns without error.
            MetaDataObjectBean metadata = getMetaData(session, trendLogFullPath, false);
            if (metadata != null) {
                // The reader connection used for the lookup has already been closed by the time
                // this writer connection is opened, so the two are never held together.
                try (PooledConnection connector = trendDb.getPooledConnectionSemaphoreManager().createWriterConnection(metadata.getTrendLogSourcePath(), systemName)) {
                    DatabaseConnectionAdapter writeConnector = connector.acquireConnection();
                    trendDb.getDbActionFactory().createTrendDeleter(writeConnector).deleteDatasourceAndAllChildDataseries(metadata);
                    // The commit runs only if the delete returned normally; if it throws, the
                    // commit is skipped, the writer connection is still closed, and the error is
                    // wrapped below.
                    trendDb.commit(writeConnector);
                }
            }
        } catch (Exception e) {
            if (trace.general)
                trace.error("Failed to delete trend records: " + e.getMessage(), e);
            throw new TrendRecordManagerException(e.getMessage());
        }
    }

    /**
     * One task instance is shared by every processAutoDelete call made through this manager.
     */
    private TrendDeleter.TrendExpirationTask expirationTask = new TrendExpirationTask();

    public boolean processAutoDelete(TrendExpirationState state, boolean ignoreExpirationDays) throws TrendRecordManagerException {
        try {
            // A new auto-deleter is built per call; the returned flag tells the caller whether
            // another pass is needed, and state carries progress between passes.
            return trendDb.getDbActionFactory().createTrendAutoDeleter(systemName).processAutoDelete(state, ignoreExpirationDays, expirationTask);
        } catch (TrendDataAccessException | DatabaseException e) {
            throw new TrendRecordManagerException(e.getMessage(), e);
        }
    }

    /**
     * Delete all trends recorded prior to specified time.
     *
     * @param date trends recorded before this date will be deleted
     * @throws TrendHistorianServiceException if any database error occurs
     */
    public void deleteBefore(Date date) throws TrendHistorianServiceException {

        // A null date means now: deleteBefore(null) at time T builds a state starting at T and
        // removes everything recorded before the call.
        long startTime = date != null ? date.getTime() : System.currentTimeMillis();
        TrendExpirationState state = new TrendExpirationState(startTime,0);

        if (trace.general) trace.info("Deleting all trends before " + new Date(startTime));
        try {
            // Each pass reuses the same state object; the loop ends only when a pass returns false
            // or any pass throws.
            while (processAutoDelete(state,true)) {
                // Just process until finished.
            }
        } catch (Exception ex) {
            if (trace.general) trace.error("Could not delete selected trends! Exception: ", ex);
            // Any failure, including TrendRecordManagerException from a single pass, is turned
            // into a TrendHistorianServiceException that carries only the message.
            throw new TrendHistorianServiceException("Could not delete selected trends! Exception: " + ex.getMessage());
        }
    }


    /**
     * Delete all trends recorded after specified time.
     *
     * @param date trends recorded after this date will be deleted
     * @throws TrendHistorianServiceException if any database error occurs
     */
    public void deleteAfter(Date date) throws TrendHistorianServiceException {

        // Same null-means-now rule and looping as deleteBefore, but each pass goes through
        // processDeleteAfter.
        long startTime = date != null ? date.getTime() : System.currentTimeMillis();
        TrendExpirationState state = new TrendExpirationState(startTime, 0);

        if (trace.general) trace.info("Deleting all trends after " + new Date(startTime));
        try {
            while (processDeleteAfter(state)) {
                // Just process until finished.
            }
        } catch (Exception ex) {
            if (trace.general) trace.error("Could not delete selected trends! Exception: ", ex);
            throw new TrendHistorianServiceException("Could not delete selected trends! Exception: " + ex.getMessage());
        }
    }

    private boolean processDeleteAfter(TrendExpirationState state) throws TrendRecordManagerException {
        try {
            // A new TrendDeleterImpl is built on the server's TrendDB for every pass, bypassing
            // the action factory and opening no pooled connection here.
            boolean moreDeletionsToAttempt = new TrendDeleterImpl(CoreDatabaseServer.getTrendDB()).processDeleteAfter(state);
            return moreDeletionsToAttempt;
        } catch (Exception ex) {
            if (trace.general)
                trace.error("Failed to delete all required records: " + ex.getMessage(), ex);
            throw new TrendRecordManagerException(ex.getMessage());
        }
    }

    public CoreTrendRecord getTrendsBookend(MetaDataObjectBean metadata, int referenceSeqNum, List<Integer> dataTypes, boolean startBookend)
        throws TrendRecordManagerException {
        try (PooledConnection connector = trendDb.getPooledConnectionSemaphoreManager().createReaderConnection(metadata.getTrendLogSourcePath(), systemName)){
            // The connection comes from the cached trendDb pool, while the query runs on the
            // TrendDB fetched from the server again.
            return CoreDatabaseServer.getTrendDB().getTrendsBookend(connector.acquireConnection(), metadata, referenceSeqNum, dataTypes, startBookend);
        } catch (Exception e) {
            throw new TrendRecordManagerException(e.getMessage(), e);
        }
    }
}
