package com.callazo.green.comm.statistics;

import com.callazo.green.comm.IStackCounterStatistic;
import com.callazo.green.comm.IStackThroughput;

public class CounterThroughputCalculator implements IStackThroughput {

    private final IStackCounterStatistic currentCounter;

    private long prevCount; // previous counter

    private long prevTimeMs; // time of previous measurement

    /**
     * initialize with current counter and current time.
     *
     * @param counter Counter to read count from
     */
    public CounterThroughputCalculator(IStackCounterStatistic counter)
    {
        currentCounter = counter;
        // A null counter is allowed; getRatePerUnit then always returns 0.
        if (currentCounter != null)
        {
            prevCount = currentCounter.getValue().getValue();
        }
        prevTimeMs = System.currentTimeMillis();
    }


    @Override
    public long getRatePerUnit(float timeUnit)
    {
        long ratePerUnit = 0;
        if (currentCounter != null)
        {
            long currentCount = currentCounter.getValue().getValue();

            long timeMs = System.currentTimeMillis();
            // A clock that stands still or steps back gives a rate of 0, but the sample below
            // still becomes the new baseline.
            if (timeMs > prevTimeMs)   // time going backward would be bad!?
            {
                long diffCount;
                if (currentCount < prevCount)
                {
                    // When the new count is below the previous one, no valid difference can be
                    // derived, so the rate is 0 and the sample becomes the new baseline.
                    diffCount = 0;
                }
                else
                {
                    diffCount = currentCount - prevCount;
                }

                long diffMs = timeMs - prevTimeMs;
                // Scales events per millisecond to the caller's unit; for example 50 events over
                // 2000 ms with timeUnit 1000 gives 25.
                float floatRate = (diffCount * timeUnit) / (float) diffMs;
                ratePerUnit = (long) floatRate;
            }
            else
            {
                ratePerUnit = 0;
            }
            prevCount = currentCount;
            prevTimeMs = timeMs;
        }
        return ratePerUnit;
    }

}
