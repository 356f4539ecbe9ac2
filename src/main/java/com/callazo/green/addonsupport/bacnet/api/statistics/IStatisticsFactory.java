package com.callazo.green.addonsupport.bacnet.api.statistics;

import java.util.function.Supplier;

/**
 * Interface that can be implemented to create statistics.
 */
public interface IStatisticsFactory {

	/**
	 * Get the name of the factory.
	 *
	 * @return name of the factory
	 */
	String getName();

	/**
	 * Creates a sub statistics factory
	 *
	 * @param name sub factory name
	 * @return new statistics factory
	 */
	IStatisticsFactory createFactory(String name);


	/**
	 *  Create a meter statistic
	 * @param name name of the statistic
	 * @return a new meter statistic
	 */
	IMeterStatistic createMeterStatistic(String name);

	/**
	 *  Create a timer statistic
	 * @param name name of the statistic
	 * @return a new timer statistic
	 */
	ITimerStatistic createTimerStatistic(String name);

	/**
	 *  Create a counter statistic
	 * @param name name of the statistic
	 * @return a new counter statistic
	 */
	ICounterStatistic createCounterStatistic(String name);

	/**
	 *  Create a gauge statistic
	 * @param name name of the statistic
	 * @param valueSupplier supplies the value of the gauge
	 * @return a new gauge statistic
	 */
	IGaugeStatistic createGaugeStatistic(String name, Supplier<Long> valueSupplier);


	/**
	 * Releases the factory once the statistics it created are no longer needed.
	 */
	void dispose();
}
