/*
 * Adapts an addon gauge statistic to the stack gauge interface; having no mutators, it refreshes
 * its observable from the gauge each time getValue is called.
 */
package com.callazo.green.addonsupport.bacnet.impl.statistics;

import com.callazo.green.addonsupport.bacnet.api.statistics.IGaugeStatistic;
import com.callazo.green.comm.IStackGaugeStatistic;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

public class WrappedGaugeStatistic implements IStackGaugeStatistic {

    private final IGaugeStatistic gauge;
    private CJObservableValue<Integer> observableValue;
    public WrappedGaugeStatistic(IGaugeStatistic gauge) {
        this.gauge = gauge;
        this.observableValue = new CJObservableValueImpl<>(0);
    }

    @Override
    public String getName() {
        return this.gauge.getName();
    }

    @Override
    public CJObservableValue<Integer> getValue() {
        // Observers see a change only when getValue is called; between calls the observable keeps
        // the last sampled value, 0 before the first call.
        observableValue.setValue((int) gauge.getValue());
        return this.observableValue;
    }

}
