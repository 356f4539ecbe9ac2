/*
 * Supplies the canvas tooltip while simulating. On hover, it visits the logic block's elements and
 * fills the tooltip lines for the first microblock, wire or label found under the point. A
 * microblock shows its display name, plus its definition name in developer mode. A wire or label
 * shows its current value from the simulation editor. The last element hit is remembered, and
 * after each simulation step the text is rebuilt while the tooltip is visible, so values follow
 * the running simulation. The value set used for display names comes from `valueSetChanged` and is
 * null until that call.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DynamicToolTip;
import com.callazo.green.gcp.simulator.SimulatorListener;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitorCancelable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.DeveloperMode;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.Point;
import java.util.Calendar;

import javax.swing.JToolTip;

public class SimulatorLogicBuilderCanvasToolTip implements LogicBlockCanvas.ToolTip, SimulatorListener {
    private DynamicToolTip dynamicToolTip;
    private ValueSetIdentifier valueSetIdentifier;
    private SimulationEditorLord simulationEditorLord;

    /**
     * Each line's text is set to null when it does not apply to the element being shown.
     */
    private DynamicToolTip.TextualTooltipInformation displayNameInfo;
    private DynamicToolTip.TextualTooltipInformation definitionNameInfo;
    private DynamicToolTip.TextualTooltipInformation currentValueInfo;

    /**
     * Each set method clears the other of these two, so after a hit only one is non-null.
     */
    private Microblock lastMicroblock;
    private JunctionContainer lastJunctionContainer;

    public SimulatorLogicBuilderCanvasToolTip(SimulationEditorLord simulationEditorLord) {
        this.simulationEditorLord = simulationEditorLord;
        initializeTooltip();
    }

    private void initializeTooltip() {
        dynamicToolTip = new DynamicToolTip();
        displayNameInfo = new DynamicToolTip.TextualTooltipInformation();
        definitionNameInfo = new DynamicToolTip.TextualTooltipInformation();
        currentValueInfo = new DynamicToolTip.TextualTooltipInformation();
        dynamicToolTip.addTooltipInformation(displayNameInfo);
        dynamicToolTip.addTooltipInformation(currentValueInfo);
        // The definition line is added only in developer mode; otherwise its text is still set but
        // never shown.
        if (DeveloperMode.getInstance().isDeveloperModeEnabled())
            dynamicToolTip.addTooltipInformation(definitionNameInfo);

    }

    @Override
    public JToolTip getToolTipComponent() {
        return dynamicToolTip;
    }

    @Override
    public boolean setTooltipText(Point logicBlockPoint, LogicBlock logicBlock) {
        // A fresh visitor for each call keeps one hover's match state from carrying into the next.
        SimulationTestLogicListVisitor logicListVisitor = new SimulationTestLogicListVisitor(logicBlockPoint);
        // 7: visit every kind of element
        logicBlock.getLogicList().visitElementsCancelable(7, logicListVisitor);
        // With no valid match, every line is cleared, and the return value reports whether there
        // is anything to show.
        if (!logicListVisitor.isValidMatch)
            clearAll();

        return logicListVisitor.isValidMatch;
    }

    /**
     * A visitor used to detect the thing the tooltip is to be created on.
     */
    private class SimulationTestLogicListVisitor implements LogicListVisitorCancelable {
        /**
         * `foundAMatch` stops the visit at the first element hit. `isValidMatch` records whether
         * that hit produced tooltip content. A microblock without a display name stops the search
         * but is not valid, so nothing under it is checked.
         */
        private boolean foundAMatch = false;
        private boolean isValidMatch = false;
        private Point point;

        public SimulationTestLogicListVisitor(Point logicBlockPoint) {
            point = logicBlockPoint;
            foundAMatch = false;
        }

        @Override
        public boolean keepVisiting() {
            // Returning false after the first hit means the earliest element in visiting order
            // wins when elements overlap.
            return !foundAMatch;
        }

        @Override
        public void visitingFigure(Figure figure) {
        }

        @Override
        public void visitingMicroblock(Microblock microblock) {
            if (microblock.getBounds().contains(point)) {
                if (setMicroblock(microblock))
                    isValidMatch = true;
                foundAMatch = true;
            }
        }

        @Override
        public void visitingWire(Wire wire) {
            // A wire counts as hit within a tolerance of 4.0 of the point, not only exactly on it.
            if (wire.isOnWire(point, 4.0)) {
                setWireOrLabel(wire);
                foundAMatch = true;
                isValidMatch = true;
            }
        }


        @Override
        public void visitingLabel(Label label) {
            if (label.getBounds().contains(point)) {
                setWireOrLabel(label);
                foundAMatch = true;
                isValidMatch = true;
            }
        }
    }

    /**
     * Returns true only when the microblock has a display-name property path. Without one, the
     * display line is cleared and the caller reports no valid match.
     */
    protected boolean setMicroblock(Microblock microblock) {
        boolean isValid = false;
        lastJunctionContainer = null;
        lastMicroblock = microblock;
        Path displayNamePath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME);
        if (displayNamePath == null) {
            displayNameInfo.setText(null);
        } else {
            // The value set is read at call time, so a change takes effect on the next hover or
            // step refresh.
            String displayName = microblock.getPropertyValue(displayNamePath, valueSetIdentifier);
            displayNameInfo.setText("Display Name: " + displayName);
            isValid = true;
        }
        // Always set, but shown only if developer mode added this line to the tooltip.
        definitionNameInfo.setText(microblock.getDefinition().getDefinitionName());
        currentValueInfo.setText(null);
        dynamicToolTip.updateSize();
        return isValid;
    }

    protected void setWireOrLabel(JunctionContainer junctionContainer) {
        lastJunctionContainer = junctionContainer;
        lastMicroblock = null;
        displayNameInfo.setText(null);
        definitionNameInfo.setText(null);
        // The current editor is fetched on each call, so the value comes from whatever editor is
        // active at that moment.
        currentValueInfo.setText("Value: " + simulationEditorLord.getCurrentSimulationEditor().getValue(junctionContainer));
        dynamicToolTip.updateSize();
    }


    private void clearAll() {
        displayNameInfo.setText(null);
        definitionNameInfo.setText(null);
        currentValueInfo.setText(null);
    }


    @Override
    public void languageInfoChanged(LanguageInfo languageInfo) {
        // Only the font follows the language change; the fixed English prefixes stay as they are.
        dynamicToolTip.setFont(languageInfo.getFont());
    }

    @Override
    public void valueSetChanged(ValueSetIdentifier valueSetIdentifier) {
        this.valueSetIdentifier = valueSetIdentifier;
    }

    /* Methods below for SimulatorListener interface */
    public void aboutToStep(Calendar time) {
    }

    /**
     * Does nothing while the tooltip is hidden. Otherwise it re-runs the matching set method for
     * the remembered microblock, or failing that the remembered wire or label, then repaints.
     */
    public void stepComplete() {
        if (!dynamicToolTip.isVisible())
            return;
        if (lastMicroblock != null)
            setMicroblock(lastMicroblock);
        else if (lastJunctionContainer != null)
            setWireOrLabel(lastJunctionContainer);
        dynamicToolTip.repaint();
    }

    public void reportException(Exception e) {

    }

}
