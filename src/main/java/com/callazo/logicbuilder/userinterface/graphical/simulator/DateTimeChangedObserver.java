/*
 * Callback with one no-argument notification, handed to the simulator setup action.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

public interface DateTimeChangedObserver {
    public void changeOccurred();
}
