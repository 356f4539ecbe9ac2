package com.callazo.green.core.metrics;

/**
 * A named statistic whose value is read on demand.
 */
public interface StatProvider<T> {

    /**
     * The name of this StatProvider.
     *
     * @return the name
     */
    String getName();

    /**
     * Obtain the current value of this statistic.
     *
     * @return a T that is the current value of this stat.
     */
    T getValue();
}
