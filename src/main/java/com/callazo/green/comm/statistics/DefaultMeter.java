package com.callazo.green.comm.statistics;

import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

/**
 * Default Meter statistic, counting marked events.
 */
public class DefaultMeter implements IStackMeterStatistic {
    private String name;
    /**
     * Holds the running total of marks; it is never reset.
     */
    private int value = 0;
    private CJObservableValue<Integer> observableValue;
    private IStackStatisticsFactory factory;

    /**
     * Instantiates a new DefaultMeter statistic.
     *
     * @param name    the name
     * @param factory Stack stats factory that made this statistic
     */
    public DefaultMeter(String name, IStackStatisticsFactory factory) {
        this.name = name;
        this.factory = factory;
        observableValue = new CJObservableValueImpl<>(0);
    }

    @Override
    public void mark() {
        value++;
        observableValue.setValue(value);
    }

    @Override
    public void mark(long size) {
        // The long size is added with a narrowing conversion, so large values wrap the int total.
        value += size;  // truncated to int
        observableValue.setValue(value);
    }

    @Override
    public String getName() {
        return factory.getName() + "." + name;
    }

    @Override
    public CJObservableValue<Integer> getValue() {
        return observableValue;
    }

}
