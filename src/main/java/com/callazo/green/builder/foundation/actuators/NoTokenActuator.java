/*
 * Declares paired start and end calls that bracket a change set.
 */
package com.callazo.green.builder.foundation.actuators;

public interface NoTokenActuator {
    void startChangeSet();
    boolean endChangeSet();
}
