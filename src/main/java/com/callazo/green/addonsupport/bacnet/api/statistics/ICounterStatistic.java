package com.callazo.green.addonsupport.bacnet.api.statistics;

/**
 * Represents a counter statistic. The value of a counter is always long.
 */
public interface ICounterStatistic extends IStatistic {
	/**
	 * Increments the counter.
	 */
	void inc();

	/**
	 * Decrements the counter.
	 */
	void dec();
}
