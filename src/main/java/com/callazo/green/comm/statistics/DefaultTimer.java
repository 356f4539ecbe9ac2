package com.callazo.green.comm.statistics;

import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.IStackTimerStatistic;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJTimer;

/**
 * Default timer statistics, designed to provide time elapsed of some nature as a statistic.
 */
public class DefaultTimer implements IStackTimerStatistic {
    private String name;
    private IStackStatisticsFactory factory;
    private CJTimer timer = new CJTimer();

    /**
     * Holds the duration from the most recent close; it is 0 until close is first called.
     */
    private int value;
    private CJObservableValue<Integer> observableValue;

    /**
     * Instantiates a new DefaultTimer statistic.
     *
     * @param name    the name
     * @param factory Stack stats factory that made this statistic
     */
    public DefaultTimer(String name, IStackStatisticsFactory factory) {
        this.name = name;
        this.factory = factory;

        observableValue = new CJObservableValueImpl<>(0);
    }


    @Override
    public void start() {
        // Starting only resets the clock; the published value changes only when close is called.
        timer.clear();
    }

    @Override
    public void close() {
        // The elapsed time is cast to int and published; calling close again without start
        // measures from the same start point.
        value = (int) timer.elapsed();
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
