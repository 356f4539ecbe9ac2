/*
 * Adapts an addon timer statistic to the stack timer interface, publishing the timer's value into
 * an observable only when a timing is closed.
 */
package com.callazo.green.addonsupport.bacnet.impl.statistics;

import com.callazo.green.addonsupport.bacnet.api.statistics.ITimerStatistic;
import com.callazo.green.comm.IStackTimerStatistic;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

public class WrappedTimerStatistic implements IStackTimerStatistic {

    private ITimerStatistic timer;
    private CJObservableValue<Integer> observableValue;
    public WrappedTimerStatistic(ITimerStatistic timer) {
        this.timer = timer;
        this.observableValue = new CJObservableValueImpl<>(0);
    }

    @Override
    public void start() {
        // Starting leaves the observable untouched, so it still shows the value from the previous
        // close, or 0 before any.
        timer.start();
    }

    @Override
    public void close() {
        timer.close();
        // Read after close so that the published value takes in the timing that just ended.
        observableValue.setValue((int) timer.getValue());
    }

    @Override
    public String getName() {
        return timer.getName();
    }

    @Override
    public CJObservableValue<Integer> getValue() {
        return observableValue;
    }

}
