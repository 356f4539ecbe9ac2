/*
 * Callbacks SimulatorImpl makes before and after each step, and when a step fails.
 */
package com.callazo.green.gcp.simulator;

import java.util.Calendar;

public interface SimulatorListener {
    public void aboutToStep(Calendar time);

    public void stepComplete();

    public void reportException(Exception e);
}
