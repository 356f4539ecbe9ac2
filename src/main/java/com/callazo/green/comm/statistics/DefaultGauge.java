package com.callazo.green.comm.statistics;

import com.callazo.green.comm.IStackGaugeStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

import java.util.function.Supplier;

/**
 * Default Gauge statistic, whose value is read from a supplier each time it is requested.
 */
public class DefaultGauge implements IStackGaugeStatistic {
    private final String name;
    private final Supplier<Long> getValue;
    private CJObservableValue<Integer> observableValue;
    private final IStackStatisticsFactory factory;

    /**
     * Instantiates a new DefaultGaugeStatistic.
     *
     * @param name  the name
     * @param getValue function which returns the value of this gauge
     * @param factory Stack stats factory that made this statistic
     */
    public DefaultGauge(String name, Supplier<Long> getValue, IStackStatisticsFactory factory) {
        this.name = name;
        this.getValue = getValue;
        this.factory = factory;
        // Stays 0 until the first getValue call, because nothing refreshes it before then.
        observableValue = new CJObservableValueImpl<>(0);


    }


    @Override
    public String getName() {
        return factory.getName() + "." + name;
    }

    /**
     * Refreshes the value from the supplier and returns it
     *
     * @return value the value
     */
    @Override
    public CJObservableValue<Integer> getValue() {
        // Reading the gauge calls the supplier every time, and the Long is cut down to int. A null
        // from the supplier throws here.
        observableValue.setValue(getValue.get().intValue());
        return observableValue;
    }
}
