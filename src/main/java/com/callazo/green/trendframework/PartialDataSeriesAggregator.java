package com.callazo.green.trendframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactory;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;
import com.callazo.green.trendframework.inserter.api.TrendDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This class aggregates a series of samples for a series. The samples do not
 * have to fill up whole aggregations. This means that, at any time, there may
 * be a partial aggregation that is still being filled.
 */
public class PartialDataSeriesAggregator implements DataSeriesBufferAggregator {
    private static final CJTrace trace = new CJTrace(PartialDataSeriesAggregator.class);

    /**
     * Reused by addSample on every call, so addSample must not be entered again while a call is
     * already in progress.
     */
    private final List<CoreTrendRecord> oneItemList = new ArrayList<CoreTrendRecord>(1);
    private final List<AggregationBufferCodec> aggregationList = new ArrayList<AggregationBufferCodec>();
    private AggregationBufferCodec workingAggregation;
    private final TrendDescriptor trendDescriptor;
    private final AggregationCodecFactory codecFactory;
    /**
     * Both times stay 0 until a sample arrives. After that they cover every sample seen, including
     * ones in the working aggregation.
     */
    private long newestSampleTime = 0;
    private long oldestSampleTime = 0;

    /**
     * Constructs a data series buffer aggregator with the specified
     * initial working aggregation, trend descriptor and codec factory.
     *
     * @param initialWorkingAggregation the aggregation that receives the first samples
     * @param trendDescriptor TrendDescriptor contains the metadata for a data series range
     * @param codecFactory    AggregationCodecFactory is used to construct all further codecs
     */
    public PartialDataSeriesAggregator(@NotNull AggregationBufferCodec initialWorkingAggregation,
                                       @NotNull TrendDescriptor trendDescriptor,
                                       @NotNull AggregationCodecFactory codecFactory) {
        this.workingAggregation = initialWorkingAggregation;
        this.trendDescriptor = trendDescriptor;
        this.codecFactory = codecFactory;
    }

    /**
     * Adds a single trend sample to the series buffers. A rolling list of
     * aggregation's is maintained. This method allows a single sample to
     * bulked into the aggregation buffers.
     *
     * @param trendSample
     */
    @Override
    public void addSample(CoreTrendRecord trendSample) throws CJException {
        if (trace.verbose) {
            trace.info("Adding a sample: type=[" + trendSample.getValueType() +
                    "], value=[" + trendSample.getRawValue() + "]");
        }

        // Reuse a one item list to pass the sample on to addSamples
        oneItemList.clear();
        oneItemList.add(trendSample);

        addSamples(oneItemList);
    }

    /**
     * Add an a List<CoreTrendRecord> into a series of aggregations.
     *
     * @param trendRecordList
     */
    @Override
    public void addSamples(@NotNull List<CoreTrendRecord> trendRecordList) throws CJException {
        if (trace.verbose) {
            trace.info("Adding [" + trendRecordList.size() + "] samples.");
        }
        // An empty list is only traced, never added, so the sample times and the working
        // aggregation stay unchanged.
        if (trendRecordList.size() > 0) {
            // The public list variant takes sequence numbers from the records themselves, starting
            // with the first record's number.
            addSamples(trendRecordList.get(0).getSequenceNumber(), trendRecordList,true);
        } else if (trace.general) {
            trace.info("Error attempting to parse an empty Trend sample list.");
        }
    }

    /**
     * Add an a List<CoreTrendRecord> into a series of aggregations.
     *
     * @param startingSequenceNumber of the first sample in trendRecordList
     * @param trendRecordList
     */
    @Override
    public void addSamples(int startingSequenceNumber, @NotNull List<CoreTrendRecord> trendRecordList) throws CJException {
       addSamples(startingSequenceNumber, trendRecordList, false);
    }

    private void addSamples(int startingSequenceNumber, @NotNull List<CoreTrendRecord> trendRecordList, boolean useRecordSeqNumber) throws CJException {
        if (trace.detail) {
            trace.info("Adding [" + trendRecordList.size()
                    + "] samples from sequence number: " + startingSequenceNumber);
        }
        // Oldest and newest times are updated over the whole batch before it is split, so they
        // include samples still in the partial aggregation.
        saveOldAndNewSampleTimes(trendRecordList);

        // A starting sequence number is set only on an empty working aggregation. A partly filled
        // one keeps the number of its first sample.
        if (workingAggregation.getSampleCount()==0){
            workingAggregation.setStaringSequenceNumber(startingSequenceNumber);
        }
        // The working aggregation takes what fits and returns the overflow. Each non-empty
        // overflow closes the current aggregation into aggregationList and opens a fresh one, so
        // one call can fill several aggregations. The loop ends once a call returns an empty list.
        for (List<CoreTrendRecord> remainingTrendRecordList = workingAggregation.addSamples(trendRecordList);
             remainingTrendRecordList.size() > 0;
             remainingTrendRecordList = workingAggregation.addSamples(remainingTrendRecordList)) {
            if (trace.detail) {
                trace.info("Adding full capacity aggregation.");
            }
            aggregationList.add(workingAggregation);

            // The new codec is keyed to the timestamp of the first record that did not fit, so
            // each aggregation starts at its own first sample.
            workingAggregation = codecFactory.createAggregationCodec(remainingTrendRecordList.get(0).getTimestamp().getTime());
            // When true, the records carry their own sequence numbers and the first leftover's
            // number is used as it stands. Otherwise the numbers are derived from the caller's
            // start plus the count already consumed.
            if (useRecordSeqNumber){
                workingAggregation.setStaringSequenceNumber(remainingTrendRecordList.get(0).getSequenceNumber());
            } else {
                // Sequence numbers are contiguous here: the new aggregation starts at the offset
                // of its first leftover record. Example: start 100, 10 records passed in, 4 left
                // over, so the next aggregation starts at 106.
                workingAggregation.setStaringSequenceNumber(startingSequenceNumber + (trendRecordList.size() - remainingTrendRecordList.size()));
            }
        }
    }

