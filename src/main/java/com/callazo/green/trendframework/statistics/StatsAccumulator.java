/*
 * Shared sink that collects elapsed times, sample counts and aggregation buffer sizes, and derives
 * per-second rates and bytes per sample from them.
 */
package com.callazo.green.trendframework.statistics;

public interface StatsAccumulator
{

    void accumulateReadStats(long totalReadTime, long numSamplesRead);

    void accumulateInsertStats(long totalInsertTime, long numSamplesInserted);

    void accumulateDeleteStats(long totalDeleteTime, long numSamplesDeleted);

    void accumulateAggregationReadStats(int bufferSize);

    void accumulateAggregationInsertStats(int bufferSize);

    long getReadRate();

    long getInsertRate();

    long getDeleteRate();

    float getBytesPerSampleRead();

    float getBytesPerSampleInserted();

    /**
     * Supplies the timestamps that generators subtract to time an operation.
     */
    long generateSnapShotTime();

}
