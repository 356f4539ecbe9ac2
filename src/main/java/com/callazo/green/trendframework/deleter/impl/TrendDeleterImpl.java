/*
 * Deletes trend data for datasource TIDs over one DatabaseConnectionAdapter and keeps each
 * datasource's metadata (record count, last sequence number, sample times) in step with the
 * aggregation rows that remain. Expiry trims from the oldest end, ordinals 0 up to a newest
 * expired one. Delete-after trims from the newest end and then slices the last remaining
 * aggregation by time. Both end in UpdateOrDeleteDatasourceEntry, which updates the datasource
 * row, or removes it at zero records and drops the dataseries table when no other datasource uses
 * it. processAutoDelete and processDeleteAfter walk TIDs downward one per call, keeping progress
 * in TrendExpirationState.
 */
package com.callazo.green.trendframework.deleter.impl;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.TrendCriteriaValidator;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendDBBufferedCreatorImpl;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendExpirationState;
import com.callazo.green.core.trend.TrendExpirationTask;
import com.callazo.green.trendframework.TrendEncodedBufferInvalidIntervalException;
import com.callazo.green.trendframework.aggregator.AggregationBean;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactory;
import com.callazo.green.trendframework.aggregator.AggregationInvalidHeaderMarkerException;
import com.callazo.green.trendframework.aggregator.AggregationSlicer;
import com.callazo.green.trendframework.aggregator.AggregationUndecodableByteBodyException;
import com.callazo.green.trendframework.aggregator.AggregationUnsupportedCodecIdException;
import com.callazo.green.trendframework.cardinality.TableNameByCardinalityMapper;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;
import com.callazo.green.trendframework.deleter.api.TrendDeleter;
import com.callazo.green.trendframework.retrieval.api.TrendAggregationRetriever;
import com.callazo.green.trendframework.retrieval.api.TrendDatasourcesRetriever;
import com.callazo.green.trendframework.statistics.StatsGenerator;
import com.callazo.green.trendframework.statistics.StatsGeneratorFactory;
import com.callazo.green.trendframework.updater.api.TrendAggregationUpdater;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * TrendDeleterImpl contains database access methods used to delete
 * trend data.
 */
public class TrendDeleterImpl implements TrendDeleter {
    private final static CJTrace trace = new CJTrace(TrendDeleterImpl.class);

    private final TrendDB trendDB;
    private final DatabaseConnectionAdapter connector;

    private final TrendCriteriaValidator criteriaValidator = new TrendCriteriaValidator();
    private final StatsGeneratorFactory statCollectorFactory;
    private final JdbcBridge activeBridge;
    private final AggregationCodecFactory codecFactory;
    private final TableNameByCardinalityMapper tableNameMapper;

    /**
     * Runs every statement of this instance on the connector held by the TrendDB's bridge.
     */
    public TrendDeleterImpl(@NotNull TrendDB trendDB) throws DatabaseException {
        this(trendDB.getBridge().getBridgeConnector(), trendDB);
    }

    /**
     * All collaborators are read from the TrendDB once. connector is the connection that every
     * statement and commit of this instance uses.
     */
    public TrendDeleterImpl(@NotNull DatabaseConnectionAdapter connector, @NotNull TrendDB trendDB) throws DatabaseException {
        this.trendDB = trendDB;
        this.connector = connector;
        this.statCollectorFactory = trendDB.getBufferedStatsFactory();
        this.activeBridge = trendDB.getBridge();
        this.codecFactory = trendDB.getAggregationCodecFactory();
        this.tableNameMapper = trendDB.getTableNameMapper();
    }

    @Override
    public void deleteDatasourceAndAllChildDataseries(MetaDataObjectBean metadata) throws DatabaseException
    {
        // Metadata is re-read by TID so the deletion works from the stored row, not the caller's
        // copy; if the TID no longer exists, nothing happens.
        final MetaDataObjectBean mdob = trendDB.getDbActionFactory()
                .createTrendDatasourcesRetriever(connector).findMetaData(metadata.getTID());

        if (mdob != null) {
            try {
                // Reference 0 makes the helper delete ordinals 1 through Integer.MAX_VALUE, zero
                // the record count and commit. That removes the datasource row and, if no other
                // datasource shares the dataseries table, drops the table.
                deleteAfterRecordsHelper(mdob, 0, true);
            } catch (SQLException e) {
                // When the TrendDB reports that it re-established the connection, the whole
                // operation is retried recursively; otherwise the SQLException is converted to a
                // DatabaseException.
                if (trendDB.reestablishConnectionIfNeeded(connector, e)) {
                    deleteDatasourceAndAllChildDataseries(metadata);
                    return;
                }
                if (trace.general) {
                    trace.error("SQLException: ", e);
                }
                throw trendDB.getDatabaseException(e);
            }
        }
    }

