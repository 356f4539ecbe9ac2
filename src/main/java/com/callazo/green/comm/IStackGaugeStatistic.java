package com.callazo.green.comm;

/**
 * Represents a gauge statistic, which calls back to a provided `Supplier<Long>` to occasionally
 * look up the value.
 */
public interface IStackGaugeStatistic extends IStackStatistic
{
}
