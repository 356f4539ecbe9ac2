/*
 * An AtomicBoolean that can accumulate a changed flag: orSet turns it true when the value passed
 * is true and never turns it back to false.
 */
package com.callazo.green.builder.foundation.actuators;

import java.util.concurrent.atomic.AtomicBoolean;

public class ChangedStateBoolean extends AtomicBoolean {

    public ChangedStateBoolean(final boolean initialValue) {
        super(initialValue);
    }

    public ChangedStateBoolean() {
        super();
    }

    public void orSet(final boolean value) {
        set(get() || value);
    }
}