    @Override
    public int deleteAllDatasourceEntriesByTableId(String tableId) throws DatabaseException {
        // ps stays null if preparing fails, and it is still passed to finishPreparedStatement and
        // the exception converter.
        PreparedStatement ps = null;
        try {
            try {
                ps = activeBridge
                        .getPreparedStatement(connector, TrendDBBufferedCreatorImpl.deleteDataSourceByTableIdStr);
                ps.setString(1, tableId);
                // Returns how many datasource rows carried this table id, which may be 0.
                final int deletedRows = activeBridge.executeUpdate(connector, ps);
                return deletedRows;
            } finally {
                activeBridge.finishPreparedStatement(connector, ps);
            }
        } catch (SQLException e) {
            if (trendDB.reestablishConnectionIfNeeded(connector, e)) {
                return deleteAllDatasourceEntriesByTableId(tableId);
            }
            if (trace.general) {
                trace.error("SQLException: ", e);
            }
            throw trendDB.getDatabaseException(ps, e.getMessage(), e);
        }
    }
    @Override
    public int syncOrphanedDatasources(String tableId) throws DatabaseException {
        int dsEntriesDeleted = 0;
        // Entries are purged only when needNewTable is true for this table id; otherwise nothing
        // changes and 0 is returned.
        if(trendDB.getDataseriesSqlHelper().needNewTable(connector, tableId))
        {
            // A second deleter on the same connector does the delete, and the commit that follows
            // makes it durable immediately.
            dsEntriesDeleted = trendDB.getDbActionFactory()
                    .createTrendDeleter(connector).deleteAllDatasourceEntriesByTableId(tableId);
            trendDB.commit(connector);
        }
        return dsEntriesDeleted;
    }

    @Override
    public boolean deleteDatasourceEntryAndLeaveAllTidReferences(int tid) throws DatabaseException {
        PreparedStatement ps = null;
        try {
            try {
                ps = activeBridge
                        .getPreparedStatement(connector, TrendDBBufferedCreatorImpl.deleteDataSourceStr);
                ps.setInt(1, tid);
                final int deletedRows = activeBridge.executeUpdate(connector, ps);
                // True only when exactly one row matched this TID; a TID already gone gives false.
                // Dataseries rows for the TID are not touched here.
                return (deletedRows == 1);
            } finally {
                activeBridge.finishPreparedStatement(connector, ps);
            }
        } catch (SQLException e) {
            if (trendDB.reestablishConnectionIfNeeded(connector, e)) {
                return deleteDatasourceEntryAndLeaveAllTidReferences(tid);
            }
            if (trace.general) {
                trace.error("SQLException: ", e);
            }
            throw trendDB.getDatabaseException(ps, e.getMessage(), e);
        }
    }

    @Override
    public boolean deletePartialRecords(MetaDataObjectBean metadata, int newestExpiredSeqNum, boolean commit)
            throws DatabaseException {
        try {
            // A negative id, such as the -1 that means not yet determined, deletes nothing and
            // returns false.
            if (newestExpiredSeqNum < 0)
                return false;

            final int lastestExpiredSeqNum = deleteRecordsHelper(metadata, newestExpiredSeqNum,
                    commit);
            return (lastestExpiredSeqNum != newestExpiredSeqNum);

        } catch (DatabaseException | SQLException ex) {
            // Both DatabaseException and SQLException take the reconnect-and-retry path; the
            // rethrown exception keeps only the message.
            if (trendDB.reestablishConnectionIfNeeded(connector, ex)) {
                return deletePartialRecords(metadata, newestExpiredSeqNum, commit);
            }
            if (trace.general) {
                trace.error("deletePartialRecords Failed: ", ex);
            }
            throw new DatabaseException(ex.getMessage());
        }
    }

