/*
 * Adapts one metrics-library counter, meter, timer or gauge to the stack statistic interfaces and
 * mirrors its current value into an observable integer. Each constructor fills exactly one metric
 * field, so only the methods for that kind may be called, because the others use a field left
 * null. Counter, meter and timer updates push the new count at once, while a gauge is read each
 * time getValue is called.
 */
package com.callazo.green.core.comm.connection;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.callazo.green.comm.IStackCounterStatistic;
import com.callazo.green.comm.IStackGaugeStatistic;
import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.IStackTimerStatistic;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

public class GenericStatistic implements IStackGaugeStatistic, IStackMeterStatistic, IStackTimerStatistic, IStackCounterStatistic
{
    private IStackStatisticsFactory factory;
    private String name;
    private Meter meter;
    private Gauge<Long> gauge;
    private Counter counter;
    private Timer timer;
    private Timer.Context context;

    /**
     * Holds the latest published count as an int; a long beyond the int range keeps only its low
     * 32 bits, so 2147483648 becomes -2147483648.
     */
    private CJObservableValue<Integer> observableValue = new CJObservableValueImpl<>(0);

    public GenericStatistic(String name, IStackStatisticsFactory factory, Meter meter)
    {
        this.name = name;
        this.factory = factory;
        this.meter = meter;
    }

    public GenericStatistic(String name, IStackStatisticsFactory factory, Counter counter)
    {
        this.name = name;
        this.factory = factory;
        this.counter = counter;
    }

    public GenericStatistic(String name, IStackStatisticsFactory factory, Timer timer)
    {
        this.name = name;
        this.factory = factory;
        this.timer = timer;
    }

    public GenericStatistic(String name, IStackStatisticsFactory factory, Gauge gauge)
    {
        this.name = name;
        this.factory = factory;
        this.gauge = gauge;
    }
    
    public void inc()
    {
        counter.inc();
        updateValues(counter.getCount());
    }

    public void dec()
    {
        counter.dec();
        updateValues(counter.getCount());
    }

    public void mark()
    {
        meter.mark();
        updateValues(meter.getCount());
    }

    public void mark(long size)
    {
        meter.mark(size);
        updateValues(meter.getCount());
    }

    public void start()
    {
        // Only one context is kept, so a second start before close replaces the first and only the
        // latest one is stopped.
        context = timer.time();
    }

    public void close()
    {
        context.stop();
        // Publishes the number of timed events, not a duration: after three start and close pairs
        // the value is 3.
        long count = timer.getCount();
        updateValues(count);
    }

    @Override
    public String getName()
    {
        // Qualified by the factory's name, so factory name stack and name rx give stack.rx.
        return factory.getName() + "." + name;
    }

    @Override
    public CJObservableValue<Integer> getValue()
    {
        // gauge values are read on demand, so sync the observable value on retrieval
        if(gauge != null)
        {
            observableValue.setValue(gauge.getValue().intValue());
        }

        return observableValue;
    }

    private void updateValues(long value)
    {
        observableValue.setValue((int)value);
    }
}
