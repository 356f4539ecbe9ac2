package com.callazo.green.comm.statistics;

import com.callazo.green.comm.IStackCounterStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

/**
 * Default counter. This is a very simple wrapper around an integer value.
 * The underlying value can be incremented/decremented and is published through a CJObservableValue.
 */
public class DefaultCounter implements IStackCounterStatistic {
    private String name;
    private IStackStatisticsFactory factory;

    /**
     * The plain int is the source of truth and the observable mirrors it; neither step is
     * synchronized.
     */
    private int value;
    private CJObservableValue<Integer> observableValue;

    /**
     * Instantiate a default counter statistic
     *
     * @param name    Name of counter statistic
     * @param factory Factory that created this statistic
     */
    public DefaultCounter(String name, IStackStatisticsFactory factory) {
        this.name = name;
        this.factory = factory;

        observableValue = new CJObservableValueImpl<>(0);
    }

    @Override
    public void inc() {
        // Each change is pushed to the observable at once, so listeners see every step.
        value++;
        observableValue.setValue(value);
    }

    @Override
    public void dec() {
        value--;
        observableValue.setValue(value);
    }

    @Override
    public String getName() {
        // The full name is the factory path plus this name, e.g. "stack.rx" for factory "stack"
        // and name "rx".
        return factory.getName() + "." + name;
    }

    @Override
    public CJObservableValue<Integer> getValue() {
        return observableValue;
    }
}