    /**
     *
     * @param metadata should not be null
     * @param state the state that must be advanced over the course of the processing
     * @param fIgnoreExpirationDays whether the keep days parameter for each tid should be completely ignored
     * @param expirationTask the expiration task to be performed during the delete
     * @return true to continue, false if complete
     * @throws DatabaseException
     */
    @Override
    public boolean processAutoDelete(MetaDataObjectBean metadata, TrendExpirationState state, boolean fIgnoreExpirationDays, TrendExpirationTask expirationTask) throws DatabaseException {
        try {
            if ( trace.detail ) {
                trace.info("Expiring trend for TID=[" + state.getCurrentTID() + "]");
            }

            if ( trace.detail ) {
                trace.info("Expiring trend for METADATA=[" + metadata.getTID() + "] PATH=[" + metadata.getTrendLogSourcePath()  + "]");
            }

            // If we don't have last record information
            // determine the last record and save the information
            if ( state.getNewestExpiredSeqNum() == -1 ) {
                // -1 means this TID has not been prepared yet. The task gets this instance's
                // connector and the state, and the sequence number is read back from the state
                // below.
                expirationTask.processTidAutoDeletionInitialTask(connector, metadata, state, fIgnoreExpirationDays);
            }

            // Deletes ordinals 0 through the state's newest expired number and commits; a number
            // that is still negative deletes nothing.
            deletePartialRecords(metadata, state.getNewestExpiredSeqNum(), true);

            // Reaching the lowest TID ends the pass, and the state's TID and sequence number are
            // left as they are.
            if( state.getCurrentTID( ) == trendDB.getDbActionFactory().createTrendDatasourcesRetriever(connector).findMinTid() )
            {
                return false;
            }
            // Resetting to -1 before moving on makes the next TID run its own initial task.
            // Example: at TID 5 with minimum 2, the call returns true and the state holds TID 4.
            state.setNewestExpiredSeqNum( -1 );
            return state.decrementAndGetCurrentTid( ) >= 0;
        }
        catch ( Exception ex ) {
            if ( trace.general ) {
                trace.error("Failed to delete all expired records: " + ex.getMessage(), ex);
            }
            throw new DatabaseException("Failed to delete all expired records: " + ex.getMessage());
        }
    }

    @Override
    public boolean processDeleteAfter(TrendExpirationState state) throws DatabaseException {
        try {
            // The datasources retriever is created without this instance's connector, while the
            // aggregation retriever and all deletes use connector.
            TrendDatasourcesRetriever trendDsRetriever = trendDB.getDbActionFactory()
                    .createTrendDatasourcesRetriever();
            final TrendAggregationRetriever trendAggregationRetriever = trendDB.getDbActionFactory().
                    createTrendAggregationRetriever (connector);

            // As in auto-delete, a pass starts at the highest TID when the state holds -1.
            if (state.getCurrentTID() == -1) {
                state.setCurrentTID(trendDsRetriever.findMaxTid());
            }

            if (trace.general) {
                trace.info("Deleting trends for MetaData with TID =" + state.getCurrentTID());
            }

            MetaDataObjectBean metadata = trendDsRetriever.findMetaData(state.getCurrentTID());
            if (metadata != null) {
                if (state.getNewestExpiredSeqNum() == -1) {
                    // The reference is resolved from the state's start time only once per TID. It
                    // stays in the state, so a call repeated after a failure reuses it.
                    state.setNewestExpiredSeqNum(trendAggregationRetriever.getReferenceSeqNum(metadata, state.getStartTime()));
                    if (trace.general) {
                        trace.info("Reference seq num: " + state.getNewestExpiredSeqNum());
                    }
                }

                // Deletes aggregations after the reference without committing, so this delete and
                // the intra-aggregation trim below are committed together.
                deletePartialAfterRecords(metadata, state.getNewestExpiredSeqNum(), false);

                // if there are trends left for this datasource record check for intra-aggregation match
                if(metadata.getRecordCount() > 0) {
                    // The helper already lowered metadata's record count in place. At zero, the
                    // datasource row has been removed and there is nothing left to slice.
                    deleteIntraAggregationTrends( metadata, new Date(state.getStartTime()) );
                }
                trendDB.commit(connector);
            }

            // The pass ends only when the current TID equals the minimum TID. Otherwise the state
            // moves to the next lower TID with a cleared sequence number and true is returned,
            // whether or not this TID had metadata.
            if (state.getCurrentTID() == trendDsRetriever.findMinTid()) {
                return false;
            }
            state.decrementAndGetCurrentTid();
            state.setNewestExpiredSeqNum(-1);
            return true;

        } catch (Exception ex) {
            if (trace.general) {
                trace.error("Failed to delete all required records: " + ex.getMessage(), ex);
            }
            throw new DatabaseException(ex.getMessage());
        }
    }

