/*
 * Encodes trend records into a protobuf DataSeriesRange builder and decodes them back, in one of
 * three modes picked by the range's interval: RAW when no interval is set, COV when it is zero,
 * PERIODIC when it is positive. addSample writes each record as a compact sample whose type,
 * status flags and sequence number are stored only when they differ from the range defaults or
 * from the expected sequence. Times are stored as offsets from baseTime. The private
 * getTrendRecords replays the samples in order to rebuild the records, and the public overloads
 * only fix its filters, visitor and ordering. Writing relies on the mutable fields
 * nextSequenceNumber, lastSampleDeltaFromBaseTimeInterval, lastRealSample and
 * startingPeriodicTime, so samples must be added in time order through this instance.
 */
package com.callazo.green.trendframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.aggregator.AggregationHeaderImpl;
import com.callazo.green.trendframework.codec.AggregationBufferBinaryFilter;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;
import com.callazo.green.trendframework.codec.AggregationBufferFilterState;
import com.callazo.green.trendframework.codec.AggregationBufferTernaryFilter;
import com.callazo.green.trendframework.proto.DataSeries;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ProtocolBufferAggregationCodec implements AggregationBufferCodec
{
    private static final CJTrace trace = new CJTrace(ProtocolBufferAggregationCodec.class);

    public static final short CODEC_ID = 1;

    /**
     * The single range being built. All reads, writes, size checks and serialization go through
     * it, and the builder is returned to callers as is.
     */
    private final DataSeries.DataSeriesRange.Builder dataSeriesRangeBuilder = DataSeries.DataSeriesRange
        .newBuilder();
    /**
     * Scratch builder for the sample being added. addSample replaces it with a fresh builder on
     * each call, and the capture helpers fill it in before it is appended.
     */
    private DataSeries.DataSeriesRange.DataSeriesSample.Builder dataSeriesSampleBuilder = DataSeries.DataSeriesRange.DataSeriesSample
        .newBuilder();
    /**
     * Used by the no-filter overloads so that every record is kept and the scan is never cut
     * short.
     */
    private final AggregationBufferBinaryFilter alwaysAcceptFilter = new AlwaysAcceptFilterImpl();
    private final AggregationBufferTernaryFilter alwaysContiuneFilter = new AlwaysContinueFilterImpl();

    private final ProtocolBufferAggregationCodecTypeMapper typeMapper =
             new ProtocolBufferAggregationCodecTypeMapper();

    private final int bufferSizeLimit;
    private final boolean limitByBytes;

    /**
     * Absolute time that sample offsets are relative to. Zero means it is not yet known, and
     * setupFirstBufferSample then takes it from the first record written.
     */
    private long baseTime = 0;
    /**
     * Running sum of the stored sample times. In COV/RAW mode this is the last sample's offset
     * from baseTime, so the next sample can be stored as a delta from it.
     */
    private long lastSampleDeltaFromBaseTimeInterval = 0;

    /**
     * Sequence number the next added record is expected to carry. A higher number counts as a gap
     * and is stored explicitly on the sample.
     */
    private int nextSequenceNumber = 0;
    /**
     * How far the last captureSequenceGap advanced nextSequenceNumber, kept so an overflow
     * rollback can undo exactly that step.
     */
    private int lastSequenceNumberGapSize = 1;
    /**
     * Last periodic sample that carried a value. A new periodic sample equal to it is stored empty
     * and is read back by carrying this value forward.
     */
    private DataSeries.DataSeriesRange.DataSeriesSample lastRealSample;

    public DataSeries.DataSeriesRange.Builder getDataSeriesRangeBuilder()
    {
        return dataSeriesRangeBuilder;
    }

    /**
     * Constructor to create a new codec based on an existing buffer.
     * 
     * @param bufferAsByteArray
     * @param bufferSizeLimit
     * @param limitByBytes
     * @param baseTime
     * @param lastSequenceNumber
     * @throws CJException
     */
    public ProtocolBufferAggregationCodec(byte[] bufferAsByteArray,
                                          Integer bufferSizeLimit, Boolean limitByBytes, Long baseTime,
                                          int lastSequenceNumber)
                        throws CJException
    {
        // Rebuilds the codec from serialized bytes so more samples can be appended. The running
        // delta is recovered so the next COV/RAW sample is stored relative to the last one already
        // present.
        try
        {
            this.bufferSizeLimit = bufferSizeLimit;
            this.limitByBytes = limitByBytes;
            this.baseTime = baseTime;

            dataSeriesRangeBuilder.clear();
            dataSeriesRangeBuilder.mergeFrom(bufferAsByteArray);

            // The caller passes the last sequence number already used, so writing resumes one past
            // it.
            this.nextSequenceNumber = lastSequenceNumber + 1;

            this.lastSampleDeltaFromBaseTimeInterval = computeLastSampleDeltaFromBaseTimeInterval();
        }
        catch (InvalidProtocolBufferException e)
        {
            // Protobuf parse failures are rethrown as the project's checked exception, with the
            // cause kept.
            throw new CJException(e.getMessage(), e);
        }
    }

    /**
     * Constructor to create a new COV codec without a record type defined, limited by bytes.
     * 
     * @param bufferSizeLimit
     * @param baseTime
     */
    public ProtocolBufferAggregationCodec(Integer bufferSizeLimit, Long baseTime)
    {
        // Record type -1 with interval 0 gives a COV range. setupFirstBufferSample resets the
        // default sample type to UNKNOWN on the first write, so the first data record decides it.
        this(-1, 0, 0, bufferSizeLimit, baseTime);
    }

    /**
     * Constructor to create a new codec limited by bytes.
     * 
     * @param recordType
     * @param seqNumber
     * @param interval
     * @param bufferSizeLimit
     * @param baseTime
     */
    public ProtocolBufferAggregationCodec(Integer recordType, Integer seqNumber,
                                          Integer interval, Integer bufferSizeLimit, Long baseTime)
    {
        this(recordType, seqNumber, interval, bufferSizeLimit, true, baseTime);
    }

    /**
     * Constructor to create a new codec.
     * 
     * @param recordType
     * @param seqNumber
     * @param interval
     * @param bufferSizeLimit
     * @param limitByBytes
     * @param baseTime
     */
    public ProtocolBufferAggregationCodec(Integer recordType, Integer seqNumber,
                                          Integer interval, Integer bufferSizeLimit,
                                          Boolean limitByBytes, Long baseTime)
    {
        // Any negative interval clears the field and makes the range RAW. Zero gives COV, and a
        // positive value gives PERIODIC with that step between implied sample times.
        this.bufferSizeLimit = bufferSizeLimit;
        this.limitByBytes = limitByBytes;
        this.baseTime = baseTime;

        dataSeriesRangeBuilder.setDefaultSampleType(typeMapper.mapSampleType(recordType));
        dataSeriesRangeBuilder.setSysSeqNumber(seqNumber);

        dataSeriesRangeBuilder.setLastSampleTime(0);
        this.nextSequenceNumber = seqNumber;

        if (interval >= 0)
        {
            dataSeriesRangeBuilder.setInterval(interval);
        }
        else
        {
            dataSeriesRangeBuilder.clearInterval();
        }
    }

    /**
     * Shared decoder. It rebuilds each record, hands its raw value to the visitor, and then lets
     * terminatingFilter decide. WAITING skips the record. RESOLVED stops without it. DONE keeps it
     * if filter accepts and then stops. Any other state keeps it if filter accepts and goes on.
     */
    private List<CoreTrendRecord>
            getTrendRecords(@NotNull AggregationBufferBinaryFilter filter,
                            @NotNull AggregationBufferTernaryFilter terminatingFilter, RawSampleLambda visitor,
                            boolean ascendingSamplesOnly)
    {
        List<DataSeries.DataSeriesRange.DataSeriesSample> samples = dataSeriesRangeBuilder
                        .getDataSeriesStreamList();
        List<CoreTrendRecord> coreTrendRecordList = new ArrayList<CoreTrendRecord>();
        // Samples without srcSeqNumber take consecutive numbers from the range's starting number.
        // A stored srcSeqNumber above the running value jumps the count forward, which mirrors how
        // captureSequenceGap wrote it.
        int runningSequenceNumber = dataSeriesRangeBuilder.getSysSeqNumber();
        long startSampleTime = baseTime;

        if (isCov() || isRaw())
        {
            long runningSampleTime = baseTime;
            long maxSampleTime = baseTime;

            for (DataSeries.DataSeriesRange.DataSeriesSample sample : samples)
            {
                // COV/RAW times are stored as deltas from the previous sample, so accumulating
                // them restores absolute times. Example: baseTime 1000 and stored 0, 500, 300 give
                // 1000, 1500, 1800.
                runningSampleTime += sample.getSampleTime();
                if (ascendingSamplesOnly)
                {
                    // With ascendingSamplesOnly, a sample whose accumulated time falls below the
                    // highest time seen so far (starting at baseTime) is dropped before it gets a
                    // sequence number or reaches the visitor.
                    if (runningSampleTime < maxSampleTime) continue;
                    maxSampleTime = Math.max(maxSampleTime, runningSampleTime);
                }

                DataSeries.DataSeriesRange.SampleType sampleType =
                                sample.hasSampleType() ? sample.getSampleType()
                                                        : dataSeriesRangeBuilder
                                                                        .getDefaultSampleType();

                CoreTrendRecord trendRecord = new CoreTrendRecord();

                // Set the common values to a TrendRecord

                trendRecord.setValueType(sampleType.getNumber());

                // Only forward jumps are honoured. A stored number at or below the running value
                // is ignored, and the running count continues.
                if (sample.hasSrcSeqNumber()
                    && sample.getSrcSeqNumber() > runningSequenceNumber)
                {
                    if (trace.detail)
                        trace.info("On readback - Found sequence gap: Expected:"
                                   + runningSequenceNumber + " Found:"
                                   + sample.getSrcSeqNumber());
                    runningSequenceNumber = sample.getSrcSeqNumber();
                }
                trendRecord.setSequenceNumber(runningSequenceNumber++);
                trendRecord.setStatusFlags(sample.hasStatusFlags() ? sample.getStatusFlags()
                                                                    : dataSeriesRangeBuilder
                                                                                    .getDefaultStatusFlags());
                trendRecord.setTimestamp(new Date(runningSampleTime));
                // Set the value depending on the sample type
                Object rawValue = typeMapper.setValueByType(trendRecord, sampleType, sample);
                // give the raw object to the checker
                visitor.visit(rawValue, sampleType.getNumber(), runningSampleTime);

                AggregationBufferFilterState state = terminatingFilter.accept(trendRecord);
                if (state == AggregationBufferFilterState.WAITING)
                    continue;
                if (state == AggregationBufferFilterState.RESOLVED) return coreTrendRecordList;

                if (filter.accept(trendRecord))
                {
                    coreTrendRecordList.add(trendRecord);
                }
                if (state == AggregationBufferFilterState.DONE) return coreTrendRecordList;
            }
            return coreTrendRecordList;
        }
        else if (isPeriodic())
        {
            // In PERIODIC mode, samples equal to their predecessor are stored without a value. The
            // last sample that had one supplies the value for the following samples.
            DataSeries.DataSeriesRange.DataSeriesSample lastSampleWithValue = null;
            // -1 marks that no implied time has been produced yet, so the first implicit sample
            // lands on baseTime.
            long runningSampleTime = -1L;

            for (DataSeries.DataSeriesRange.DataSeriesSample sample : samples)
            {
                CoreTrendRecord trendRecord = new CoreTrendRecord();
                long thisSampleTime;

                DataSeries.DataSeriesRange.SampleType thisSampleType = sample.hasSampleType()
                                                                        ? sample.getSampleType()
                                                                        : dataSeriesRangeBuilder
                                                                                        .getDefaultSampleType();
                trendRecord.setValueType(thisSampleType.getNumber());
                trendRecord.setSequenceNumber(runningSequenceNumber++);
                trendRecord.setStatusFlags(sample.hasStatusFlags() ? sample.getStatusFlags()
                                                                    : dataSeriesRangeBuilder
                                                                                    .getDefaultStatusFlags());
                // An explicit time is absolute relative to baseTime. For a data sample type it
                // also re-anchors the implied-time sequence. Example: interval 60, explicit offset
                // 300 on a data sample, and the next implicit sample gets baseTime+360.
                if (sample.hasSampleTime())
                {
                    // explicit time relative to the base time
                    thisSampleTime = baseTime + sample.getSampleTime();
                    if (CoreTrendRecord.isDataSampleType(thisSampleType.getNumber()))
                    {
                        runningSampleTime = baseTime + sample.getSampleTime();
                    }
                }
                else
                {
                    // implied time: advance by the periodic interval
                    runningSampleTime = runningSampleTime == -1L ? startSampleTime
                                                                : runningSampleTime
                                                                  + dataSeriesRangeBuilder
                                                                                  .getInterval();
                    thisSampleTime = runningSampleTime;
                }
                trendRecord.setTimestamp(new Date(thisSampleTime));
                // This carries forward last sample value seen
                if (sample.hasSampleValue()) lastSampleWithValue = sample;
                Object rawValue = typeMapper
                    .setValueByType(trendRecord, thisSampleType, lastSampleWithValue);
                // give the raw object to the checker
                visitor.visit(rawValue, thisSampleType.getNumber(), thisSampleTime);

                AggregationBufferFilterState state = terminatingFilter.accept(trendRecord);
                if (state == AggregationBufferFilterState.WAITING)
                    continue;
                if (state == AggregationBufferFilterState.RESOLVED) return coreTrendRecordList;

                if (filter.accept(trendRecord))
                {
                    coreTrendRecordList.add(trendRecord);
                }
                if (state == AggregationBufferFilterState.DONE) return coreTrendRecordList;
            }
            return coreTrendRecordList;
        }
        else
        {
            // An unrecognised mode yields an empty list rather than an exception, unlike addSample
            // and getSampleCount.
            trace.error("Interval type is not one of COV, PERIODIC, or RAW");
            return coreTrendRecordList;
        }
    }

    @Override
    public List<CoreTrendRecord> getTrendRecords(AggregationBufferBinaryFilter filter,
                                                 AggregationBufferTernaryFilter terminatingFilter,
                                                 Boolean ascendingSamplesOnly)
    {
        // Decodes without a visitor, honouring the caller's ordering flag.
        return this.getTrendRecords(filter, terminatingFilter,
                                    (RawSampleLambda)(rawValue, rawSampleType, rawSampleTime) -> {},
                                    ascendingSamplesOnly);
    }

    @Override
    public List<CoreTrendRecord>
            getTrendRecordsForCheck(AggregationBufferCodec.RawSampleLambda visitor)
    {
        // Check pass: every sample in stored order, out-of-order ones included, with each raw
        // value passed to the visitor and nothing filtered or cut short.
        return this.getTrendRecords(alwaysAcceptFilter, alwaysContiuneFilter, visitor, false);
    }

    @Override
    public List<CoreTrendRecord> getTrendRecords()
    {
        // Default read: all samples, with COV/RAW samples that go back in time dropped.
        return this.getTrendRecords(alwaysAcceptFilter, alwaysContiuneFilter,
                                    (RawSampleLambda)(rawValue, rawSampleType, rawSampleTime) -> {}, true);
    }

    @Override
    public List<CoreTrendRecord> getTrendRecords(AggregationBufferBinaryFilter filter)
    {
        return this.getTrendRecords(filter, alwaysContiuneFilter,
                                    (RawSampleLambda)(rawValue, rawSampleType, rawSampleTime) -> {},
                                    true);
    }

    /**
     * Adds records in list order until one overflows the buffer. That record and all after it are
     * returned untouched, so the caller can put them in the next buffer. An interval exception
     * ends the call without a remainder list.
     */
    @Override
    public List<CoreTrendRecord> addSamples(List<CoreTrendRecord> coreTrendRecordList)
                    throws TrendEncodedBufferInvalidIntervalException
    {
        List<CoreTrendRecord> recordsNotAdded = new ArrayList<CoreTrendRecord>();
        int samplesAdded = 0;

        for (CoreTrendRecord coreTrendRecord : coreTrendRecordList)
        {
            try
            {
                addSample(coreTrendRecord);
                samplesAdded++;
            }
            catch (TrendEncodedBufferSizeExceededException e)
            {
                break;
            }
        }

        // Determine what samples were not added -- this relies on the list
        // being traversed in order.
        recordsNotAdded.addAll(coreTrendRecordList.subList(samplesAdded, coreTrendRecordList.size()));

        if (trace.verbose)

            trace.info("Sample insertion summary: samplesAdded=[" + samplesAdded
                       + "], notAdded=[" + recordsNotAdded.size() + "]");

        return recordsNotAdded;
    }

    // Marks whether the delta-time of the first periodic sample has been written.
    private long startingPeriodicTime = -1L;

    /**
     * Fills a fresh sample builder in a mode-specific order, appends it, and then checks the size
     * limit. On overflow the append and the sequence advance are undone before the exception is
     * thrown, so the range and counters match their state before the call.
     */
    @Override
    public void addSample(CoreTrendRecord coreTrendSample) throws TrendEncodedBufferSizeExceededException,
                                                           TrendEncodedBufferInvalidIntervalException
    {
        long latestSampleDeltaBaseTime = 0;

        this.dataSeriesSampleBuilder = DataSeries.DataSeriesRange.DataSeriesSample.newBuilder();

        // first sample?
        setupFirstBufferSample(coreTrendSample);
        // sub-sample and set time delta
        if (isCov() || isRaw())
        {
            // The first sample keeps the zero time from setupFirstBufferSample. Later ones store
            // their delta from the previous sample's offset.
            if (dataSeriesRangeBuilder.getDataSeriesStreamCount() > 0)
            {
                // not the first sample.. compute delta-time
                latestSampleDeltaBaseTime = captureCovRawDeltaTime(coreTrendSample);
            }

            captureStatusFlags(coreTrendSample);

            // next value and type
            captureValueAndType(coreTrendSample);
            captureSequenceGap(coreTrendSample);
        }
        else if (isPeriodic())
        {
            // Value, type and sequence are captured first so the equality test below compares the
            // complete candidate against lastRealSample.
            captureValueAndType(coreTrendSample);
            captureSequenceGap(coreTrendSample);

            if (dataSeriesRangeBuilder.getDataSeriesStreamCount() > 0)
            {
                // Since this is periodic if the value & type is equal to previous then it
                // is implied
                if (typeMapper.isSampleEqual(dataSeriesRangeBuilder.getDefaultSampleType(),
                                                dataSeriesSampleBuilder, lastRealSample))
                {
                    // Clearing makes the sample an empty placeholder that readback fills with the
                    // carried-forward value and an implied time. It also drops any srcSeqNumber
                    // captured just above.
                    dataSeriesSampleBuilder.clear();
                }

                // Flags and time are applied after the possible clear so they survive it. Flags
                // are still stored only when they differ from the default.
                capturePeriodicDeltaTime(coreTrendSample);
                // status flag last
                captureStatusFlags(coreTrendSample);
            }

            // Only samples that still carry a value become the comparison base, so a run of
            // identical values compares against its first stored sample.
            if (this.dataSeriesSampleBuilder.hasSampleValue())
                this.lastRealSample = this.dataSeriesSampleBuilder.build();
        }
        else
        {
            String msg = "Interval type is not one of COV, PERIODIC, or RAW";
            trace.error(msg);
            throw new TrendEncodedBufferInvalidIntervalException(msg);
        }

        // Insert sample container into buffer
        dataSeriesRangeBuilder.addDataSeriesStream(dataSeriesSampleBuilder);

        // Check for buffer overflow and undo the buffer insertion if needed.
        if (bufferCapacityHasBeenExceeded())
        {
            // Undoes both the append and the sequence advance. Example: with next 14 after a gap
            // of 4, it goes back to 10, the value before this call.
            rollbackSeriesSample();
            this.nextSequenceNumber = this.nextSequenceNumber - lastSequenceNumberGapSize;

            if (trace.general)
                trace.info("Buffer capacity size exceeded: nextSeqNum=[" + this.nextSequenceNumber
                           + "], lastGapSize=[" + lastSequenceNumberGapSize + "]");

            throw new TrendEncodedBufferSizeExceededException("Add sample failed: Buffer capacity of ["
                                                              + this.bufferSizeLimit
                                                              + "] will be exceeded.");
        }

        // lastSampleTime keeps the largest offset seen, so getLastSampleTime stays at the latest
        // time even if a sample arrives out of order. Periodic samples pass 0 here and never raise
        // it.
        if (latestSampleDeltaBaseTime > dataSeriesRangeBuilder.getLastSampleTime())
        {
            dataSeriesRangeBuilder.setLastSampleTime(latestSampleDeltaBaseTime);
        }
        // Adds the stored delta and not the absolute offset. That keeps this equal to the last
        // sample's offset, which the next delta and a rebuilt codec both depend on.
        lastSampleDeltaFromBaseTimeInterval += dataSeriesSampleBuilder.getSampleTime();
        dataSeriesRangeBuilder.setLastSampleTimeFromBaseDelta(lastSampleDeltaFromBaseTimeInterval);
    }

    /*
     * We are at the first sample when there is no data series.
     */
    private void setupFirstBufferSample(CoreTrendRecord coreTrendSample)
    {
        // On the first sample, the range defaults are reset to UNKNOWN type and zero flags, and
        // that sample carries its own flags and time zero. This overrides the defaults set by the
        // constructor.
        if (dataSeriesRangeBuilder.getDataSeriesStreamCount() == 0)
        {
            dataSeriesSampleBuilder.setSampleTime(0);
            // Only take the base time from the first sample if none was given.
            if (this.baseTime == 0)
            {
                baseTime = coreTrendSample.getTimestamp().getTime();
            }
            dataSeriesSampleBuilder.setStatusFlags(coreTrendSample.getStatusFlags());
            dataSeriesRangeBuilder.setLastSampleTime(0);
            dataSeriesRangeBuilder
                .setDefaultSampleType(DataSeries.DataSeriesRange.SampleType.UNKNOWN);
            dataSeriesRangeBuilder.setDefaultStatusFlags(0);
        }
    }

    private boolean bufferCapacityHasBeenExceeded()
    {
        // Bytes mode builds and measures the whole range on each call. The header size and a
        // 256-byte allowance are reserved. Example: a limit of 4096 leaves 3840 minus the header
        // size for the encoded range.
        if (this.limitByBytes)
        {

            // note: subtract a size allowance and the header size from the limit to account for
            // marshaling overhead.
            return dataSeriesRangeBuilder.build().getSerializedSize() > (this.bufferSizeLimit - 256 - (AggregationHeaderImpl.HEADER_SIZE_BYTES));
        }
        else
        {
            // Count mode compares the number of samples, so a limit of N accepts exactly N
            // samples.
            return dataSeriesRangeBuilder.getDataSeriesStreamCount() > bufferSizeLimit;
        }

    }

    private void captureStatusFlags(CoreTrendRecord coreTrendSample)
    {
        // Flags equal to the range default are left unset, and readback substitutes the default.
        if (coreTrendSample.getStatusFlags() != dataSeriesRangeBuilder.getDefaultStatusFlags())
        {
            dataSeriesSampleBuilder.setStatusFlags(coreTrendSample.getStatusFlags());
        }
    }

    @Override
    public int getSampleCount() throws CJException
    {
        if (isCov() || isRaw())
        {
            return dataSeriesRangeBuilder.getDataSeriesStreamCount();
        }
        else if (isPeriodic())
        {
            return dataSeriesRangeBuilder.getDataSeriesStreamCount();
        }
        else
        {
            trace.error("Interval type is not one of COV, PERIODIC, or RAW");
            throw new CJException("Bad sample interval specified");
        }
    }

    /**
     * COV and RAW are not exclusive by these tests, so callers check isCov() || isRaw() together,
     * and getAggregationType excludes RAW from COV explicitly.
     */
    private boolean isCov()
    {
        return dataSeriesRangeBuilder.getInterval() == 0;
    }

    private boolean isRaw()
    {
        return !dataSeriesRangeBuilder.hasInterval();
    }

    private boolean isPeriodic()
    {
        return dataSeriesRangeBuilder.getInterval() > 0;
    }

    @Override
    public int getEncodedSize()
    {
        // Builds the full message to measure it, so the cost grows with the number of samples.
        return dataSeriesRangeBuilder.build().getSerializedSize();
    }

    @Override
    public byte[] createByteArray()
    {
        return dataSeriesRangeBuilder.build().toByteArray();
    }

    /**
     * Returns the absolute offset from baseTime and stores only the difference from the previous
     * sample. Example: baseTime 1000, previous offset 500, and a record at 1800 stores 300 and
     * returns 800.
     */
    private long captureCovRawDeltaTime(CoreTrendRecord newSampleRecord)
    {
        long deltaBaseTime = (newSampleRecord.getTimestamp().getTime() - baseTime);

        if (dataSeriesRangeBuilder.getDataSeriesStreamCount() == 0)
        {
            dataSeriesSampleBuilder.setSampleTime(deltaBaseTime);
        }
        else
        {
            dataSeriesSampleBuilder.setSampleTime(deltaBaseTime
                                                  - this.lastSampleDeltaFromBaseTimeInterval);
        }

        return deltaBaseTime;
    }

    /**
     * Prefers the stored running offset and otherwise sums every sample delta. Both give the last
     * COV/RAW sample's offset from baseTime.
     */
    private long computeLastSampleDeltaFromBaseTimeInterval()
    {
        // Get the last time
        long lastSampleDeltaBaseTime = 0L;

        if (dataSeriesRangeBuilder.hasLastSampleTimeFromBaseDelta())
        {
            lastSampleDeltaBaseTime = dataSeriesRangeBuilder.getLastSampleTimeFromBaseDelta();
        }
        else
        {
            // find last time by accumulating deltas
            for (DataSeries.DataSeriesRange.DataSeriesSample nextSample : dataSeriesRangeBuilder
                .getDataSeriesStreamList())
            {
                lastSampleDeltaBaseTime = lastSampleDeltaBaseTime + nextSample.getSampleTime();
            }
        }

        return lastSampleDeltaBaseTime;
    }

    private void capturePeriodicDeltaTime(CoreTrendRecord srcRecord)
    {
        if (startingPeriodicTime == -1)
        {
            long deltaTime = srcRecord.getTimestamp().getTime() - baseTime;
            // only set the delta-time on the first sample.
            dataSeriesSampleBuilder.setSampleTime(deltaTime);
            startingPeriodicTime = baseTime;
        }
    }

    private void captureValueAndType(CoreTrendRecord srcRecord)
    {

        // The first data record sets the range default type. Later data records store a type only
        // when they differ from it. Non-data records always store their own type, so they never
        // change the default.
        if (CoreTrendRecord.isDataSampleType(srcRecord.getValueType()))
        {
            if (dataSeriesRangeBuilder
                .getDefaultSampleType() == DataSeries.DataSeriesRange.SampleType.UNKNOWN)
            {
                dataSeriesRangeBuilder
                    .setDefaultSampleType(typeMapper.mapSampleType(srcRecord.getValueType()));
            }
            else if (dataSeriesRangeBuilder.getDefaultSampleType() != typeMapper
                .mapSampleType(srcRecord.getValueType()))
            {
                dataSeriesSampleBuilder
                    .setSampleType(typeMapper.mapSampleType(srcRecord.getValueType()));
            }
        }
        else
        {
            // Non-data samples always carry their own sample type
            dataSeriesSampleBuilder.setSampleType(typeMapper.mapSampleType(srcRecord
                .getValueType()));
        }

        // The value is set after the type, so the mapper writes it into the right field for the
        // record's value type.
        typeMapper.mapValueFromString(dataSeriesSampleBuilder, srcRecord, srcRecord.getValueType());
    }

    private void captureSequenceGap(CoreTrendRecord srcRecord)
    {
        // A sequence number of -1 or below means none is given and counts as in sequence. A number
        // above the expected one is stored as srcSeqNumber. Example: expected 10 and found 13
        // gives a gap size of 4 and next 14.
        if (srcRecord.getSequenceNumber() > -1
            && srcRecord.getSequenceNumber() > nextSequenceNumber)
        {
            // Sequence gap: set the source sequence number for the sample and advance the
            // next sequence number past it
            if (trace.detail)
                trace.info("On capture - Found sequence gap: Expected:" + nextSequenceNumber
                           + " Found:" + srcRecord.getSequenceNumber());

            dataSeriesSampleBuilder.setSrcSeqNumber(srcRecord.getSequenceNumber());
            this.lastSequenceNumberGapSize = srcRecord.getSequenceNumber()
                                             - this.nextSequenceNumber + 1;
            this.nextSequenceNumber = this.nextSequenceNumber + this.lastSequenceNumberGapSize;
        }
        else
        {
            // The normal step is one, and the gap size is reset so a rollback undoes exactly this
            // increment.
            this.lastSequenceNumberGapSize = 1;
            this.nextSequenceNumber++;
        }

    }

    @Override
    public int getStartingSequenceNumber()
    {
        // A gap on the first sample means its stored srcSeqNumber, not the range's number, is the
        // real first sequence number.
        if ((dataSeriesRangeBuilder.getDataSeriesStreamCount() > 0)
            && (dataSeriesRangeBuilder.getDataSeriesStream(0).hasSrcSeqNumber()))
            return dataSeriesRangeBuilder.getDataSeriesStream(0).getSrcSeqNumber();
        else
            return getDataSeriesRangeBuilder().getSysSeqNumber();
    }

    @Override
    public void setStaringSequenceNumber(int startingSequenceNumber)
    {
        // Updates both the stored starting number and the writer's counter, so the next sample
        // added without a gap takes this number.
        dataSeriesRangeBuilder.setSysSeqNumber(startingSequenceNumber);
        this.nextSequenceNumber = startingSequenceNumber;
    }

    @Override
    public int getEndingSequenceNumber()
    {
        // nextSequenceNumber is one past the last number assigned. Example: start 5 with three
        // samples without gaps gives 7.
        return nextSequenceNumber - 1;
    }

    public void setInterval(Integer interval)
    {
        // Changing the interval changes the mode that decides how existing samples are read back.
        dataSeriesRangeBuilder.setInterval(interval);

    }

    @Override
    public long getFirstSampleTime()
    {
        // Samples are stored relative to baseTime, and the first one is written at time zero.
        // baseTime is therefore the first sample's time, and -1 marks an empty buffer.
        return dataSeriesRangeBuilder.getDataSeriesStreamCount() > 0 ? baseTime : -1L;
    }

    @Override
    public long getLastSampleTime()
    {
        // The stored maximum offset is turned back into an absolute time. An empty buffer, or a
        // PERIODIC one, gives baseTime.
        return dataSeriesRangeBuilder.getLastSampleTime() + baseTime;
    }

    @Override
    public short getCodecId()
    {
        return CODEC_ID;
    }

    @Override
    public int getBufferSizeLimit()
    {
        return bufferSizeLimit;
    }

    @Override
    public long getPeriodicInterval()
    {
        // RAW ranges have no interval and report -1.
        return dataSeriesRangeBuilder.hasInterval()
                                                   ? dataSeriesRangeBuilder.getInterval()
                                                   : -1L;
    }

    @Override
    public AggregationType getAggregationType()
    {
        // The extra !isRaw() check keeps a range with no interval out of COV when its unset
        // interval reads as zero.
        if (isCov() && !isRaw())
            return AggregationType.COV;
        else if (isPeriodic())
            return AggregationType.PERIODIC;
        else
            return AggregationType.RAW;
    }

    @Override
    public void print(Appendable output) throws IOException
    {
        // Writes the range in protobuf text format, in the form of the builder's current contents.
        TextFormat.print(getDataSeriesRangeBuilder(), output);
    }

    /**
     * Rollback the addition of the last dataseries, if one has been added.
     */
    private void rollbackSeriesSample()
    {
        // The emptiness guard lets this run safely even if nothing was appended. Only the most
        // recently added sample is removed.
        if (dataSeriesRangeBuilder.getDataSeriesStreamCount() > 0)
        {
            dataSeriesRangeBuilder
                .removeDataSeriesStream(dataSeriesRangeBuilder.getDataSeriesStreamCount() - 1);
        }
    }
}
