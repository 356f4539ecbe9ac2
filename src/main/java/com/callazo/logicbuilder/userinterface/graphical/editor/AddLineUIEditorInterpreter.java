/*
 * Builds lines and polygons through an AddLineEditor, using the started flag to track whether a
 * figure is in progress. A left press places the first point. Each release then adds a point: a
 * right release adds a vertex and keeps going, while a left release adds the last point, creates
 * the figure and resets started. Moves and drags send waypoints only while a figure is in
 * progress, and status prompts differ for polygons and lines. Shift at the final release passes
 * the new figure's definition on, and Escape cancels and resets the flag.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.LineFigure;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.services.AddLineEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

public class AddLineUIEditorInterpreter extends EditorInterpreterAdapter {

    private AddLineEditor editor;
    /**
     * True from the left press that places the first point until the finishing left release or
     * Escape. Presses and releases are ignored or accepted depending on it.
     */
    private boolean started = false;
    private ControlProgramUI controlProgramUI;
    private KeyStateManager keyStateManager;
    private DefinitionableAdderAndEditor definitionableAdderAndEditor;
    private StatusDisplay statusDisplay;
    private MagnetismOption magnetismOption;
    private PaletteLord paletteLord;

    public AddLineUIEditorInterpreter(ControlProgramUI controlProgramUI, KeyStateManager keyStateManager,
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

    public void finished() {
        controlProgramUI.getCanvasComponent().setCursor(Cursor.getDefaultCursor());
        statusDisplay.displayStatus("");
    }

    /**
     * The cast throws unless an AddLineEditor is passed. isPolygon picks which step-1 prompt key
     * is shown before the palette settings are applied.
     */
    public void setEditor(Object editor) {
        controlProgramUI.getCanvasComponent().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

        this.editor = (AddLineEditor) editor;
        if (this.editor.isPolygon()) {
            statusDisplay.displayStatus(languageInfo.getText("add-polygon-step-1"));
        } else {
            statusDisplay.displayStatus(languageInfo.getText("add-line-step-1"));
        }
        this.editor.intialize(paletteLord.getForegroundColor(), paletteLord.getBackgroundColor(), paletteLord.getLinePattern(),
                paletteLord.getFillPattern(), paletteLord.isFilled());
    }

    /**
     * Only a left press with no figure in progress does anything. A right press never starts a
     * figure, and extra presses after the start are ignored, because vertices are added on
     * release.
     */
    public void mousePressed(Point point, boolean isRightMouseButton) {
        if (!started && !isRightMouseButton) {
            editor.addPoint(point, magnetismOption.isMagnetism());
            started = true;
            if (editor.isPolygon()) {
                statusDisplay.displayStatus(languageInfo.getText("add-polygon-step-2"));
            } else {
                statusDisplay.displayStatus(languageInfo.getText("add-line-step-2"));
            }
        }
    }

    /**
     * A release with no figure in progress does nothing. Example: left press at (10,10) adds the
     * first point; right release at (50,10) adds a vertex; left release at (50,50) adds the last
     * point and calls createFigure. A plain left click adds the press and release points, both at
     * the click position, and finishes at once. started is reset before the Shift check, so the
     * next left press begins a new figure even if createFigure returned null.
     */
    public void mouseReleased(Point point, boolean isRightMouseButton) {
        if (started) {
            editor.addPoint(point, magnetismOption.isMagnetism());
            if (!isRightMouseButton) {
                LineFigure line = editor.createFigure();
                started = false;
                if (line != null && keyStateManager.isShiftKeyPressed()) {
                    definitionableAdderAndEditor.addFromDefinition(line.getDefinition());
                }
            }
        }
    }

    /**
     * No preview is sent before the first point exists, so moving the pointer on an empty canvas
     * leaves the editor unchanged.
     */
    public void mouseMoved(Point point, boolean isRightMouseButton) {
        if (started) {
            editor.setWayPoint(point, magnetismOption.isMagnetism());
        }
    }

    public void mouseDragged(Point point, boolean isRightMouseButton) {
        if (started) {
            editor.setWayPoint(point, magnetismOption.isMagnetism());
        }
    }

    public void paint(Graphics2D graphics, float scalingFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSet) {
        editor.paint(graphics, scalingFactor, dirtyRegion, valueSet);
    }

    public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock,
                               float scalingFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo,
                               ValueSetIdentifier valueSet) {
        editor.paint(graphics, scalingFactor, dirtyRegion, valueSet);
    }

    /**
     * Resetting started with the cancel stops later releases from adding points to a figure that
     * no longer exists, and the next left press starts fresh.
     */
    @Override
    public void keyPressed(int keyCode, int keyboardModifiers) {
        if (keyCode == KeyEvent.VK_ESCAPE) {
            editor.cancelEditing();
            started = false;
        }
    }
}
