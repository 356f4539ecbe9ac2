/*
 * Wraps an AtomicBoolean behind plain set and get calls.
 */
package com.callazo.logicbuilder.userinterface.test.javascript;

import java.util.concurrent.atomic.AtomicBoolean;

public class AtomicBooleanAbstraction {
    /**
     * Starts false; BaseAction polls it until execute sets it true.
     */
    private AtomicBoolean value = new AtomicBoolean(false);

    public void set(boolean value) {
        this.value.set(value);
    }

    public boolean get() {
        return this.value.get();
    }
}
