/*
 * Selection for a simulation that registers and unregisters change listeners and can be cleared.
 */
package com.callazo.logicbuilder.foundation.simulator;

public interface SimulationSelection {
    void addSelectionListener(SimulationSelectionListener listener);

    void removeSelectionListener(SimulationSelectionListener listener);

    void clear();
}
