package com.callazo.green.trendframework.codec;

import com.callazo.green.common.CJException;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.TrendEncodedBufferInvalidIntervalException;
import com.callazo.green.trendframework.TrendEncodedBufferSizeExceededException;

import java.io.IOException;
import java.util.List;

/**
 * Encodes and decodes an aggregation buffer of trend records with sequence numbers and first and
 * last sample times.
 */
public interface AggregationBufferCodec {
    /* ----------------------------------------------- *
     * ------------ Public enumerations -------------- *
     * ----------------------------------------------- */
    public enum AggregationType {
        PERIODIC, COV, RAW;
    }

    /* -------------------------------------------------------------- *
     * ------------------- public inner classes --------------------- *
     * -------------------------------------------------------------- */
    /** This interface is to be used with the raw retrieval methods to iterate
     * over the CoreTrendRecords
     *
     */
    public interface RawSampleLambda {
        /**
         * Callback for each raw record, given with its slot number and timestamp.
         */
        public void visit(Object thisRcd,
                          int slotNumber,
                          long timestamp);
    }
    
    public List<CoreTrendRecord> getTrendRecords();
    
    public List<CoreTrendRecord> getTrendRecords(AggregationBufferBinaryFilter binaryFilter);
    
    /** Retrieves all CoreTrendRecord within this Aggregation Buffer that match the supplied Binary Filter
     *
     * @param binaryFilter - Specifies the CoreTrendRecords to filter
     * @param ternaryFilter - Specifies the end of the read process
     * @return List<CoreTrendRecord>
     */

    public List<CoreTrendRecord> getTrendRecords(AggregationBufferBinaryFilter binaryFilter, AggregationBufferTernaryFilter ternaryFilter, Boolean beginMidSample);

    public List<CoreTrendRecord> getTrendRecordsForCheck(RawSampleLambda rawSampleRunner);
    
    /**
     * Adds the records in order. The returned list is what the codec gives back from the add.
     */
    public List<CoreTrendRecord> addSamples(List<CoreTrendRecord> trendRecords) throws TrendEncodedBufferInvalidIntervalException;
    

    /**
     * Throws when the encoded buffer limit would be exceeded or when the sample interval is
     * invalid.
     */
    public void addSample(CoreTrendRecord trendRecord) throws TrendEncodedBufferSizeExceededException, TrendEncodedBufferInvalidIntervalException;
    

    public void print(Appendable app) throws IOException;

    public int getSampleCount() throws CJException;

    public long getFirstSampleTime();

    public long getLastSampleTime();

    public int getEncodedSize();

    public byte[] createByteArray();

    /**
     * Sets the sequence number that the first encoded sample takes.
     */
    public void setStaringSequenceNumber(int startingSequenceNumber);

    public int getStartingSequenceNumber();

    public int getEndingSequenceNumber();

    public short getCodecId();

    public int getBufferSizeLimit();

    public AggregationType getAggregationType();

    public long getPeriodicInterval();
}
