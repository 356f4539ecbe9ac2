package com.callazo.green.addonsupport.bacnet.api.statistics;

/**
 * Represents a timer statistic that measures the time it takes to do something/the duration
 */
public interface ITimerStatistic extends IStatistic, AutoCloseable {
	/**
	 * Begins measuring the duration.
	 */
	void start();

	/**
	 * Called when the duration ends.
	 */
	@Override
	void close();
}
