/*
 * A test that is its own single step: getNextStep returns this once and then null, and hasNextStep
 * becomes false after the first call.
 */
package com.callazo.logicbuilder.foundation.test;

public abstract class SingleStepDebuggableTest implements DebugableTest, DebugableTestStep {
    private boolean hasStepped = false;

    public DebugableTestStep getNextStep() {
        if (hasStepped) {
            return null;
        }
        hasStepped = true;
        return this;
    }

    public boolean hasNextStep() {
        return !hasStepped;
    }


}
