/*
 * Adapts an addon meter statistic to the stack meter interface: each mark call is forwarded to the
 * meter, then the meter's value, cast to int, is copied into the single observable that getValue
 * hands out.
 */
package com.callazo.green.addonsupport.bacnet.impl.statistics;

import com.callazo.green.addonsupport.bacnet.api.statistics.IMeterStatistic;
import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

public class WrappedMeterStatistic implements IStackMeterStatistic {
    private IMeterStatistic meter;
    private CJObservableValue<Integer> observableValue;

    public WrappedMeterStatistic(IMeterStatistic meter) {
        this.meter = meter;
        this.observableValue = new CJObservableValueImpl<>(0);
    }
    /**
     * Shared by both mark overloads and called only after the meter has recorded the event, so the
     * published value includes it.
     */
    private void updateValues() {
        observableValue.setValue((int) meter.getValue());
    }
    @Override
    public void mark() {
        meter.mark();
        updateValues();
    }

    @Override
    public void mark(long size) {
        meter.mark(size);
        updateValues();
    }

    @Override
    public String getName() {
        return meter.getName();
    }



    /**
     * Always the same observable instance; it reads 0 until the first mark.
     */
    @Override
    public CJObservableValue<Integer> getValue() {
        return observableValue;
    }
}
