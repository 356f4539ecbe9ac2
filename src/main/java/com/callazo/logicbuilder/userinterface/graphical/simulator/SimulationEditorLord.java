/*
 * Gives access to the simulation editor in use, which callers here look up on each use instead of
 * keeping their own copy.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;

public interface SimulationEditorLord {
    public SimulationEditor getCurrentSimulationEditor();
}
