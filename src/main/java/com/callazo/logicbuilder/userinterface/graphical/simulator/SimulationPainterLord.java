/*
 * Paints one frame of the simulation view in a fixed bottom-to-top order. Figures, wires, labels
 * and microblocks of the current logic block come first, each drawn only if it meets the dirty
 * region. Next comes a yellow-on-black text box for each display value, and the selection overlay
 * goes on top. `updateValues` must run before `paint`. The element passes skip a null logic block,
 * but the text-value loop and the selection call use `simulationValues` and `simulationSelection`
 * with no null check.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.gcp.simulator.SimulationValue;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.foundation.simulator.SimulationPainter;
import com.callazo.logicbuilder.foundation.simulator.SimulationSelectionLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;

/**
 * Responsible for painting the simulation.
 */
public class SimulationPainterLord implements SimulationPainter {

    /**
     * Source of the figures, wires, labels and microblocks; while it is null, the element passes
     * draw nothing.
     */
    private LogicBlock logicBlock;

    private SimulationSelectionLord simulationSelection;

    /**
     * Values drawn as text boxes over the diagram, each at its own location.
     */
    private List<SimulationEditor.SimulationDisplayValue> simulationValues;

    /**
     * Provides the evaluator that is bound to each microblock as it is painted.
     */
    private SimulationEditor simulationEditor;

    /**
     * Only stores the references; nothing is drawn until the next `paint` call.
     */
    @Override
    public void updateValues(LogicBlock logicBlock, SimulationEditor simulationEditor,
                             SimulationSelectionLord simulationSelection,
                             List<SimulationEditor.SimulationDisplayValue> simulationValues) {
        this.logicBlock = logicBlock;
        this.simulationEditor = simulationEditor;
        this.simulationSelection = simulationSelection;
        this.simulationValues = simulationValues;
    }

    @Override
    public void paint(Graphics2D g2, float totalScale, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetId) {
        // The order sets the stacking: later passes draw over earlier ones, so microblocks cover
        // wires and labels, and text values cover all of them.
        paintFigures(g2, totalScale, dirtyRegion, valueSetId);
        paintWires(g2, totalScale, dirtyRegion, valueSetId);
        paintLabels(g2, totalScale, dirtyRegion, valueSetId);
        paintMicroblocks(g2, totalScale, dirtyRegion, valueSetId);
        Color oldColor = g2.getColor();

        // text values
        GlyphLordPlus instance = GlyphLordPlus.getInstance();
        GlyphSet glyphSet = instance.getGlyphSet("wafer", 0, 6);

        for (SimulationEditor.SimulationDisplayValue value : simulationValues) {
            Point location = value.getLocation();
            SimulationValue simulationValue = value.getSimulationValue();
            String valueString;
            // Any exception from `getValue` or `toString`, including a null value, becomes the
            // text `<bad>`, so one broken value does not stop the rest of the frame.
            try {
                valueString = simulationValue.getValue().toString();
            } catch (Exception e) {
                valueString = "<bad>";
            }
            Rectangle bounds = glyphSet.getStringBounds(valueString, g2.getFontRenderContext()).getBounds();
            g2.setColor(Color.BLACK);
            // `grow(2,0)` adds 4 to the width and leaves the height alone. The fill starts at
            // `location.x`, so all the padding lands on the right. For text 20 wide and 8 high,
            // the box is 24 wide and covers rows `location.y-7` to `location.y`, ending on the
            // baseline.
            bounds.grow(2,0);
            g2.fillRect(location.x, location.y - bounds.height + 1, bounds.width, bounds.height);
            g2.setColor(Color.YELLOW);
            glyphSet.paint(g2, valueString, location.x, location.y);
        }
        // The caller's colour is put back before the selection overlay is painted.
        g2.setColor(oldColor);

        simulationSelection.paint(g2, totalScale, dirtyRegion, valueSetId);

    }

    private void paintMicroblocks(Graphics2D g2, float totalScale, DirtyRegion dirtyRegion,
                                  ValueSetIdentifier valueSetId) {
        if (logicBlock == null) {
            return;
        }
        List<Microblock> blocks = logicBlock.getLogicList().getMicroblocks();
        Iterator<Microblock> iterator = blocks.iterator();
        // A single evaluator serves every microblock; `setMicroblock` rebinds it just before each
        // block paints, so the order of these two calls matters.
        SimulationEditor.SimulationEvaluator evaluator = simulationEditor.getEvaluator();
        while (iterator.hasNext()) {
            Microblock microblock = iterator.next();
            if (dirtyRegion.intersects(microblock.getBounds())) {
                evaluator.setMicroblock(microblock);
                microblock.paint(g2, totalScale, dirtyRegion, valueSetId, evaluator, PaintWhat.PAINT_NORMAL);
            }
        }
    }

    private void paintFigures(Graphics2D g2, float totalScale, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetId) {
        if (logicBlock == null) {
            return;
        }
        List<Figure> figures = logicBlock.getLogicList().getFigures();
        for (Figure figure : figures) {
            if (dirtyRegion.intersects(figure.getBounds())) {
                figure.paint(g2, totalScale, dirtyRegion, valueSetId);
            }
        }
    }

    private void paintWires(Graphics2D g2, float totalScale, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetId) {
        if (logicBlock == null) {
            return;
        }
        List<Wire> wires = logicBlock.getLogicList().getWires();
        for (Wire wire : wires) {
            if (dirtyRegion.intersects(wire.getBounds())) {
                wire.paint(g2, totalScale, dirtyRegion, valueSetId);
            }
        }
    }

    private void paintLabels(Graphics2D g2, float totalScale, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetId) {
        if (logicBlock == null) {
            return;
        }
        List<Label> labels = logicBlock.getLogicList().getLabels();
        for (Label label : labels) {
            if (dirtyRegion.intersects(label.getBounds())) {
                label.paint(g2, totalScale, dirtyRegion, valueSetId);
            }
        }
    }
}