    @Override
    public boolean deletePartialAfterRecords(MetaDataObjectBean metadata, int referenceSeqNum, boolean commit)
            throws DatabaseException {
        try {
            // A negative reference deletes nothing and returns false.
            if (referenceSeqNum < 0)
                return false;

            final int smallestDeletedSeqNum = deleteAfterRecordsHelper(metadata, referenceSeqNum, commit);
            return (smallestDeletedSeqNum != referenceSeqNum);

        } catch (DatabaseException | SQLException ex) {
            // This retry uses the single-argument reconnect check, not the connector-based one
            // used elsewhere in this class.
            if (trendDB.reestablishConnectionIfNeeded(ex)) {
                return deletePartialAfterRecords(metadata, referenceSeqNum, commit);
            }
            if (trace.general) {
                trace.error("deletePartialAfterRecords Failed: ", ex);
            }
            throw new DatabaseException(ex.getMessage());
        }
    }

    @Override
    public void deleteAllAggregationRecordsLeavingDatasourcesRecord(MetaDataObjectBean mdob) throws DatabaseException {
        try {
            // The table name from the mapper is formatted into the SQL text; only the TID is
            // bound.
            PreparedStatement ps = null;
            try {
                ps = trendDB.getBridge().getPreparedStatement(connector,
                        MessageFormat.format(
                        "DELETE FROM {0} WHERE TID = ?",
                        tableNameMapper.getDataSeriesTableName(mdob.getDataSeriesTable())));

                ps.setInt(1, mdob.getTID());
                final int deletedRows = trendDB.getBridge().executeUpdate(connector, ps);
                // Zero deleted rows means the TID had no aggregation rows, which is reported as a
                // DatabaseException. The datasources row is never touched here.
                if (deletedRows <= 0) {
                    throw new DatabaseException("Trend record with auto tid  " + mdob.getTID() + " was not deleted");
                }
            } finally {
                trendDB.getBridge().finishPreparedStatement(connector, ps);
            }
        } catch (SQLException e) {
            if (trendDB.reestablishConnectionIfNeeded(connector, e)) {
                deleteAllAggregationRecordsLeavingDatasourcesRecord(mdob);
                return;
            }
            if (trace.general) {
                trace.error("SQLException: ", e);
            }
            throw trendDB.getDatabaseException(e);
        }
    }

    /**
     * Deletes every aggregation whose ordinal is above referenceSeqNum and reshapes the metadata
     * to end with the aggregation at referenceSeqNum, then persists it through
     * UpdateOrDeleteDatasourceEntry. If no aggregation has that ordinal and the reference is not
     * 0, nothing changes. Returns referenceSeqNum.
     */
    private int deleteAfterRecordsHelper(MetaDataObjectBean metadata, int referenceSeqNum,
                                                boolean commit) throws SQLException, DatabaseException {
        try {
            // Finds the aggregation whose ordinal is exactly referenceSeqNum; it becomes the
            // newest one kept.
            final AggregationBean lastRemainingAggregation = trendDB.getDataseriesSqlHelper()
                    .selectRawAggregationRecordByAggregationId(connector, metadata, referenceSeqNum);
            // if there are aggregations that were not deleted we need to change the metadata
            if (lastRemainingAggregation != null || referenceSeqNum == 0) {
                // Reference 0 clears the series: ordinals from 1 upward are deleted and the count
                // is set to 0, so the datasource row is removed.
                if (referenceSeqNum == 0) {
                    // we are deleting every trend
                    deleteAggregations(metadata, referenceSeqNum + 1, Integer.MAX_VALUE);
                    metadata.setRecordCount(0);
                } else {

                    // The kept aggregation is decoded to learn how many samples it holds.
                    final AggregationBufferCodec aggregation = codecFactory.createAggregationCodec(lastRemainingAggregation);
                    deleteAggregations(metadata, referenceSeqNum + 1, Integer.MAX_VALUE);
                    // Example: a kept ordinal of 100 with 10 samples gives a new last of 109. With
                    // an old last of 150, the record count drops by 41, and the newest sample time
                    // becomes the kept aggregation's end time.
                    final int newLastSequenceNumber = lastRemainingAggregation.getAggregationOrdinal().intValue() + aggregation.getSampleCount() - 1;
                    final int oldLastSequenceNumber = metadata.getLastSequenceNumber();
                    metadata.setLastSequenceNumber(newLastSequenceNumber);
                    metadata.setRecordCount(metadata.getRecordCount() - (oldLastSequenceNumber - newLastSequenceNumber));
                    metadata.setNewestSampleTime(new Date(lastRemainingAggregation.getEndTimeGmt()));
                }
                UpdateOrDeleteDatasourceEntry(metadata, commit);
            }
            return referenceSeqNum;
        } catch (CJException e) {
            throw new DatabaseException(e.getMessage());
        }
    }

