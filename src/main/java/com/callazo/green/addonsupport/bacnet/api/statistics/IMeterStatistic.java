package com.callazo.green.addonsupport.bacnet.api.statistics;

/**
 * Represents a meter, which is a type of statistic that measures long values.
 */
public interface IMeterStatistic extends IStatistic {
	/**
	 * Increments the meter.
	 */
	void mark();

	/**
	 * Increments the meter by a value.
	 *
	 * @param l value to increment.
	 */
	void mark(long l);
}
