package com.callazo.green.commbase.api;

import com.callazo.green.common.CJObservableValue;

/**
 * A statistic tracked as raw, per-minute and per-hour observable values.
 */
public interface IStatAccumulator
{
    /**
     * Resets the accumulated values.
     */
    public void clear();

    public CJObservableValue getRawValue();

    public CJObservableValue getMinuteValue();

    public CJObservableValue getHourValue();

    /**
     * returns the label for this accumulator
     * @return a user friendly String to describe this accumulator
     */
    public String getLabel();
}
