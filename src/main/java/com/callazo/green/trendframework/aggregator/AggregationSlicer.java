/*
 * Trims samples from an encoded aggregation: it decodes the source, keeps only records timestamped
 * strictly before a cutoff, and re-encodes the survivors into a new aggregation. The two public
 * entry points differ only in how the cutoff is built, from a MM/dd/yy day string or an exact
 * Date, and both pass it to one private routine that decodes, filters and re-encodes. The returned
 * container pairs the source and trimmed aggregations with both record lists, so callers can count
 * removed and retained samples. The class has no fields, so calls share no state.
 */
package com.callazo.green.trendframework.aggregator;

import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.TrendEncodedBufferInvalidIntervalException;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class AggregationSlicer
{

    /**
     * The cutoff is 24 hours after the parsed day's midnight, so records anywhere on the named day
     * are kept and those from the following day onward are dropped.
     */
    public AggregationSlicerContainer trimSamplesAfterDay(AggregationBean aggregationTrimSource, String date) throws ParseException, AggregationUndecodableByteBodyException, AggregationUnsupportedCodecIdException, AggregationInvalidHeaderMarkerException, TrendEncodedBufferInvalidIntervalException {
        Date deleteAfterDate = findDeleteAfterDate(date);

        // The comparison is strict, so a record stamped exactly at the cutoff is removed.
        return trimSamplesByPredicate(aggregationTrimSource,  ctr -> ctr.getTimestamp().getTime() < deleteAfterDate.getTime());
    }

    /**
     * Records at or after the given instant are dropped; earlier ones are kept.
     */
    public AggregationSlicerContainer trimSamplesAfterTime(AggregationBean aggregationTrimSource, Date deleteAfterDateTime) throws AggregationUndecodableByteBodyException, AggregationUnsupportedCodecIdException, AggregationInvalidHeaderMarkerException, TrendEncodedBufferInvalidIntervalException {
        return trimSamplesByPredicate( aggregationTrimSource, ctr -> ctr.getTimestamp().getTime() < deleteAfterDateTime.getTime());
    }

    /* ------------------------------ PRIVATE METHODS ----------------------------*/

    private AggregationSlicerContainer trimSamplesByPredicate(AggregationBean aggregationTrimSource, Predicate<CoreTrendRecord> predicate) throws AggregationUndecodableByteBodyException, AggregationUnsupportedCodecIdException, AggregationInvalidHeaderMarkerException, TrendEncodedBufferInvalidIntervalException {

        // Parse Out the Information We Need to Build an Aggregation Codec Factory
        int aggregationSampleCount  = aggregationTrimSource.lastSequenceNumber.intValue() - aggregationTrimSource.getAggregationOrdinal().intValue() + 1;
        // The sample count is the inclusive span of sequence numbers; for example, ordinal 10 and
        // last sequence 19 give 19 - 10 + 1 = 10.
        AggregationCodecFactory codecFactory =  new AggregationCodecFactoryImpl(aggregationSampleCount, (short) 1, false);

        AggregationBufferCodec aggregationBufferCodec = codecFactory.createAggregationCodec(aggregationTrimSource);

        // Keep only the records accepted by the predicate
        List<CoreTrendRecord> coreTrendRecordList = aggregationBufferCodec.getTrendRecords();
        // The stream keeps the decoded order, and the result is empty when no record passes.
        List<CoreTrendRecord> coreTrendRecordListFiltered = coreTrendRecordList
                .stream()
                .filter(predicate)
                .collect(Collectors.toList());

        // Re-encode the retained records into a fresh codec
        AggregationBufferCodec resultCodec = codecFactory.createAggregationCodec();
        // The result codec comes from the same factory as the decoding codec, so it is built with
        // the same arguments before the retained records are encoded into it.
        resultCodec.addSamples(coreTrendRecordListFiltered);

        AggregationPacket aggregationPacket = new AggregationPacketImpl(resultCodec);
        // The trimmed bean keeps the source tid, but its sequence range and first and last sample
        // times come from the re-encoded codec, because trimming changes them.
        AggregationBean aggregationTrimResult   = new AggregationBean(aggregationTrimSource.getTid(),
         resultCodec.getStartingSequenceNumber(),
         resultCodec.getEndingSequenceNumber(),
         resultCodec.getFirstSampleTime(),
         resultCodec.getLastSampleTime(),
         aggregationPacket.getAggregationPacket());

        // The unfiltered list is kept alongside the filtered one so the container can report how
        // many records were removed.
        return new AggregationSlicerContainer(aggregationTrimSource, aggregationTrimResult, coreTrendRecordList, coreTrendRecordListFiltered);
    }

    /**
     * Input that does not match the two-digit-year pattern raises ParseException, which reaches
     * the caller of trimSamplesAfterDay.
     */
    private Date findDeleteAfterDate(String deleteAfterDate) throws ParseException {
        DateFormat df = new SimpleDateFormat("MM/dd/yy");
        return getNextDate(df.parse(deleteAfterDate));
    }

    private Date getNextDate(Date date) {
        // 1000*60*60 is 3,600,000 in int arithmetic; multiplying by the long literal 24 gives
        // 86,400,000 ms as a long.
        return new Date(date.getTime() + (1000 * 60 * 60 * 24l));
    }

    /* ------------------------------ NESTED CLASSES ----------------------------*/
    public static class AggregationSlicerContainer
    {
        private final AggregationBean aggregationTrimSource;
        private final AggregationBean aggregationTrimResult;

        private final List<CoreTrendRecord> ctrTrimSource;
        private final List<CoreTrendRecord> ctrTrimResult;

        /**
         * The source fields hold the input as given, and the result fields hold the re-encoded
         * output.
         */
        AggregationSlicerContainer(@NotNull AggregationBean aggregationTrimSource, @NotNull AggregationBean aggregationTrimResult, @NotNull List<CoreTrendRecord> ctrTrimSource, @NotNull List<CoreTrendRecord> ctrTrimResult){
            this.aggregationTrimSource = aggregationTrimSource;
            this.aggregationTrimResult = aggregationTrimResult;
            this.ctrTrimSource = ctrTrimSource;
            this.ctrTrimResult = ctrTrimResult;
        }

        public AggregationBean getAggregationTrimSource() {
            return aggregationTrimSource;
        }

        public AggregationBean getAggregationTrimResult() {
            return aggregationTrimResult;
        }

        public List<CoreTrendRecord> getCtrTrimSource() {
            return ctrTrimSource;
        }

        public List<CoreTrendRecord> getCtrTrimResult() {
            return ctrTrimResult;
        }

        /**
         * For example, 10 source records with 7 retained give 3 removed.
         */
        public int removedSize() {
            return ctrTrimSource.size() - ctrTrimResult.size();
        }

        public int retainedSize()
        {
            return ctrTrimResult.size();
        }

        public int totalCount()
        {
            return ctrTrimSource.size();
        }
    }
}
