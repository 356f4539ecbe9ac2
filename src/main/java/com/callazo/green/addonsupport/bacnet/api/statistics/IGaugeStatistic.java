package com.callazo.green.addonsupport.bacnet.api.statistics;

/**
 * Represents a gauge statistic. The value of a gauge is always a long.
 */
public interface IGaugeStatistic extends IStatistic {
}
