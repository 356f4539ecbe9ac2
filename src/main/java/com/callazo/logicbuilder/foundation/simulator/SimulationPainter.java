/*
 * Declares the drawing contract for a simulation view: one method receives display values along
 * with the root block, editor and selection lord, and the other paints onto a Graphics2D at a
 * scale factor within a dirty region.
 */
package com.callazo.logicbuilder.foundation.simulator;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.util.List;

public interface SimulationPainter {
    void updateValues(LogicBlock rootBlock, SimulationEditor editor, SimulationSelectionLord selectionLord, List<SimulationEditor.SimulationDisplayValue> values);
    void paint(Graphics2D graphics,
               float scaleFactor,
               DirtyRegion dirtyRegion,
               ValueSetIdentifier valueSetIdentifier);
}
