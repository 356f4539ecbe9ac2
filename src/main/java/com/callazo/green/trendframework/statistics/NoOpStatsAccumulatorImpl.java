/*
 * Stats accumulator that throws away every reading: each accumulate method ignores its arguments
 * and each getter returns zero, so callers can keep using the same interface when statistics are
 * turned off.
 */
package com.callazo.green.trendframework.statistics;

public class NoOpStatsAccumulatorImpl implements StatsAccumulator
{

    public NoOpStatsAccumulatorImpl() {}

    @Override
    public void accumulateReadStats(long totalReadTime, long numSamplesRead){}

    @Override
    public void accumulateInsertStats(long totalInsertTime, long numSamplesInserted){}

    @Override
    public void accumulateDeleteStats(long totalDeleteTime, long numSamplesDeleted){}

    @Override
    public void accumulateAggregationReadStats(int bufferSize){}

    @Override
    public void accumulateAggregationInsertStats(int bufferSize){}

    /**
     * Zero matches what StatsAccumulatorImpl reports before any time has been accumulated, so a
     * disabled accumulator looks the same as an idle one.
     */
    @Override
    public long getReadRate()
    {
        return 0;
    }

    @Override
     public long getInsertRate()
    {
        return 0;
    }

    @Override
     public long getDeleteRate()
    {
        return 0;
    }

    @Override
    public float getBytesPerSampleRead()
    {
        return 0;
    }

    @Override
    public float getBytesPerSampleInserted()
    {
        return 0;
    }

    /**
     * Returns a fixed zero instead of reading the clock.
     */
    @Override
    public long generateSnapShotTime(){ return 0; }


}
