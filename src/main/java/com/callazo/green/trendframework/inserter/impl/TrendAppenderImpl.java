/*
 * Appends trend samples to an existing trend series, first filling the last stored aggregation and
 * then inserting whatever did not fit as new aggregations. The Tid-based overloads first find or
 * create the series metadata and then reuse the metadata-based path. Every single-record method
 * wraps its sample in a TrendSampleSequenceContainer and calls addRecords. On a database failure
 * the connection may be re-established and the whole call retried; otherwise uncommitted writes
 * are rolled back and the metadata is checked, which can turn the error into a missing-metadata or
 * orphaned-datasources exception.
 */
package com.callazo.green.trendframework.inserter.impl;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.MetaDataCriteriaBuilder;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.TrendActionFactory;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import com.callazo.green.trendframework.UpdateMetadataInsertionHandler;
import com.callazo.green.trendframework.aggregator.AggregationBean;
import com.callazo.green.trendframework.inserter.api.TrendAppender;
import com.callazo.green.trendframework.inserter.api.TrendDatasourcesInserter;
import com.callazo.green.trendframework.inserter.api.TrendInserter;
import com.callazo.green.trendframework.inserter.api.TrendMetadataDoesNotExistException;
import com.callazo.green.trendframework.inserter.api.TrendOrphanedDatasourcesEntryException;
import com.callazo.green.trendframework.retrieval.api.Tid;
import com.callazo.green.trendframework.retrieval.api.TrendDatasourcesRetriever;
import com.callazo.green.trendframework.retrieval.impl.TidImpl;
import com.callazo.green.trendframework.updater.api.TrendUpdater;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TrendAppenderImpl implements TrendAppender {
    private static final CJTrace trace = new CJTrace(TrendAppenderImpl.class);
    private final TrendDB trendDB;
    private final DatabaseConnectionAdapter connector;
    /**
     * When false, addRecords never commits and the caller owns the transaction; the two-argument
     * constructor sets it to true.
     */
    private final boolean commit;
    /**
     * Taken from trendDB once at construction, so every updater, inserter, retriever and deleter
     * is created by the same factory on this connector.
     */
    private final TrendActionFactory trendActionFactory;

    public TrendAppenderImpl(DatabaseConnectionAdapter connector,
                             TrendDB trendDB) {
        this(connector, trendDB, true);
    }

    public TrendAppenderImpl(DatabaseConnectionAdapter connector,
                             TrendDB trendDB, boolean commit) {
        this.trendDB = trendDB;
        this.connector = connector;
        this.commit = commit;
        this.trendActionFactory = trendDB.getDbActionFactory();
    }

    @Override
    public void addRecords(@NotNull MetaDataObjectBean metadata, @NotNull TrendSampleSequenceContainer trends)
            throws DatabaseException, TrendMetadataDoesNotExistException, TrendOrphanedDatasourcesEntryException {

        try {
            List<CoreTrendRecord> workingSampleList = trends.getResultList();

            // pick-up last aggregation & update its aggregation buffer with any samples it doesn't have
            AggregationBean lastAggregation =
                    trendDB.getDataseriesSqlHelper().selectAggregationContainingSequenceNumber(connector, metadata, metadata.getLastSequenceNumber());

            // An ordinal of -1 is treated as no stored aggregation to extend, so all samples go
            // straight to the inserter.
            if (lastAggregation.getAggregationOrdinal().intValue() != -1) {
                TrendUpdater partialAggregationUpdater =
                        trendActionFactory.createTrendUpdater(connector,
                                metadata, 0, true);

                // The list is narrowed to the samples that the last aggregation did not take; if
                // it took all of them, the insert step below is skipped.
                workingSampleList = partialAggregationUpdater.updateAggregation(connector, lastAggregation, workingSampleList).getSamplesNotAdded();
            }

            if (workingSampleList.size() > 0) {
                // Metadata is reloaded by TID so the starting sequence number comes from the
                // stored row rather than the caller's copy; the reassigned variable is also what
                // the catch block and any retry use.
                metadata = trendActionFactory.createTrendDatasourcesRetriever(connector)
                        .findMetaData(metadata.getTID());

                // New samples continue the stored sequence: a last sequence number of 41 makes the
                // first inserted sample 42.
                int startingSequenceNumber = metadata.getLastSequenceNumber() + 1;

                TrendInserter trendInserter = trendActionFactory.createTrendInserter(connector, metadata, 0);
                // The handler keeps the metadata row for this TID in step with each aggregation
                // that is inserted.
                trendInserter.addInsertHandler(new UpdateMetadataInsertionHandler(
                        new TidImpl(metadata.getTID()), trendDB));
                // Finalizing closes the current aggregation buffer so the last partial buffer is
                // also written.
                trendInserter.insertTrends(startingSequenceNumber, workingSampleList).finalizePartialSampleBuffer();
            }

            // Logging looks at the original container, not the narrowed list, so it reports the
            // full count even when the last aggregation absorbed everything.
            if (trends.getResultList().size() > 0) {
                if (trace.detail) {
                    trace.info("Adding " + trends.getSampleCount() + " records for trend_log"
                            + metadata.getTrendLogSourcePath());
                }
            } else {
                if (trace.on) {
                    trace.info("Sample buffer has 0 items. No database insertion performed.");
                }
            }

            if (commit) {
                trendDB.commit(connector);
            }
        } catch (DatabaseException ex) {

            // The retry repeats the whole method, including the partial-aggregation update, with
            // the current value of metadata.
            if (trendDB.reestablishConnectionIfNeeded(connector, ex)) {
                addRecords(metadata, trends);
                return;
            }

            //if trouble, clear uncommitted writes before rethrowing exception
            trendDB.getBridge().acquireMonitorAndRollback(connector);
            // From here on the writes have been rolled back and the failure is reported, not
            // retried.
            final String msg = "Failed in addRecords: ";
            if (trace.on) {
                trace.error(msg, ex);
            }

            final DatabaseException dbEx = new DatabaseException(msg + ex.getMessage(), ex);

            // A second lookup classifies the failure; a DatabaseException during that lookup is
            // rethrown with the original failure as its cause.
            try {
                final TrendDatasourcesRetriever dsRetriever = trendActionFactory.createTrendDatasourcesRetriever(connector);
                final MetaDataObjectBean mdob = dsRetriever.findMetaData(metadata.getTID());

                // are there orphaned datasources? if so then delete them
                if (mdob == null) {
                    // A missing row means the series was never created or was removed, so callers
                    // are sent to findOrCreateMetaData.
                    throw new TrendMetadataDoesNotExistException(
                            "Metadata/Datasources record does not exist in database. It must be accessed using findOrCreateMetaData first.", dbEx);
                } else {

                    // Returns the number of datasources entries removed for this series table;
                    // zero means there were no orphans to clean up.
                    final int dsEntriesDeleted
                            = trendActionFactory.createTrendDeleter(connector).syncOrphanedDatasources(mdob.getDataSeriesTable());

                    if (dsEntriesDeleted > 0) {
                        throw new TrendOrphanedDatasourcesEntryException(dsEntriesDeleted
                                + " orphaned datasources deleted for table=[" + mdob.getDataSeriesTable() + "]", dbEx);
                    }
                }

            } catch (DatabaseException e) {
                throw new DatabaseException(e.getMessage(), dbEx);
            }
            // Reached when metadata exists and no orphans were deleted, so the wrapped original
            // failure is what the caller sees.
            throw dbEx;
        }
    }


    @Override
    public void addSpecialRecord(MetaDataObjectBean metadata, CoreTrendRecord trendRecord) throws DatabaseException, TrendMetadataDoesNotExistException, TrendOrphanedDatasourcesEntryException {
        // Uses exactly the same path as addRecord; special records are just a one-element
        // container.
        addRecords(metadata, new TrendSampleSequenceContainer().add(trendRecord));
    }


    @Override
    public void addRecord(MetaDataObjectBean metadata, CoreTrendRecord trendSample) throws DatabaseException, TrendMetadataDoesNotExistException, TrendOrphanedDatasourcesEntryException {
        addRecords(metadata, new TrendSampleSequenceContainer().add(trendSample));
    }


    @Override
    public MetaDataObjectBean addRecords(Tid tid, MetaDataCriteriaBuilder metaDataCriteriaBuilder, TrendSampleSequenceContainer trends) throws DatabaseException, TrendMetadataDoesNotExistException, TrendOrphanedDatasourcesEntryException {

        // findOrCreateMetaData is called with commit false, so creating the metadata and appending
        // the samples are committed together by addRecords when this appender commits.
        TrendDatasourcesInserter trendDatasourcesInserter = trendActionFactory.createTrendDatasourcesInserter(connector);
        MetaDataObjectBean mdob = trendDatasourcesInserter.findOrCreateMetaData(metaDataCriteriaBuilder, tid.getTrendSourcePath(), false);

        addRecords(mdob, trends);

        // -- Get A NEW MDO with new information for new inserted trend
        mdob = trendActionFactory.createTrendDatasourcesRetriever(connector).findMetaData(mdob.getTID());

        return mdob;
    }


    @Override
    public MetaDataObjectBean addRecord(Tid tid, MetaDataCriteriaBuilder metaDataCriteriaBuilder, CoreTrendRecord trendSample) throws DatabaseException, TrendMetadataDoesNotExistException, TrendOrphanedDatasourcesEntryException {
        return addRecords(tid, metaDataCriteriaBuilder, new TrendSampleSequenceContainer().add(trendSample));
    }
}
