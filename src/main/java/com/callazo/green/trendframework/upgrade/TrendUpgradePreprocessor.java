/*
 * Before an upgrade runs, checks each trend id's leftovers from an earlier run (audit record, data
 * series table, datasources metadata) and deletes any it cannot keep, so that the tid can be
 * upgraded from scratch. The constructor builds the audit, SQL and history helpers from the same
 * TrendDB and system name. prevalidateBufferTrendData uses one pooled connection for the whole
 * pass. If the audit table exists, a tid is kept only when its audit record is consistent and free
 * of bypassed errors and both data entries exist, or when its source sample count equals its
 * earlier quarantined count; otherwise its counts are taken back from the reporter and its records
 * are removed. Without the audit table, any series or datasources entry found is deleted.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendDBBufferedCreatorImpl;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.connectionpool.PooledConnectionDataSourceManager;
import com.callazo.green.trendframework.deleter.impl.TrendDeleterImpl;
import com.callazo.green.trendframework.history.TrendDataHistoryProcessor;
import com.callazo.green.trendframework.retrieval.api.TrendDatasourcesRetriever;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TrendUpgradePreprocessor {

    private final TrendDB trendDB;
    @NotNull
    private final TrendUpgradeAuditProgressDb upgradeAuditProgressDb;
    @NotNull private final TrendUpgradeSqlHelper upgradeSqlHelper;
    @NotNull private final TrendUpgradeProgressReporter reporter;
    @NotNull private final TrendDataHistoryProcessor trendDataHistoryDb;
    private final String systemName;

    public TrendUpgradePreprocessor(TrendDB trendDb,
                                    String systemName,
                                    @NotNull final TrendUpgradeProgressReporter reporter)
    {
        this.trendDB = trendDb;
        this.reporter = reporter;
        this.systemName = systemName;

        // base initialization
        this.upgradeAuditProgressDb = new TrendUpgradeAuditProgressDb(trendDb, systemName);
        upgradeSqlHelper = new TrendUpgradeSqlHelper(trendDb, systemName);
        this.trendDataHistoryDb = new TrendDataHistoryProcessor(trendDb);
    }

    public void prevalidateBufferTrendData(HashMap<Integer, TrendIdAuditContext> listTids) throws TrendUpgradeDataException {

        // try-with-resources closes the connection even when a DatabaseException ends the pass.
        try(PooledConnection connector= PooledConnectionDataSourceManager.getPooledConnectionWait(systemName)) {

            // Checked once before the loop, this flag decides which branch every tid takes.
            boolean auditTableExist = trendDB.doesTableExist(connector, TrendUpgradeAuditProgressDb.UpgradeAuditTD.getName());
            TrendDatasourcesRetriever trendDatasourcesRetriever = trendDB.getDbActionFactory().createTrendDatasourcesRetriever(connector);

            // alert user on potential long running task
            reporter.reportProgress("Prevalidating existing enhanced trends data.... Please wait.");

            for (TrendIdAuditContext trendIdAuditContext : listTids.values()) {

                boolean deleted = false;
                int tid = trendIdAuditContext.getId();
                String msg = "Prevalidation: "; //for logging purpose only

                // The tid maps to a table id and then to a table name, and several tids can map to
                // one table (see the check at 146).
                String tableId = trendDB.getTableNameMapper().getDataSeriesTableId(tid);
                String tableName = trendDB.getTableNameMapper().getDataSeriesTableName(tableId);

                boolean dataSeriesEntry = trendDB.doesTableExist(connector, tableName);
                // Because of the short-circuit, findMetaData is queried only when the datasources
                // table itself exists.
                boolean dataSourcesEntry = trendDB.doesTableExist(connector, TrendDBBufferedCreatorImpl.dataSourcesTD.getName()) &&
                        trendDatasourcesRetriever.findMetaData(tid) != null;

                // *** Log Audit
                // if audit and dataseries tables exists and all entries are valid, then do nothing
                if (auditTableExist)
                {
                    TrendIdAuditContext dbTidContext = upgradeAuditProgressDb.selectUpgradeAuditRecord(connector, trendIdAuditContext);
                    boolean auditEntry = dbTidContext != null;

                    // && binds tighter than ||, so a quarantined-duplicate match alone keeps the
                    // tid. When there is no audit record it is called with null and returns false.
                    if (auditEntry && validateAuditLogEntry(dbTidContext) && dataSourcesEntry && dataSeriesEntry && !bypassedAuditLogEntry(dbTidContext) ||
                            isPreviouslyQuarantinedDuplicate(connector, dbTidContext))
                        continue;

                    msg = msg + "Invalid Data: Deleting";

                    //delete invalid audit entry
                    if (auditEntry) {
                        // Negative deltas take back the counts the reporter had loaded for this
                        // tid. For example, 100 samples, 5 skipped and 2 quarantined give
                        // addSteps(-107).
                        reporter.addPreviousCompletedSteps(-dbTidContext.getPreviousSampleCount());
                        reporter.addPreviousQuarantinedSteps(-dbTidContext.getPreviousQuarantinedCount());
                        reporter.addPreviousSkippedSteps(-dbTidContext.getPreviousSkippedCount());
                        reporter.addSteps(-(dbTidContext.getPreviousSampleCount() + dbTidContext.getPreviousSkippedCount() + dbTidContext.getPreviousQuarantinedCount()));
                        msg = msg + " Audit";
                        upgradeSqlHelper.deleteTidRecords(connector, upgradeAuditProgressDb, tid);
                        deleted = true;
                    }
                    //delete invalid dataseries entry
                    if (dataSeriesEntry)
                    {
                        // The whole table is dropped only when it holds this tid's data alone.
                        if (trendDatasourcesRetriever.verifyUniqueSeriesTableData(tid, tableName))
                        {
                            msg = msg + ", DataSeries";
                            upgradeSqlHelper.dropTables(connector, tableName);
                        }
                        else
                        {
                            // table is shared with other tids, delete only this tid's records
                            msg = msg + ", DataSeries record";
                            upgradeSqlHelper.deleteDataseriesRecords(connector, tableName, tid);
                        }
                        deleted = true;
                    }
                    //delete invalid datasources entry
                    if (dataSourcesEntry) {
                        msg = msg + ", Datasources";
                        // The commit follows at once so that the datasource deletion is persisted
                        // before the next tid.
                        new TrendDeleterImpl(connector, trendDB).deleteDatasourceEntryAndLeaveAllTidReferences(tid);

                        //force a commit
                        trendDB.commit(connector);
                        deleted = true;
                    }
                    // The message is reported only in developer mode and only when something was
                    // actually deleted.
                    if (deleted && CJProduct.isDeveloper())
                        reporter.reportMessage(msg + " for TID->" + tid );

                    // remove data from datahistory
                    upgradeSqlHelper.deleteTidRecords(connector, trendDataHistoryDb, tid);
                    // In the audit branch, history rows are removed even when none of the three
                    // entries existed, and then the tid is done.
                    continue;
                }

                //if audit does not exist, just delete datasources and dataseries entries
                if (dataSourcesEntry || dataSeriesEntry )
                {
                        // In this branch the series table is dropped whole, with no shared-table
                        // check. History rows are cleared only when at least one entry existed.
                        msg = msg + "Invalid Data: deleting";
                        if (dataSeriesEntry)
                        {
                            msg = msg + " DataSeries";
                            upgradeSqlHelper.dropTables(connector, tableName);
                            deleted = true;
                        }
                        if (dataSourcesEntry) {
                            msg = msg + ", Datasources";
                            new TrendDeleterImpl(connector, trendDB).deleteDatasourceEntryAndLeaveAllTidReferences(tid);

                            //force a commit
                            trendDB.commit(connector);
                            deleted = true;
                        }
                        if (deleted && CJProduct.isDeveloper())
                            reporter.reportMessage(msg + " for TID->" + tid );

                        // remove data from datahistory
                        upgradeSqlHelper.deleteTidRecords(connector, trendDataHistoryDb, tid);
                    }
                }

        } catch (DatabaseException e) {

            // Database failures stop the whole pass. The finally block still reports completion.
            throw new TrendUpgradeDataException("Unexpected exception thrown prevalidating data.  " + e.getMessage());
        }
        finally {

            reporter.reportProgress("Finished prevalidation.");
        }
    }

    /**
     * Returns true when a completed audit record shows problems: the ending sequence number
     * matches neither the last committed nor the last quarantined one, any samples were skipped,
     * or any validation failed. For example, ending 900, committed 850 and quarantined 0 gives
     * true.
     */
    private boolean bypassedAuditLogEntry(TrendIdAuditContext dbTidContext) {

        if (dbTidContext != null) {
            boolean bypassedErrors = false;
            if ((dbTidContext.getEndingSequenceNumber() != dbTidContext.getLastCommittedSeqNumber() && dbTidContext.getEndingSequenceNumber() != dbTidContext.getLastQuarantinedSeqNum()) || dbTidContext.getSkippedCount() != 0)
                bypassedErrors = true;

            if (dbTidContext.getValidationFailCnt() != 0)
                bypassedErrors = true;
            return bypassedErrors;
        }

        return false;
    }

    /**
     * The record is valid when both its starting and ending sequence numbers are nonzero and the
     * last committed sequence number and the previous sample count are either both nonzero or both
     * zero. For example, committed 500 with a sample count of 0 gives false.
     */
    private boolean validateAuditLogEntry(TrendIdAuditContext dbTidContext) {
        if (dbTidContext != null &&
                dbTidContext.getStartingSequenceNumber() != 0 &&
                dbTidContext.getEndingSequenceNumber() != 0 &&
            ((dbTidContext.getLastCommittedSeqNumber() != 0 && dbTidContext.getPreviousSampleCount() != 0) ||
              (dbTidContext.getLastCommittedSeqNumber() == 0 && dbTidContext.getPreviousSampleCount() == 0)))
            return true;

            return false;
    }

    // true when the source sample count equals the previously quarantined count
    private boolean isPreviouslyQuarantinedDuplicate(@NotNull DatabaseConnectionAdapter connector, @Nullable TrendIdAuditContext dbTidContext)
    {
        boolean result = false;
        // A DatabaseException is swallowed and the result stays false, so the tid falls through to
        // deletion.
        try {

            if (dbTidContext != null)
            {
                int sampleCount = upgradeSqlHelper.getSourceSampleSeqCnt(connector, dbTidContext.getId(), -1, -1);
                if (sampleCount == dbTidContext.getPreviousQuarantinedCount())
                    result = true;
            }
        } catch (DatabaseException e) {
            // ignore
        }
        return result;
    }
}
