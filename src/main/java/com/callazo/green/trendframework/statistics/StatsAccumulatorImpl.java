/*
 * Thread-safe totals behind the stats generators: each accumulate call adds an elapsed time and a
 * sample count, or a buffer size, into AtomicLong counters. The rate getters turn those totals
 * into samples per second, and the byte getters divide aggregation bytes by sample counts. Every
 * getter returns zero rather than dividing by zero. Timestamps come from the injected
 * StatsTimeGenerator, and generators subtract two of them to get the elapsed milliseconds they
 * pass back in.
 */
package com.callazo.green.trendframework.statistics;

import java.util.concurrent.atomic.AtomicLong;

/*
*    Use StatsGenerator to attach to your own trend processor
*    Attach an implementation of StatsAccumulator to a StatsGeneratorFactory
*
*/

public class StatsAccumulatorImpl implements StatsAccumulator
{
        /*
        *  Initialize the accumulators
        */

        private final AtomicLong accumulatedTotalReadTime           = new AtomicLong(0);
        /**
         * Each operation keeps a pair of totals, elapsed milliseconds and samples, and its rate is
         * computed from that pair alone.
         */
        private final AtomicLong accumulatedTotalSamplesRead        = new AtomicLong(0);

        private final AtomicLong accumulatedTotalInsertTime         = new AtomicLong(0);
        private final AtomicLong accumulatedTotalSamplesInserted    = new AtomicLong(0);

        private final AtomicLong accumulatedTotalDeleteTime         = new AtomicLong(0);
        private final AtomicLong accumulatedTotalSamplesDeleted     = new AtomicLong(0);

        /**
         * Byte totals are added once per aggregation snapshot, separately from the sample counts
         * they are later divided by.
         */
        private final AtomicLong accumulatedTotalAggregationBytesRead       = new AtomicLong(0);
        /**
         * Counts go up by exactly one per snapshot call, whatever the buffer size.
         */
        private final AtomicLong accumulatedTotalAggregationsRead           = new AtomicLong(0);
        private final AtomicLong accumulatedTotalAggregationBytesInserted   = new AtomicLong(0);
        private final AtomicLong accumulatedTotalAggregationsInserted       = new AtomicLong(0);
        /**
         * Source of snapshot times; the elapsed values summed above are differences between two of
         * its readings.
         */
        private final StatsTimeGenerator timeGenerator;

        public StatsAccumulatorImpl(StatsTimeGenerator timeGenerator)
        {
            this.timeGenerator = timeGenerator;
        }

        @Override
        public void accumulateReadStats(long totalReadTime, long numSamplesRead)
        {
            // The two totals are updated by separate atomic adds, so a getter running at the same
            // moment may see the new time without the new samples.
            accumulatedTotalReadTime.addAndGet(totalReadTime);
            accumulatedTotalSamplesRead.addAndGet(numSamplesRead);
        }

        @Override
        public void accumulateInsertStats(long totalInsertTime, long numSamplesInserted)
        {
            accumulatedTotalInsertTime.addAndGet(totalInsertTime);
            accumulatedTotalSamplesInserted.addAndGet(numSamplesInserted);
        }

        @Override
        public void accumulateDeleteStats(long totalDeleteTime, long numSamplesDeleted)
        {
            accumulatedTotalDeleteTime.addAndGet(totalDeleteTime);
            accumulatedTotalSamplesDeleted.addAndGet(numSamplesDeleted);
        }


        @Override
        public long getReadRate()
        {
            // Reads that finish within the same millisecond add zero time; the guard keeps the
            // rate at 0 instead of throwing ArithmeticException until some time has been recorded.
            if (accumulatedTotalReadTime.get() == 0)
            {
                return 0;
            }
            else
            {
                // Samples per second with truncating long division; for example, 500 samples over
                // 250 ms gives 1000*500/250 = 2000. The 1000L literal keeps the product in long
                // arithmetic.
                return 1000L * accumulatedTotalSamplesRead.get() / accumulatedTotalReadTime.get();
            }
        }

        @Override
        public long getInsertRate()
        {
            if (accumulatedTotalInsertTime.get() == 0)
            {
                return 0;
            }
            else
            {
                // Same formula as the read rate: 30 samples over 40 ms gives 1000*30/40 = 750.
                return 1000L * accumulatedTotalSamplesInserted.get() / accumulatedTotalInsertTime.get();
            }
        }

        @Override
        public long getDeleteRate()
        {
            if (accumulatedTotalDeleteTime.get() == 0)
            {
                return 0;
            }
            else
            {
                // Same formula and zero guard as the read and insert rates.
                return 1000L * accumulatedTotalSamplesDeleted.get() / accumulatedTotalDeleteTime.get();
            }
        }

        @Override
        public float getBytesPerSampleRead()
        {
            // The guard is on the sample count, since that is the divisor here.
            if (accumulatedTotalSamplesRead.get() == 0)
            {
                return 0;
            }
            else
            {
                // Casting the numerator to float first avoids integer truncation; for example,
                // 4096 bytes over 512 samples gives 8.0, and 100 bytes over 3 samples gives about
                // 33.3.
                return (float) accumulatedTotalAggregationBytesRead.get()/accumulatedTotalSamplesRead.get();
            }
        }

        @Override
        public float getBytesPerSampleInserted()
        {
            if (accumulatedTotalSamplesInserted.get() == 0)
            {
                return 0;
            }
            else
            {
                // Inserted aggregation bytes divided by samples passed to accumulateInsertStats;
                // the two totals are fed by different calls.
                return (float) accumulatedTotalAggregationBytesInserted.get()/accumulatedTotalSamplesInserted.get();
            }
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
        public void accumulateAggregationReadStats(int bufferSize)
        {
            // The int buffer size is widened to long before it is added, so the total can grow
            // past the int range.
            accumulatedTotalAggregationBytesRead.addAndGet(bufferSize);
            accumulatedTotalAggregationsRead.incrementAndGet();
        }

        @Override
        public void accumulateAggregationInsertStats(int bufferSize)
        {
            accumulatedTotalAggregationBytesInserted.addAndGet(bufferSize);
            accumulatedTotalAggregationsInserted.incrementAndGet();
        }

        @Override
        public long generateSnapShotTime(){ return timeGenerator.generateSnapshotTime(); }

}
