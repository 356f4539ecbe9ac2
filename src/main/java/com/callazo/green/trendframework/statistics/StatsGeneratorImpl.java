/*
 * Times reads, inserts and deletes by taking a snapshot time from the accumulator at start and
 * again at complete, then passing the elapsed milliseconds and the sample count to the
 * accumulator. Each kind of operation has its own start field, and zero there means no operation
 * of that kind is open. A start must come before its complete. Snapshot calls skip timing and
 * forward buffer sizes unchanged.
 */
package com.callazo.green.trendframework.statistics;

/*
*    Use StatsGenerator to attach to your own trend processor
*    Attach an implementation of StatsAccumulator to a StatsGeneratorFactory
*
*/

public class StatsGeneratorImpl implements StatsGenerator
{
    /*
     *  Initialize the timers
     */

    private long readStartMillis = 0;
    /**
     * Plain longs with no synchronization, so a single instance should not be driven from several
     * threads at once; zero is the not-started marker that each start method checks.
     */
    private long insertStartMillis = 0;
    private long deleteStartMillis = 0;

    private final StatsAccumulator statsAccumulator;

    public StatsGeneratorImpl(StatsAccumulator statsAccumlator) {
        this.statsAccumulator = statsAccumlator;
    }


    @Override
    public void readStart()
    {
        // A nonzero start means an earlier read never completed; it is overwritten, so that
        // unfinished read is never accumulated.
        if (readStartMillis != 0)
            System.out.println("Resetting read start time.. this shouldn't happen unless the prior read failed or this object is shared across threads");
        readStartMillis = statsAccumulator.generateSnapShotTime();
    }

    @Override
    public void readComplete(int numSamples)
    {
        // Elapsed time is the current snapshot minus the stored start; for example, a start of
        // 1000 and a current reading of 1250 records 250 ms for numSamples.
        statsAccumulator.accumulateReadStats(statsAccumulator.generateSnapShotTime() - readStartMillis, numSamples);
        // Clearing the start marks the read as closed, so the next readStart prints no warning.
        readStartMillis = 0;
    }

    @Override
    public void insertStart()
    {
        // Same overwrite rule as readStart, applied to inserts.
        if (insertStartMillis != 0)
            System.out.println("Resettng insert start time.. this shouldn't happen unless the prior insert failed or this object is shared across threads");
        insertStartMillis = statsAccumulator.generateSnapShotTime();
    }

    @Override
    public void insertComplete(int numSamples)
    {
        // Same elapsed-time calculation as readComplete; the result goes into the insert totals.
        statsAccumulator.accumulateInsertStats(statsAccumulator.generateSnapShotTime() - insertStartMillis, numSamples);
        insertStartMillis = 0;
    }

    @Override
    public void deleteStart()
    {
        if (deleteStartMillis != 0)
            System.out.println("Resettng delete start time.. this shouldn't happen unless the prior delete failed or this object is shared across threads");
        // Same overwrite rule as readStart, applied to deletes.
        deleteStartMillis = statsAccumulator.generateSnapShotTime();
    }

    @Override
    public void deleteComplete(int numSamples)
    {
        // Same elapsed-time calculation, followed by a reset, as for reads; the result goes into
        // the delete totals.
        statsAccumulator.accumulateDeleteStats(statsAccumulator.generateSnapShotTime() - deleteStartMillis, numSamples);
        deleteStartMillis = 0;
    }



    /*
     *
     *      Accumulate stats on
     *          number of aggregation blobs read
     *          total bytes read
     *          number of aggregation blobs written
     *          total bytes written
     */

    @Override
    public void aggregationReadSnapshot(int bufferSize)
    {
        // No timing here: the buffer size goes straight to the accumulator's byte and count
        // totals.
        statsAccumulator.accumulateAggregationReadStats(bufferSize);
    }

    @Override
    public void aggregationInsertSnapshot(int bufferSize)
    {
        statsAccumulator.accumulateAggregationInsertStats(bufferSize);
    }

}
