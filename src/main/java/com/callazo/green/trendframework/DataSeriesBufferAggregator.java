/*
 * Contract for collecting trend records into aggregated sample buffers. Records go in one at a
 * time or as lists, and one list overload also takes a maximum gap in minutes. Finished buffers,
 * the working buffer, full and partial sample counts, and range and sample time bounds are read
 * back.
 */
package com.callazo.green.trendframework;

import com.callazo.green.common.CJException;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface DataSeriesBufferAggregator
{
    List<CoreTrendRecord> getTrendRecords();

    void addSample(CoreTrendRecord record) throws CJException;

    void addSamples(List<CoreTrendRecord> trendRecords) throws CJException;

    void addSamples(int maxGapInMinutes, @NotNull List<CoreTrendRecord> trendRecords) throws CJException;

    List<? extends AggregationBufferCodec> getAggregatedSampleBuffers();

    AggregationBufferCodec getWorkingAggregation();

    int getSampleCount() throws CJException;

    int getPartialSampleCount() throws CJException;

    long getRangeStartTime();

    long getRangeEndTime();

    long getOldestSampleTime();

    long getNewestSampleTime();
}
