/*
 * Callback told when a simulation selection changes, with a canFindClosest flag.
 */
package com.callazo.logicbuilder.foundation.simulator;

public interface SimulationSelectionListener {
    void selectionChanged(boolean canFindClosest);
}
