/*
 * Adds listener handling to SelectionLord for simulations: listeners are kept in registration
 * order, and notifyListeners passes the same canFindClosest flag to each one in turn.
 */
package com.callazo.logicbuilder.foundation.simulator;

import com.callazo.logicbuilder.foundation.SelectionLord;

import java.util.ArrayList;
import java.util.List;

public class SimulationSelectionLord extends SelectionLord implements SimulationSelection {
    private List<SimulationSelectionListener> selectionListeners = new ArrayList<SimulationSelectionListener>();

    public void addSelectionListener(SimulationSelectionListener listener) {
        selectionListeners.add(listener);
    }

    public void removeSelectionListener(SimulationSelectionListener listener) {
        selectionListeners.remove(listener);
    }

    /**
     * A listener must not add or remove listeners from inside selectionChanged, since the
     * ArrayList iterator used by this loop may then throw ConcurrentModificationException.
     */
    public void notifyListeners(boolean canFindClosest) {
        for (SimulationSelectionListener listener : selectionListeners) {
            listener.selectionChanged(canFindClosest);
        }
    }
}
