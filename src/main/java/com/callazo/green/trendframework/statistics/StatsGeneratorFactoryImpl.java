/*
 * Owns one clock-backed StatsAccumulatorImpl and passes it to every generator it creates, so all
 * of them add into the same totals that getStatsAccumulator returns.
 */
package com.callazo.green.trendframework.statistics;

public class StatsGeneratorFactoryImpl implements StatsGeneratorFactory
{

    private final StatsAccumulatorImpl statsAccumulator;

    public StatsGeneratorFactoryImpl()
    {
        this.statsAccumulator = new StatsAccumulatorImpl(new StatsTimeGenerator());
    }

    @Override
    public StatsGenerator createStatsGenerator()
    {
        // A new generator on each call, because every generator holds its own unsynchronized start
        // times.
        return new StatsGeneratorImpl(statsAccumulator);
    }

    @Override
    public StatsAccumulator getStatsAccumulator()
    {
        return statsAccumulator;
    }
}