    /**
     * Deletes this TID's rows whose AGGREGATION_ORDINAL lies in the range, both ends inclusive,
     * and returns the row count. The integer values are appended into the SQL text and run at
     * once, without a prepared statement.
     */
    private int deleteAggregations(MetaDataObjectBean mdob, int startAggregationId, int endAggregationId) throws SQLException {
        String dataseriesTable = trendDB.getTableNameMapper().getDataSeriesTableName(mdob.getDataSeriesTable());
        StringBuffer buf = new StringBuffer(100);
        buf.append("DELETE FROM " + dataseriesTable + " WHERE TID = ").append(mdob.getTID());
        buf.append(" AND AGGREGATION_ORDINAL BETWEEN ").append(startAggregationId);
        buf.append(" AND ").append(endAggregationId);
        return activeBridge.executeUpdateNow(connector, buf.toString());
    }


    /**
     * @param metadata                   the MetaDataObjectBean of the record you wish to delete.
     * @param newestExpiredAggregationId the aggregation record id (inclusive)
     *                                   to search from to the "first" record.
     */
    private int deleteRecordsHelper(MetaDataObjectBean metadata, int newestExpiredAggregationId,
                                                boolean commit) throws SQLException, DatabaseException {
        try {
            // Nothing is deleted unless an aggregation exists at exactly
            // newestExpiredAggregationId; a gap at that ordinal leaves the series unchanged.
            final AggregationBean newestExpiredAggregation = trendDB.getDataseriesSqlHelper()
                    .selectRawAggregationRecordByAggregationId(connector, metadata, newestExpiredAggregationId);
            if (newestExpiredAggregation != null) {
                codecFactory.createAggregationCodec(newestExpiredAggregation);
                // The count before deletion is kept so the stats can receive the number of samples
                // removed.
                final int sampleCount = metadata.getRecordCount();
                final StatsGenerator stats = trendDB.getBufferedStatsFactory().createStatsGenerator();
                stats.deleteStart();

                // Both ends are inclusive, so the aggregation at newestExpiredAggregationId is
                // removed too.
                deleteAggregations(metadata, 0, newestExpiredAggregationId);

                // recompute the record count from the first remaining aggregation
                final AggregationBean firstRemainingAggregation = trendDB.getDataseriesSqlHelper()
                        .selectFirstRawAggregationRecords(connector, metadata);
                metadata.setRecordCount(0);
                // An ordinal of -1 from the first-record query means no aggregation is left, so
                // the count stays 0 and the datasource row is deleted. Example: last sequence 500
                // and first remaining ordinal 301 give 200 records.
                if (firstRemainingAggregation.getAggregationOrdinal().intValue() != -1)  {
                    metadata.setRecordCount(metadata.getLastSequenceNumber()-firstRemainingAggregation.getAggregationOrdinal().intValue()+1);
                    metadata.setOldestSampleTime(new Date(firstRemainingAggregation.getStartTimeGmt()));
                }

                // Example: 1000 samples before and 200 after reports 800 deleted.
                stats.deleteComplete(sampleCount - metadata.getRecordCount());

                UpdateOrDeleteDatasourceEntry(metadata, commit);
            }
            // Returns its input unchanged, whether or not anything was deleted.
            return newestExpiredAggregationId;

        } catch (CJException e) {
            throw new DatabaseException(e.getMessage());
        }
    }


