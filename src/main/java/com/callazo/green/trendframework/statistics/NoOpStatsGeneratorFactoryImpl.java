/*
 * Hands out generators that record nothing, yet holds and returns a real clock-backed
 * StatsAccumulatorImpl; those generators never feed it, so its rates read zero unless other code
 * accumulates into it.
 */
package com.callazo.green.trendframework.statistics;

public class NoOpStatsGeneratorFactoryImpl implements StatsGeneratorFactory
{

    StatsAccumulatorImpl statsAccumulator;

    public NoOpStatsGeneratorFactoryImpl()
    {
        this.statsAccumulator = new StatsAccumulatorImpl(new StatsTimeGenerator());
    }

    @Override
    public StatsGenerator createStatsGenerator()
    {
        return new NoOpStatsGeneratorImpl();
    }

    @Override
    public StatsAccumulator getStatsAccumulator()
    {
        return statsAccumulator;
    }
}