    /**
     * Method to retrieve all the trend records that cached for this series
     *
     * @return a List<CoreTrendRecord> of all the samples in the full aggregations of this trend series
     */
    @Override
    public List<CoreTrendRecord> getTrendRecords() {
        // Only full aggregations are collected. Samples still in the working aggregation are left
        // out.
        List<CoreTrendRecord> coreTrendRecordList = new ArrayList<CoreTrendRecord>();
        for (AggregationBufferCodec anAggregationList : aggregationList) {
            coreTrendRecordList.addAll(anAggregationList.getTrendRecords());
        }
        return coreTrendRecordList;
    }

    /**
     * The DataSeriesTrendSampleAggregator maintains a rolling cache of
     * AggregatedSampleBuffers.
     *
     * @return the List<AggregatedSampleBuffer>
     */
    @Override
    public List<? extends AggregationBufferCodec> getAggregatedSampleBuffers() {
        // Returns the live internal list of full aggregations, not a copy. The partial working
        // aggregation is never in it.
        return aggregationList;
    }

    /**
     * Method to return the number of samples held in the full aggregations
     * of this data series aggregator.
     *
     * @return the number of samples in the full aggregations.
     * @throws com.callazo.green.common.CJException if an error occurs during the
     *                                               processing of the sample count.
     */
    @Override
    public int getSampleCount()
            throws CJException {
        int size = 0;

        for (AggregationBufferCodec anAggregationList : aggregationList) {
            size += anAggregationList.getSampleCount();
        }

        return size;
    }

    /**
     * Get the number of partially filled sample that sill wait in the series aggregator.
     *
     * @return the sample count.
     * @throws com.callazo.green.common.CJException if an error occurs during the
     *                                               processing of the sample count.
     */
    @Override
    public int getPartialSampleCount()
            throws CJException {
        // Counts only the samples in the working aggregation, which getSampleCount leaves out.
        return workingAggregation.getSampleCount();
    }

    /**
     * Any samples that do not fit into a complete AggregationBufferCodec
     * sample will be the working aggregation.
     *
     * @return the currently working aggregation.
     */
    @Override
    public AggregationBufferCodec getWorkingAggregation() {
        return workingAggregation;
    }

    /**
     * The starting time of the first aggregation that is stored will be the
     * trend samples range start time.
     *
     * @return the trend samples range start time.
     */
    @Override
    public long getRangeStartTime() {
        // -1 means no aggregation has filled yet, even if partial samples exist.
        if (aggregationList.size() > 0) {
            return aggregationList.get(0).getFirstSampleTime();
        }
        return -1;
    }

    /**
     * The ending time of the last aggregation that is stored will be the
     * trend samples range end time.
     *
     * @return the trend samples range end time.
     */
    @Override
    public long getRangeEndTime() {
        // Same rule as the start time: -1 until the first aggregation is full.
        if (aggregationList.size() > 0) {
            return aggregationList.get(aggregationList.size() - 1).getLastSampleTime();
        }
        return -1;
    }

    @Override
    public long getOldestSampleTime() {
        return oldestSampleTime;
    }

    @Override
    public long getNewestSampleTime() {
        return newestSampleTime;
    }

    private void saveOldAndNewSampleTimes(List<CoreTrendRecord> trendRecordList) {
        for (CoreTrendRecord aTrendRecordList : trendRecordList) {
            long sampleTime = aTrendRecordList.getTimestamp().getTime();
            if (sampleTime > newestSampleTime) {
                newestSampleTime = sampleTime;
            }
            // Zero marks an oldest time that is not yet set, so a sample stamped at time 0 never
            // sticks as the oldest. The first sample seeds the value and the check below then
            // keeps the minimum.
            if (oldestSampleTime == 0) {
                oldestSampleTime = sampleTime;
            }
            if (sampleTime < oldestSampleTime) {
                oldestSampleTime = sampleTime;
            }
        }
    }
}