    /**
     * This will delete the MetaDataObjectBean's entry from the datasources table when the recordCount of the Bean
     * is less than or equal to zero, else it will update the MetaDataObjectBean's row in the datasources table.
     *
     * @param metadata the MetaDataObjectBean of the record you wish to delete.
     * @param commit whether to commit the connection afterwards
     * @throws DatabaseException if unable to delete record from the datasources table.
     * @throws SQLException      if unable to update the DataseriesTable for when all its data is deleted.
     */
    @Override
    public void UpdateOrDeleteDatasourceEntry(final MetaDataObjectBean metadata, boolean commit) throws DatabaseException, SQLException {
        // A count of 0 or less removes the datasource row. The lookup runs after that delete, so
        // only other TIDs sharing the dataseries table keep it from being dropped.
        if (metadata.getRecordCount() <= 0) {
            this.deleteDatasourceEntryAndLeaveAllTidReferences(metadata.getTID());
            final List<MetaDataObjectBean> mdobList = trendDB.getDbActionFactory()
                    .createTrendDatasourcesRetriever(connector).findAllMetaDataByDataseriesTableId(metadata.getDataSeriesTable());
            if (mdobList.size() == 0) {
                trendDB.getDataseriesSqlHelper().dropDataseriesTable(connector, metadata);
            }
        } else {
            // Otherwise the row is rewritten from the in-memory metadata, which the callers in
            // this class adjust beforehand.
            trendDB.getDbActionFactory().createTrendDatasourcesUpdater(connector).updateMetaData(metadata);
        }
        // Callers pass false when they commit later together with other changes.
        if (commit) {
            activeBridge.commit(connector);
        }
    }

    @Override
    public void deleteIntraAggregationTrends(MetaDataObjectBean metadata, Date deleteAfterDateTime) throws DatabaseException, TrendEncodedBufferInvalidIntervalException, AggregationUndecodableByteBodyException, AggregationUnsupportedCodecIdException, AggregationInvalidHeaderMarkerException, SQLException {

        // Only the newest remaining aggregation is sliced by time; processDeleteAfter calls this
        // after whole later aggregations are gone.
        final AggregationBean aggregationBean = trendDB.getDataseriesSqlHelper()
                .selectLastRawAggregationRecords(connector, metadata);
        final AggregationSlicer aggregationSlicer = new AggregationSlicer();

        final AggregationSlicer.AggregationSlicerContainer aggregationSliceResult = aggregationSlicer.trimSamplesAfterTime(aggregationBean, deleteAfterDateTime);

        // Acts only when some but not all samples are removed; retaining none or retaining all
        // leaves everything as it is.
        if(aggregationSliceResult.retainedSize() > 0 && aggregationSliceResult.retainedSize() < aggregationSliceResult.totalCount())
        {
            final TrendAggregationUpdater trendAggregationUpdater = trendDB.getDbActionFactory().createTrendAggregationUpdater(connector);
            trendAggregationUpdater.updateAggregation(metadata, aggregationSliceResult.getAggregationTrimResult());
            // Metadata is re-read after the aggregation update and replaces the local reference,
            // so the caller's object keeps its old values.
            metadata = trendDB.getDbActionFactory().createTrendDatasourcesRetriever(connector).findMetaData(metadata.getTID());

            // Example: 500 records with 3 samples trimmed gives 497. The last sequence number and
            // the newest time come from the trimmed aggregation.
            metadata.setRecordCount( metadata.getRecordCount() - aggregationSliceResult.removedSize() );
            metadata.setLastSequenceNumber(aggregationSliceResult.getAggregationTrimResult().getLastSequenceNumber());
            metadata.setNewestSampleTime(aggregationSliceResult.getAggregationTrimResult().getEndTimeGmt());
            // Not committed inside; the commit that follows makes the aggregation update and the
            // metadata change durable together.
            UpdateOrDeleteDatasourceEntry(metadata, false);
            trendDB.commit(connector);
        }
    }

}
