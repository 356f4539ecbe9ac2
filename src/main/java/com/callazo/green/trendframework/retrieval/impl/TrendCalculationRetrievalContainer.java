/*
 * Pairs an array of calculation results with a TrendMinMaxTotalCalcValues object and hands both
 * back unchanged through getters.
 */
package com.callazo.green.trendframework.retrieval.impl;

import com.callazo.green.trendframework.mapreduce.TrendMinMaxTotalCalcValues;

public class TrendCalculationRetrievalContainer {

    private final Object[] calculations;
    private final TrendMinMaxTotalCalcValues calculationValues;

    public TrendCalculationRetrievalContainer(Object[] calculations, TrendMinMaxTotalCalcValues calculationValues) {
        this.calculations = calculations;
        this.calculationValues = calculationValues;
    }

    /**
     * The no-argument form supplies an empty array and a new values object, so neither getter
     * returns null.
     */
    public TrendCalculationRetrievalContainer() {
        this(new Object[0], new TrendMinMaxTotalCalcValues());
    }

    public Object[] getCalculations() {
        return calculations;
    }

    public TrendMinMaxTotalCalcValues getCalculationValues() {
        return calculationValues;
    }
}
