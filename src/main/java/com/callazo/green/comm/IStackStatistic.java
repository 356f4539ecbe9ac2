package com.callazo.green.comm;

import com.callazo.green.common.CJObservableValue;

/**
 * Base interface for all statistics
 */
public interface IStackStatistic
{
    /**
     * Retrieves the name the statistic was given when created
     * @return the name
     */
    String getName();
    /**
     * Observable current value of the statistic, typed as Integer.
     */
    CJObservableValue<Integer> getValue();
}
