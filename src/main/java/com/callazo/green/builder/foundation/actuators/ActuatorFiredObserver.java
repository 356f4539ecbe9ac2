/*
 * Callback that receives the actuator whose activity has just fired.
 */
package com.callazo.green.builder.foundation.actuators;

public interface ActuatorFiredObserver {
    void activityOccurred(Actuator actuator);
}
