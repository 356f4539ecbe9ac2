/*
 * Declares what every network point exposes: its direction, the communication and change-of-value
 * flags, the refresh time, checks on its output and input state, and a communications test.
 */
package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.value.BoolValue;
import com.callazo.green.addonsupport.access.value.IntValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;

/**
 * A point that reads or writes a value on the network.
 */
public interface NetworkIO extends Aspect {
    boolean isInput();

    BoolValue getCommEnabled();

    BoolValue getOutputCOVEnabled() throws IllegalStateException;

    IntValue getRefreshTime();

    /**
     * These two checks return plain booleans, so a value that cannot be used shows up as
     * InvalidValueException rather than as an invalid BoolValue.
     */
    boolean getOutputEnabled() throws IllegalStateException, InvalidValueException;

    boolean getInputValid() throws IllegalStateException, InvalidValueException;

    void testCommunications() throws IllegalStateException;
}
