/*
 * Adapts an addon counter statistic to the stack counter interface, copying the counter's value
 * into an observable integer after every increment or decrement.
 */
package com.callazo.green.addonsupport.bacnet.impl.statistics;

import com.callazo.green.addonsupport.bacnet.api.statistics.ICounterStatistic;
import com.callazo.green.comm.IStackCounterStatistic;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

public class WrappedCounterStatistic implements IStackCounterStatistic {

    private ICounterStatistic counter;
    private CJObservableValue<Integer> observableValue;
    public WrappedCounterStatistic(ICounterStatistic counter) {
        this.counter = counter;
        // The observable starts at 0 whatever the wrapped counter already holds, and only catches
        // up on the first inc or dec.
        this.observableValue = new CJObservableValueImpl<>(0);
    }

    @Override
    public void inc() {
        counter.inc();
        // The value is read back from the counter after the change instead of being tracked here,
        // so the observable matches what the counter reports, cast to int.
        observableValue.setValue((int) counter.getValue());
    }

    @Override
    public void dec() {
        counter.dec();
        observableValue.setValue((int) counter.getValue());
    }

    @Override
    public String getName() {
        return counter.getName();
    }

    @Override
    public CJObservableValue<Integer> getValue() {
        return observableValue;
    }

}
