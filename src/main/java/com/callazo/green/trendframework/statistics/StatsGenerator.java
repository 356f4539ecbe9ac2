/*
 * Hooks for a trend processor: each start call opens timing for an operation, the matching
 * complete call closes it with a sample count, and snapshot calls report aggregation buffer sizes.
 */
package com.callazo.green.trendframework.statistics;

public interface StatsGenerator
{

    void readStart();

    void readComplete(int numSamples);

    void insertStart();

    void insertComplete(int numSamples);

    void deleteStart();

    void deleteComplete(int numSamples);

    void aggregationReadSnapshot(int bufferSize);

    void aggregationInsertSnapshot(int bufferSize);

}
