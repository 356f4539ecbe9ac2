/*
 * Appends new trend samples to an existing aggregation buffer and stores the result.
 * updateAggregation decodes the stored buffer with a codec from trendDB's factory. Only when that
 * codec matches the default codec id, the descriptor's aggregation type and, for periodic buffers,
 * its interval, are samples added, the buffer re-encoded and written through the aggregation
 * updater, statistics recorded and, if enabled, the data source row refreshed. Otherwise nothing
 * is written and every sample comes back as not added. The bean passed at construction supplies
 * the data series table and the controller fields.
 */
package com.callazo.green.trendframework.updater.impl;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendDBBufferedCreatorImpl;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.aggregator.AggregationBean;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactory;
import com.callazo.green.trendframework.aggregator.AggregationPacketImpl;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;
import com.callazo.green.trendframework.inserter.api.TrendDescriptor;
import com.callazo.green.trendframework.retrieval.api.Tid;
import com.callazo.green.trendframework.statistics.StatsGenerator;
import com.callazo.green.trendframework.updater.api.TrendUpdater;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TrendUpdaterImpl implements TrendUpdater {
    private static final CJTrace trace = new CJTrace(TrendUpdaterImpl.class);
    private final TrendDB trendDB;
    // whether the data source metadata is updated after the aggregation is written
    private final boolean updateMetaData;
    private final TrendDescriptor trendDescriptor;

    /**
     * Fixed per updater; it is passed to the aggregation updater for the table name and supplies
     * equipment and controller values to the metadata refresh.
     */
    private final MetaDataObjectBean mdob;

    public TrendUpdaterImpl(@NotNull MetaDataObjectBean mdob, @NotNull TrendDB trendDB,
                            int commitInterval, boolean updateMetaData, TrendDescriptor trendDescriptor) throws DatabaseException {
        this.mdob = mdob;
        this.trendDB = trendDB;
        this.updateMetaData = updateMetaData;
        this.trendDescriptor = trendDescriptor;
    }

    /**
     * Returned to the caller: the samples the codec did not accept, together with the bean that
     * reflects what was written.
     */
    private static class TrendUpdaterReturnStateImpl implements TrendUpdater.TrendUpdaterReturnState {
        private final List<CoreTrendRecord> samplesNotAdded;
        private final AggregationBean updatedAggregationBean;

        private TrendUpdaterReturnStateImpl(@NotNull List<CoreTrendRecord> samplesNotAdded, @NotNull AggregationBean updatedAggregationBean) {
            this.samplesNotAdded = samplesNotAdded;
            this.updatedAggregationBean = updatedAggregationBean;
        }
        @Override
        public List<CoreTrendRecord> getSamplesNotAdded() {
            return samplesNotAdded;
        }

        @Override
        public AggregationBean getUpdatedAggregationBean() {
            return updatedAggregationBean;
        }
    }

    @Override
    public TrendUpdaterReturnState updateAggregation(@NotNull DatabaseConnectionAdapter connector, @NotNull AggregationBean aggregationBeanFromDatabase
            , @NotNull List<CoreTrendRecord> trendSamples) throws DatabaseException {
        // Starts as the whole input, so an incompatible buffer reports every sample as not added.
        List<CoreTrendRecord> samplesNotAddedList = trendSamples;
        StatsGenerator stats = trendDB.getBufferedStatsFactory().createStatsGenerator();
        int samplesInsertedCount = 0;
        try {
            byte[] aggregationPacketBytes = aggregationBeanFromDatabase.getSamplesAggregation();
            AggregationCodecFactory codecFactory = trendDB.getAggregationCodecFactory();
            // The codec is built from the stored bytes, start time and last sequence number, so it
            // continues from the existing state.
            AggregationBufferCodec aggregationBufferCodec = codecFactory.createAggregationCodec(aggregationPacketBytes, aggregationBeanFromDatabase.getStartTimeGmt(),
                    aggregationBeanFromDatabase.getLastSequenceNumber());
            // This bean is returned even when the buffer is incompatible; in that case none of its
            // setters is called here.
            AggregationBean updatedAggregationBean = new AggregationBean(aggregationBeanFromDatabase);
            if (isExistingSampleBufferCompatible(aggregationBufferCodec, codecFactory.getDefaultAggregationCodedId(), trendDescriptor)) {
                stats.insertStart();
                // addSamples returns the samples it did not accept; its result replaces the full
                // input list.
                samplesNotAddedList = aggregationBufferCodec.addSamples(trendSamples);
                AggregationPacketImpl updatedAggregationPacket = new AggregationPacketImpl(aggregationBufferCodec);
                // The bean's buffer, end time and last sequence number are all taken from the
                // codec after the append, before the row is written.
                updatedAggregationBean.setSamplesAggregation(updatedAggregationPacket.getAggregationPacket());
                updatedAggregationBean.setEndTimeGmt(aggregationBufferCodec.getLastSampleTime());
                updatedAggregationBean.setLastSequenceNumber(aggregationBufferCodec.getEndingSequenceNumber());

                // database update call
                trendDB.getDbActionFactory().createTrendAggregationUpdater(connector).updateAggregation(mdob, updatedAggregationBean);
                // Inserted count is input minus leftovers; for example, 10 samples with 3 returned
                // gives 7.
                samplesInsertedCount = trendSamples.size() - samplesNotAddedList.size();
                // Records the growth in buffer size, for example a 200-byte buffer grown to 260
                // bytes records 60.
                stats.aggregationInsertSnapshot(updatedAggregationBean.getSamplesAggregation().length - aggregationPacketBytes.length);
                stats.insertComplete(samplesInsertedCount);
                if(updateMetaData) {
                    // Reads the current row by TID rather than reusing mdob, so the counters below
                    // add to the values stored now.
                    MetaDataObjectBean freshMdob = trendDB.getDbActionFactory().createTrendDatasourcesRetriever(connector)
                            .findMetaData(aggregationBeanFromDatabase.getTid());
                    // Only the equipment dbid and controller fields are taken from the
                    // construction-time bean; the remaining fields keep the freshly read values.
                    if(mdob.getEquipmentDbid() != freshMdob.getEquipmentDbid()) {
                        freshMdob.setEquipmentDbid(mdob.getEquipmentDbid());
                    }
                    freshMdob.setLastControllerSequenceNumber(mdob.getLastControllerSequenceNumber());
                    freshMdob.setLastControllerSampleTime(mdob.getLastControllerSampleTime());
                    // Sequence number and record count both advance by the inserted count, for
                    // example 100 plus 7 gives 107.
                    freshMdob.setLastSequenceNumber(freshMdob.getLastSequenceNumber() + samplesInsertedCount);
                    // Newest and oldest times are passed from the codec's last and first sample
                    // times.
                    freshMdob.updateNewestSampleTime(new Date(aggregationBufferCodec.getLastSampleTime()));
                    freshMdob.updateOldestSampleTime(new Date(aggregationBufferCodec.getFirstSampleTime()));
                    freshMdob.setRecordCount(freshMdob.getRecordCount() + samplesInsertedCount);

                    // Fails with a DatabaseException unless exactly one DATASOURCES row is
                    // updated.
                    trendDB.getDbActionFactory().createTrendDatasourcesUpdater(connector).updateMetaData(freshMdob);
                }
            }
            return new TrendUpdaterReturnStateImpl(samplesNotAddedList, updatedAggregationBean);
        } catch (CJException e) {
            // Codec failures surface as a DatabaseException whose message carries this prefix plus
            // the cause's message.
            String msg = "Failed in updateAggregation: ";
            if (trace.on) {
                trace.error(msg, e);
            }
            throw new DatabaseException(msg + e.getMessage(),e);
        }
    }

    @Override
    public void UpdateAggregationOffset(DatabaseConnectionAdapter connector, TrendDBBufferedCreatorImpl trendBufferedCreator,
                                        @NotNull Tid tid, long newStartTime, long newEndTime, int aggregationOrdinal) throws DatabaseException {
            // Delegates to the aggregation updater, passing along the bean fixed at construction.
            trendDB.getDbActionFactory().createTrendAggregationUpdater(connector).updateAgregationTimeOffset(mdob, tid, newStartTime, newEndTime, aggregationOrdinal);
    }

    /**
     * Compatible means the codec id equals the factory default and the aggregation type matches
     * the descriptor; only PERIODIC buffers also compare intervals, so a 60000 ms buffer against a
     * 30000 ms descriptor gives false.
     */
    private boolean isExistingSampleBufferCompatible(AggregationBufferCodec aggregationBufferCodec,
                    short defaultCodecId, TrendDescriptor trendDescriptor) {
        return aggregationBufferCodec.getCodecId() == defaultCodecId &&
                aggregationBufferCodec.getAggregationType() == trendDescriptor.getAggregationType() &&
                (aggregationBufferCodec.getAggregationType() != AggregationBufferCodec.AggregationType.PERIODIC ||
                        trendDescriptor.getIntervalInMs() == aggregationBufferCodec.getPeriodicInterval());
    }
}
