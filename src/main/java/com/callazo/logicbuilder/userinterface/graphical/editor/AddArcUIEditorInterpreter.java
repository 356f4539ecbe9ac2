/*
 * Turns canvas mouse and key events into calls on an AddArcEditor, which builds an arc in three
 * left-button releases: centre, starting angle, then ending angle. setEditor has to come first,
 * because every other handler and both paint methods use the editor it stores. Moving or dragging
 * the pointer feeds waypoints to the editor for a live preview, and the status line shows the
 * localized text for the current step. The canvas shows a crosshair cursor from setEditor until
 * finished, and Escape asks the editor to cancel.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.services.AddArcEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

public class AddArcUIEditorInterpreter extends EditorInterpreterAdapter {

    private ControlProgramUI controlProgramUI;
    private AddArcEditor editor;
    private KeyStateManager keyStateManager;
    private DefinitionableAdderAndEditor definitionableAdderAndEditor;
    private StatusDisplay statusDisplay;
    private MagnetismOption magnetismOption;
    private PaletteLord paletteLord;

    public AddArcUIEditorInterpreter(ControlProgramUI controlProgramUI, KeyStateManager keyStateManager,
                                     DefinitionableAdderAndEditor definitionableAdderAndEditor,
                                     StatusDisplay statusDisplay, LanguageInfo languageInfo,
                                     MagnetismOption magnetismOption, PaletteLord paletteLord) {
        super(languageInfo);
        this.controlProgramUI = controlProgramUI;
        this.keyStateManager = keyStateManager;
        this.definitionableAdderAndEditor = definitionableAdderAndEditor;
        this.statusDisplay = statusDisplay;
        this.magnetismOption = magnetismOption;
        this.paletteLord = paletteLord;
    }

    /**
     * Casts the argument to AddArcEditor, so any other type fails here with a ClassCastException.
     * Before the first click, the editor is seeded with the palette's current foreground and
     * background colours, line and fill patterns, and fill flag.
     */
    public void setEditor(Object editor) {
        controlProgramUI.getCanvasComponent().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        this.editor = (AddArcEditor) editor;
        this.editor.intialize(paletteLord.getForegroundColor(), paletteLord.getBackgroundColor(), paletteLord.getLinePattern(),
                paletteLord.getFillPattern(), paletteLord.isFilled());
        statusDisplay.displayStatus(languageInfo.getText("add-arc-step-1"));
    }

    /**
     * Puts back the default cursor that setEditor replaced with the crosshair, and overwrites the
     * step prompt with a single space.
     */
    public void finished() {
        controlProgramUI.getCanvasComponent().setCursor(Cursor.getDefaultCursor());
        statusDisplay.displayStatus(" ");
    }

    public void paint(Graphics2D graphics, float scalingFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSet) {
        editor.paint(graphics, scalingFactor, dirtyRegion, valueSet);
    }

    /**
     * Ignores logicBlock and languageInfo and draws the same editor preview as paint.
     */
    public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock,
                               float scalingFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo,
                               ValueSetIdentifier valueSet) {
        editor.paint(graphics, scalingFactor, dirtyRegion, valueSet);
    }


    /**
     * Right-button releases do nothing. The left-button step is chosen from the editor's state:
     * first the centre, which is snapped when magnetism is on, then the starting angle, then the
     * ending angle. The step-3 text appears on the release that sets the ending angle, while the
     * release that sets the starting angle leaves the step-2 text in place. Neither angle point
     * gets the magnetism flag.
     */
    @Override
    public void mouseReleased(Point point, boolean isRightMouseButton) {
        if (isRightMouseButton) {
        } else {
            if (!editor.hasSetCenterPoint()) {
                editor.setCenterPoint(point, magnetismOption.isMagnetism());
                statusDisplay.displayStatus(languageInfo.getText("add-arc-step-2"));
            } else if (editor.hasStartingAngle()) {
                statusDisplay.displayStatus(languageInfo.getText("add-arc-step-3"));
                editor.setEndingAnglePoint(point);
            } else {
                editor.setStartingAnglePoint(point);
            }
        }
    }

    /**
     * Drags and plain moves are handled the same way, so the preview follows the pointer whether
     * or not a button is held.
     */
    public void mouseDragged(Point point, boolean isRightMouseButton) {
        editor.setWayPoint(point, magnetismOption.isMagnetism());
    }

    public void mouseMoved(Point point, boolean isRightMouseButton) {
        editor.setWayPoint(point, magnetismOption.isMagnetism());
    }


    /**
     * Any key other than Escape is ignored.
     */
    @Override
    public void keyPressed(int keyCode, int keyboardModifiers) {
        if (keyCode == KeyEvent.VK_ESCAPE) {
            editor.cancelEditing();
        }
    }
}
