/*
 * Helper for a trend-database upgrade that reads per-TID metadata and sample statistics from
 * TRENDDATA, flags duplicate metadata, and undoes enhanced-trend data either wholesale or for one
 * TID. Every query goes through the shared trendDatabase and its bridge, on a connection the
 * caller supplies. The one-argument rollback is the exception: it borrows a pooled connection for
 * systemName. The group-by statistics query starts a pulse thread before it runs and stops it in a
 * finally block. The flags processing and runThread are shared between that thread and this
 * object. The listless retrieveTrendIdsContext fills badMetaDataHandler as a side effect.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendDBBufferedCreatorImpl;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.connectionpool.PooledConnectionDataSourceManager;
import com.callazo.green.trendframework.deleter.impl.TrendDeleterImpl;
import com.callazo.green.trendframework.deleter.impl.TrendTableCommonDeleter;
import com.callazo.green.trendframework.history.TrendDataHistoryProcessor;
import com.callazo.green.trendframework.legacysupport.TrendLegacySupportRetrieverImpl;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class TrendUpgradeSqlHelper
{
    private static final CJTrace trace = new CJTrace(TrendUpgradeSqlHelper.class);

    /**
     * Prefix for dropTables; the table name is appended directly with no quoting.
     */
    private static final String dropTableSql = "DROP TABLE ";

    @NotNull
    private final TrendDB trendDatabase;

    private final String systemName;

    /**
     * Reports false only after a pulse thread has finished its run method, whether it ended
     * normally or was interrupted, because the thread clears the flag in its finally block.
     */
    public boolean getProcessing()
    {
        return processing.get();
    }

    /**
     * Starts true and is only ever cleared by the pulse thread, so callers can poll getProcessing
     * after stop() to learn when the thread has actually ended.
     */
    private final AtomicBoolean processing = new AtomicBoolean(true);

    /**
     * Loop condition for the pulse thread; it starts true and only DisplayPulseMessage.stop() sets
     * it, and nothing in this class sets it back to true.
     */
    private final AtomicBoolean runThread = new AtomicBoolean(true);

    /**
     * Created once per helper, so bad metadata found by repeated calls to the listless
     * retrieveTrendIdsContext accumulates in the same handler.
     */
    private BadMetaDataHandler badMetaDataHandler;


    public TrendUpgradeSqlHelper(@NotNull TrendDB trendDatabase, String systemName)
    {
        this.trendDatabase = trendDatabase;
        this.systemName = systemName;
        this.badMetaDataHandler = new BadMetaDataHandler();
    }

    // Retrieve Core Trend min sequence number for a tid
    int getCoreTrendMinSeqNum(final DatabaseConnectionAdapter connector, Integer tid) throws DatabaseException
    {
        // An aggregate without GROUP BY always returns one row, and getInt maps SQL NULL to 0. A
        // TID with no samples therefore yields 0 here rather than taking the else branch.
        int seqNum = 0;

        final String sql = " Select MIN(SEQUENCENUMBER_) from TRENDDATA where TID_=" + tid;
        final String errorMsg = "Unable to extract Min Sequence id  for tid ";

        try
        {
            try ( JdbcBridge.JdbcStatementContext stmtCtx = trendDatabase.getBridge().executeQueryString(connector, sql))
            {
                if (stmtCtx.getResultSet().next()) {
                    seqNum = stmtCtx.getResultSet().getInt(1);
                    if (trace.detail) {
                        trace.info("Retrieved TID: " + tid + " min SequenceNumber: " + seqNum);
                    }
                } else {
                    if (trace.on) {
                        trace.info("Unable to retrieve min SequenceNumber for TID: " + tid);
                    }
                }
            }

            return seqNum;
        }
        catch (SQLException e)
        {
            if (trace.general) trace.error("SQLException: ", e);
            // The SQLException is wrapped with the TID in the message and kept as the cause.
            throw new DatabaseException(errorMsg + tid + " " + e.getMessage(), e);
        }
    }

    // Retrieve Core Trend sample count and min/max sequence numbers for every tid, returning the total sample count
    long getCoreTrendCntMinMaxSeqNum(final DatabaseConnectionAdapter connector,
                                     final HashMap<Integer, TrendIdAuditContext> trendIdAuditContexts, final TrendUpgradeProgressReporter reporter) throws DatabaseException
    {
        // The pulse thread is started before the potentially slow GROUP BY query so progress is
        // shown while it runs.
        final DisplayPulseMessage displayMessage = new DisplayPulseMessage(reporter);
        displayMessage.thread.start();

        final String sql = "SELECT TID_, COUNT(TID_), MIN(SEQUENCENUMBER_), MAX(SEQUENCENUMBER_) from TRENDDATA group by TID_";
        final String errorMsg = "Unable to extract Min/Max sequence number for tid ";

        long totSamples = 0L;

        try ( JdbcBridge.JdbcStatementContext stmtCtx = trendDatabase.getBridge().executeQueryString(connector, sql))
        {
            // Only rows whose TID is a key in trendIdAuditContexts are used; other TIDs add
            // nothing to the total. For example, with keys 1 and 2 and rows (1,10,5,14),
            // (2,3,1,3), (7,100,...), the result is 13 and TID 7 is ignored. Contexts whose TID
            // has no row are left unchanged.
            while (stmtCtx.getResultSet().next())
            {
                final TrendIdAuditContext tidContext = trendIdAuditContexts.get(stmtCtx.getResultSet().getInt(1));
                if (tidContext != null) {
                    // Counts are read as int per TID but summed into a long, so the total can
                    // exceed the int range.
                    totSamples += stmtCtx.getResultSet().getInt(2);
                    tidContext.setSampleCount(stmtCtx.getResultSet().getInt(2));
                    tidContext.setStartingSequenceNumber(stmtCtx.getResultSet().getInt(3));
                    tidContext.setEndingSequenceNumber(stmtCtx.getResultSet().getInt(4));
                }
            }
        }
        catch (SQLException e)
        {
            if (trace.general) trace.error("SQLException: ", e);
            throw new DatabaseException(errorMsg + " " + e.getMessage());
        }
        finally
        {
            // Runs on success and on failure so the pulse loop always gets its stop signal; stop
            // does not wait, so the thread may still be sleeping when this method returns.
            displayMessage.stop();
        }

        return totSamples;
    }

    /**
     * Only getId() of each passed context is used. Fresh contexts are built from the stored
     * metadata and keyed by the metadata's TID, and a TID listed twice ends up as a single entry
     * because the later put replaces the earlier one.
     */
    @NotNull
    public HashMap<Integer, TrendIdAuditContext> retrieveTrendIdsContext(DatabaseConnectionAdapter connector, List<TrendIdAuditContext> tids)
            throws DatabaseException
    {
        HashMap<Integer, TrendIdAuditContext> metaList = new HashMap<>();

        TrendLegacySupportRetrieverImpl legacyRetriever = new TrendLegacySupportRetrieverImpl(connector, trendDatabase);
        for (TrendIdAuditContext tidContext : tids)
        {
            MetaDataObjectBean mdo = legacyRetriever.selectMetaData(tidContext.getId());

            TrendIdAuditContext tmpTid = new TrendIdAuditContext(mdo.getTID());
            tmpTid.setSourcePath(mdo.getTrendLogSourcePath());
            tmpTid.setSourceProperty(mdo.getSourceProperty());
            tmpTid.setRelativePath(mdo.getRelativePath());
            tmpTid.setProtocolString(mdo.getProtocolString());
            tmpTid.setEquipmentId(mdo.getEquipmentDbid());

            metaList.put(mdo.getTID(), tmpTid);
        }
        return metaList;
    }

    /**
     * Loads every metadata row, records duplicates in badMetaDataHandler first, and then returns
     * contexts for all rows, including the ones just flagged as bad.
     */
    @NotNull
    public HashMap<Integer, TrendIdAuditContext> retrieveTrendIdsContext(DatabaseConnectionAdapter connector)
            throws DatabaseException
    {

        TrendLegacySupportRetrieverImpl legacyRetriever = new TrendLegacySupportRetrieverImpl(connector, trendDatabase);
        List<MetaDataObjectBean> metaDataObjectBeans = legacyRetriever.getAllMetaData();
        findBadMetaData(metaDataObjectBeans);

        HashMap<Integer, TrendIdAuditContext> metaList = new HashMap<Integer, TrendIdAuditContext>();
        for (MetaDataObjectBean mdo : metaDataObjectBeans)
        {
            TrendIdAuditContext tmpTid = new TrendIdAuditContext(mdo.getTID());
            tmpTid.setSourcePath(mdo.getTrendLogSourcePath());
            tmpTid.setSourceProperty(mdo.getSourceProperty());
            tmpTid.setRelativePath(mdo.getRelativePath());
            tmpTid.setProtocolString(mdo.getProtocolString());
            tmpTid.setEquipmentId(mdo.getEquipmentDbid());
            metaList.put(mdo.getTID(), tmpTid);
        }
        return metaList;
    }

    /**
     * Groups metadata by trend log source path so insertIntoBadMetaDataHandler can find paths
     * claimed by more than one TID. Entries keep their input order within each group.
     */
    private void findBadMetaData(List<MetaDataObjectBean> tids)
    {
        Map<String, List<MetaDataObjectBean>> trendSourceToMetaDataObject = new HashMap<String, List<MetaDataObjectBean>>();
        for (MetaDataObjectBean mdo : tids)
        {
            String pathKey = mdo.getTrendLogSourcePath();
            List<MetaDataObjectBean> currentMetaDataObjects = new ArrayList<MetaDataObjectBean>();
            if (trendSourceToMetaDataObject.containsKey(pathKey))
            {
                currentMetaDataObjects = trendSourceToMetaDataObject.get(pathKey);
            }
            currentMetaDataObjects.add(mdo);
            trendSourceToMetaDataObject.put(pathKey, currentMetaDataObjects);
        }
        insertIntoBadMetaDataHandler(trendSourceToMetaDataObject);
    }

    /**
     * For a path shared by several TIDs, only the entry with the strictly newest sample time
     * survives and the rest go to the handler. Example with times A=100, B=300, C=200: A beats the
     * epoch start and is kept. B then beats A, so A is added. C does not beat B, so C is added. A
     * and C end up bad and B is kept. On a tie the earlier entry wins. An entry whose time is not
     * after the epoch start is flagged immediately.
     */
    private void insertIntoBadMetaDataHandler(Map<String, List<MetaDataObjectBean>> trendSourceToMetaDataObjectMap)
    {
        List<MetaDataObjectBean> badTids;

        for (String key : trendSourceToMetaDataObjectMap.keySet())
        {
            List<MetaDataObjectBean> currentTids = trendSourceToMetaDataObjectMap.get(key);
            if (currentTids.size() > 1)
            {
                Date latest = new Date(0);
                int latestTid = 0;
                MetaDataObjectBean latestMdob = null;
                for (MetaDataObjectBean mdob : currentTids)
                {
                    Date currentLatest = mdob.getNewestSampleTime();
                    if (currentLatest.getTime() > latest.getTime())
                    {
                        latest = currentLatest;
                        // The latestTid guard skips the first winner, since nothing has been
                        // displaced yet when latestMdob is still null.
                        if (latestTid > 0) badMetaDataHandler.addBadMetaData(latestMdob);
                        latestTid = mdob.getTID();
                        latestMdob = mdob;
                    }
                    else
                    {
                        badMetaDataHandler.addBadMetaData(mdob);
                    }
                }
            }
            else
            {
                // A path used by a single TID is flagged only when it contains the merge-trends
                // marker.
                if (key.contains("~mergetrends"))
                {
                    badTids = trendSourceToMetaDataObjectMap.get(key);
                    if (badTids != null)
                    {
                        for (MetaDataObjectBean mdob : badTids)
                        {
                            badMetaDataHandler.addBadMetaData(mdob);
                        }
                    }
                }
            }
        }
    }

    public BadMetaDataHandler getBadMetaDataHandler()
    {
        return badMetaDataHandler;
    }

    // Retrieve sample count in source database file for a tid
    int getSourceSampleSeqCnt(final DatabaseConnectionAdapter connector, final int tid, final int startSeqNum, final int endSeqNum)
            throws DatabaseException
    {

        StringBuilder sql = new StringBuilder();
        int cnt = 0;
        try
        {
            // Starts as an empty context so the finally block has something to close even if
            // building or running the query throws.
            JdbcBridge.JdbcStatementContext statement = new JdbcBridge.JdbcStatementContext();
            try
            {
                sql.append("SELECT COUNT(TID_) from TRENDDATA where TID_ = ").append(tid);
                if (startSeqNum != -1) {
                    sql.append(" AND SEQUENCENUMBER_ > ").append((startSeqNum - 1));
                }
                if (endSeqNum != -1) {
                    sql.append(" AND SEQUENCENUMBER_ <=").append(endSeqNum);
                }
                statement = trendDatabase.getBridge().executeQueryString(connector, sql.toString());
                // The result set is closed here; the statement itself is released separately in
                // the finally block through the bridge.
                try ( ResultSet tidResults = statement.getResultSet())
                {
                    if (tidResults.next()) {
                        cnt += tidResults.getInt(1);
                        if (trace.detail) {
                            trace.info("Retrieved TID: " + tid + " sample count: " + cnt);
                        }
                    } else {
                        if (trace.on) {
                            trace.info("Unable to retrieve sample count for TID: " + tid);
                        }
                    }
                }
            }
            finally {
                trendDatabase.getBridge().closeStatement(connector, statement.getStatement());
            }
            return cnt;
        }
        catch (SQLException e) {
            if (trace.general) {
                trace.error("SQLException: ", e);
            }
            throw new DatabaseException(tid + " " + e.getMessage());
        }
    }

    /**
     * Returns the names of all tables whose name begins with the data-series table name. The
     * trailing % makes it a JDBC metadata name pattern.
     */
    private List findDataSeriesTables(DatabaseConnectionAdapter connector) throws DatabaseException
    {
        DatabaseMetaData dmd = null;
        ResultSet rs;
        List<String> tableList = new ArrayList<String>();
        try
        {
            String tableName = TrendDBBufferedCreatorImpl.dataSeriesTD.getName() + "%";
            dmd = trendDatabase.getBridge().getMetaData(connector);
            String types[] = new String[]{"TABLE"};

            // The pattern is lower-cased when the database stores unquoted identifiers in lower
            // case, otherwise the metadata lookup would not match the catalog's spelling.
            if (dmd.storesLowerCaseIdentifiers())
            {
                tableName = tableName.toLowerCase();
            }
            rs = dmd.getTables(null, null, tableName, types);

            while (rs.next())
            {
                // Column 3 of DatabaseMetaData.getTables is TABLE_NAME.
                tableList.add(rs.getString(3));
            }
        }
        catch (SQLException e)
        {
            if (trace.general) trace.error("SQLException: ", e);
            throw new DatabaseException("Error attempting to retrieve DATASERIES information." + e.getMessage());
        }
        finally
        {
            trendDatabase.getBridge().closeMetaData(connector, dmd);
        }
        return tableList;
    }

    /**
     * Does nothing when the table is absent. Each drop is committed on its own, so during a
     * multi-table rollback the earlier drops stay done if a later one fails.
     */
    void dropTables(DatabaseConnectionAdapter connector, String tableName)
            throws DatabaseException
    {
        try
        {
            if (trendDatabase.doesTableExist(connector, tableName))
            {
                String stmtDrop = dropTableSql + tableName;
                trendDatabase.getBridge().executeUpdate(connector, stmtDrop);
                trendDatabase.commit(connector);
            }

        }
        catch (SQLException e)
        {
            if (trace.general) trace.error("SQLException: ", e);
            throw new DatabaseException(e.getMessage());
        }
    }

    /**
     * Table existence is checked by name without the passed connection, while the delete and
     * commit use it. A commit happens only when deleteRecords reports that rows were removed.
     */
    void deleteTidRecords(DatabaseConnectionAdapter connection, final TrendTableCommonDeleter trendUpgradeTableDb, int tid)
            throws TrendReportingRuntimeException, TrendUpgradeDataException
    {

        try
        {
            if (trendDatabase.doesTableExist(trendUpgradeTableDb.getDefinition().getName()))
            {
                if (trace.detail)
                {
                    trace.info("Deleting " + trendUpgradeTableDb.getDefinition().getName() + " data for TID:  " + tid);
                }

                if (trendUpgradeTableDb.deleteRecords(connection, tid))
                {
                    trendDatabase.commit(connection);
                }
            }
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception deleting " + trendUpgradeTableDb.getDefinition().getName() + "  for tid=["
                    + tid + "] " + e.getMessage();
            if (trace.general)
            {
                trace.error(msg, e);
            }
            // Only the message text is carried over into the upgrade exception; the trace call
            // above is what records the original exception.
            throw new TrendUpgradeDataException(msg);
        }
    }

    /**
     * Same existence check, conditional commit and exception wrapping as deleteTidRecords, applied
     * to a history processor.
     */
    void deleteHistoryRecords(DatabaseConnectionAdapter connection, final TrendDataHistoryProcessor trendDataHistoryDb, int tid)
            throws TrendReportingRuntimeException, TrendUpgradeDataException
    {

        try
        {
            if (trendDatabase.doesTableExist(trendDataHistoryDb.getDefinition().getName()))
            {
                if (trace.detail)
                {
                    trace.info("Deleting " + trendDataHistoryDb.getDefinition().getName() + " data for TID:  " + tid);
                }

                if (trendDataHistoryDb.deleteRecords(connection, tid))
                {
                    trendDatabase.commit(connection);
                }
            }
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception deleting " + trendDataHistoryDb.getDefinition().getName() + "  for tid=["
                    + tid + "] " + e.getMessage();
            if (trace.general)
            {
                trace.error(msg, e);
            }
            throw new TrendUpgradeDataException(msg);
        }
    }

    void deleteDataseriesRecords(DatabaseConnectionAdapter connection, String tableName, int tid)
            throws DatabaseException
    {

        if (trace.detail)
        {
            trace.info("Deleting Dataseries data for TID:  " + tid);
        }

        // The table name is concatenated into the SQL because identifiers cannot be bound, while
        // the TID is bound as a parameter.
        String deleteSeriesData = "DELETE FROM " + tableName + " WHERE TID = ?";

        try
        {
            PreparedStatement ps = null;
            try
            {
                ps = trendDatabase.getBridge().getPreparedStatement(connection, deleteSeriesData);
                ps.setInt(1, tid);
                int deletedRows = trendDatabase.getBridge().executeUpdate(connection, ps);
                // Commits only when at least one row was deleted, so TIDs with no rows in a table
                // cost no commit.
                if (deletedRows > 0)
                {
                    trendDatabase.commit(connection);
                }
            }
            finally
            {
                // Always hands the statement back to the bridge, even when ps is still null
                // because preparing it failed.
                trendDatabase.getBridge().finishPreparedStatement(connection, ps);
            }
        }
        catch (SQLException e)
        {
            if (trace.general)
            {
                trace.error("SQLException: ", e);
            }
            // Built through the database so a database-specific exception type and the original
            // cause are kept.
            throw trendDatabase.getDatabaseException("Unable to delete " + tableName + " Dataseries entry for tid "
                    + tid + ". " + e.getMessage(), e);
        }
    }

    /**
     * Borrows a connection for systemName, waiting for one if needed, and returns it to the pool
     * when the full rollback finishes or fails.
     */
    public void rollbackBufferData(TrendUpgradeProgressReporter reporter) throws DatabaseException
    {
        try (PooledConnection connector = PooledConnectionDataSourceManager.getPooledConnectionWait(systemName))
        {
            rollbackBufferData(connector, reporter);
        }
    }

    /**
     * Erases all enhanced-trend data. It drops every data-series table with a running count such
     * as "Cleaning up Enhanced 3 of 12 tables", and then drops the audit, data-sources and history
     * tables. Missing tables are skipped.
     */
    public void rollbackBufferData(DatabaseConnectionAdapter connector, TrendUpgradeProgressReporter reporter) throws DatabaseException
    {
        try
        {
            reporter.reportProgress("Cleaning up Enhanced Trends Tables.... Please wait.");
            List<String> dataSeriesTables = findDataSeriesTables(connector);
            int i = 0;
            DecimalFormat formatter = new DecimalFormat("#,###");
            for(String tableName : dataSeriesTables)
            {
                i++;
                reporter.reportLineMessage("Cleaning up Enhanced " + formatter.format(i) + " of " + formatter.format(dataSeriesTables.size()) + " tables");
                dropTables(connector, tableName);
            }
            // Sends a blank message after the per-table line messages.
            reporter.reportMessage(" ");
            dropTables(connector, TrendUpgradeAuditProgressDb.UpgradeAuditTD.getName());
            dropTables(connector, TrendDBBufferedCreatorImpl.dataSourcesTD.getName());
            dropTables(connector, TrendDataHistoryProcessor.trendDataHistoryTD.getName());
        }
        catch (DatabaseException e)
        {
            // Any failure is rewrapped with a common prefix; the original exception survives only
            // as message text.
            throw new DatabaseException("Error erasing Enhanced Trends data." + e.getMessage());
        }
    }

    /**
     * Removes one TID's enhanced-trend data and leaves the tables in place. It deletes the TID's
     * rows from every data-series table, then its data-source entry, then its history and
     * upgrade-audit rows. A TrendUpgradeDataException from those last two steps is not caught here
     * and propagates unchanged.
     */
    public void rollbackBufferData(DatabaseConnectionAdapter connector, int tid,
                                   TrendUpgradeProgressReporter reporter)
            throws DatabaseException, TrendUpgradeDataException
    {
        try
        {
            reporter.reportProgress("Cleaning up Enhanced Trends Tables.... Please wait.");
            List<String> dataSeriesTables = findDataSeriesTables(connector);
            for(String tableName : dataSeriesTables)
            {
                deleteDataseriesRecords(connector, tableName, tid);
            }

            // The data-source entry is deleted only if its table exists.
            if (trendDatabase.doesTableExist(TrendDBBufferedCreatorImpl.dataSourcesTD.getName()))
            {
                new TrendDeleterImpl(trendDatabase).deleteDatasourceEntryAndLeaveAllTidReferences(tid);
            }
            deleteTidRecords(connector, new TrendDataHistoryProcessor(trendDatabase), tid);
            deleteTidRecords(connector, new TrendUpgradeAuditProgressDb(trendDatabase, systemName), tid);

        }
        catch (DatabaseException e)
        {
            throw new DatabaseException("Error erasing Enhanced Trends data." + e.getMessage());
        }
    }

    /**
     * Drives a background progress display tied to the outer runThread and processing flags. The
     * caller must start thread and later call stop().
     */
    private class DisplayPulseMessage
    {
        final TrendUpgradeProgressReporter reporter;
        final ProgressThread thread;

        public DisplayPulseMessage(TrendUpgradeProgressReporter reporter)
        {
            this.reporter = reporter;
            thread = new ProgressThread();
        }

        class ProgressThread extends Thread
        {
            @Override
            public void run()
            {
                int cnt = 0;
                String msg = null;

                try
                {
                    // On the web server the same message is refreshed every 100 ms, and once the
                    // loop ends the display is cleared with null.
                    if (CJProduct.getProduct() == CJProduct.Product.WEBSERVER) {
                        while(runThread.get()) {
                            reporter.displayProcess("Calculating trend sample count.. Please wait");
                            sleep(100L);
                        }
                        reporter.displayProcess(null);

                    } else {
                        // Elsewhere a star bar advances every 750 ms, so after stop() the thread
                        // may keep running for up to one sleep interval.
                        while (runThread.get()) {
                            sleep(750L);
                            // every 20 ticks restart the progress bar with blanks, otherwise fill in one more star
                            if ((cnt % 20) == 0) {
                                msg = "                   ";
                                reporter.displayProcess("Processing, please wait ");

                            } else {
                                msg = msg.replaceFirst("\\ ", "*");
                                reporter.displayProcess("Processing, please wait " + msg);
                            }
                            cnt++;
                        }
                    }

                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the display early with an error report; the finally block
                    // still clears processing.
                    reporter.reportError("Threading error calculating min/max seq #s " + e.getMessage());
                    return;
                }
                finally
                {
                    // Clearing processing here is the only signal that the display thread has
                    // ended.
                    processing.set(false);
                }

                return;
            }
        }

        void stop()
        {
            // Only requests the stop; it does not join the thread, so callers that need the thread
            // finished must wait for getProcessing to turn false.
            runThread.getAndSet(false);
        }
    }
}
