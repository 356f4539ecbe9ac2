package com.callazo.logicbuilder.foundation.executionorder;

/**
 * This is a rapid way to allow flags to be emulated and be reset in a single operation: a flag is set while it holds
 * the current true value, and incrementing the true value clears every flag at once.
 */
public class FlagOptimizer {
    /**
     * Starts at 1 so that the default 0 in a new Connection reads as not set.
     */
    private int trueValue = 1;

    public int getTrueValue() {
        return trueValue;
    }

    /**
     * Clears every flag set under the old value in one step.
     */
    public void resetTrueValue() {
        trueValue++;
    }
}
