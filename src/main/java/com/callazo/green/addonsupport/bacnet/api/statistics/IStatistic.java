/*
 * Common base of the statistic types: a name plus a current long value.
 */
package com.callazo.green.addonsupport.bacnet.api.statistics;

public interface IStatistic {
	String getName();
	long getValue();
}
