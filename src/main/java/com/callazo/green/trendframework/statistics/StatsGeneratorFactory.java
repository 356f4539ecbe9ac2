/*
 * Supplies stats generators and the accumulator that collects their totals.
 */
package com.callazo.green.trendframework.statistics;

public interface StatsGeneratorFactory
{
    StatsGenerator createStatsGenerator();

    StatsAccumulator getStatsAccumulator();
}
