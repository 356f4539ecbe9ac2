/*
 * Mutable holder for one aggregation's identifiers, its start and end times and its encoded
 * samples buffer, used by the Base64 encoder and decoder and by the codec factory.
 */
package com.callazo.green.trendframework.aggregator;

public class AggregationBean {

    Integer tid;
    Integer aggregationOrdinal;
    Integer lastSequenceNumber;
    long startTimeGmt;
    long endTimeGmt;
    byte[] samplesAggregation;

    /**
     * Uses -1 for every number and an empty array as unset values.
     */
    public AggregationBean() {
        this(-1, -1, -1, -1L, -1L, new byte[0]);
    }

    /**
     * The Long times are unboxed into primitive fields, so passing null throws
     * NullPointerException; the byte array is stored as given, not copied.
     */
    public AggregationBean(Integer tid, Integer aggregationOrdinal, Integer lastSequenceNumber, Long startTimeGmt, Long endTimeGmt, byte[] samplesAggregation) {
        this.tid = tid;
        this.aggregationOrdinal = aggregationOrdinal;
        this.lastSequenceNumber = lastSequenceNumber;
        this.startTimeGmt = startTimeGmt;
        this.endTimeGmt = endTimeGmt;
        this.samplesAggregation = samplesAggregation;
    }

    /**
     * Leaves the end time at the -1 unset value.
     */
    public AggregationBean(Integer tid, Integer aggregationOrdinal, Integer lastSequenceNumber, Long startTimeGmt, byte[] samplesAggregation) {
        this(tid, aggregationOrdinal, lastSequenceNumber, startTimeGmt, -1L, samplesAggregation);
    }

    /**
     * Shallow copy: the new bean shares the source's samples array, so changes to its bytes show
     * in both beans.
     */
    public AggregationBean(AggregationBean source) {
        this(source.tid, source.aggregationOrdinal, source.lastSequenceNumber,
                source.startTimeGmt, source.endTimeGmt, source.samplesAggregation);
    }

    public Integer getTid() {
        return tid;
    }

    public void setTid(Integer tid) {
        this.tid = tid;
    }

    public Integer getAggregationOrdinal() {
        return aggregationOrdinal;
    }

    public void setAggregationOrdinal(Integer aggregationOrdinal) {
        this.aggregationOrdinal = aggregationOrdinal;
    }

    public Integer getLastSequenceNumber() {
        return lastSequenceNumber;
    }

    public void setLastSequenceNumber(Integer lastSequenceNumber) {
        this.lastSequenceNumber = lastSequenceNumber;
    }

    public long getStartTimeGmt() {
        return startTimeGmt;
    }

    public void setStartTimeGmt(long startTimeGmt) {
        this.startTimeGmt = startTimeGmt;
    }

    public long getEndTimeGmt() {
        return endTimeGmt;
    }

    public void setEndTimeGmt(long endTimeGmt) {
        this.endTimeGmt = endTimeGmt;
    }


    /**
     * Returns the stored array itself, so callers that modify it change the bean.
     */
    public byte[] getSamplesAggregation() {
        return samplesAggregation;
    }

    public void setSamplesAggregation(byte[] samplesAggregation) {
        this.samplesAggregation = samplesAggregation;
    }
}
