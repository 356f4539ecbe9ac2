/*
 * Routes canvas input to an AddEllipseEditor so that an ellipse is drawn with one
 * press-drag-release gesture. setEditor stores the editor and seeds it from the palette. The press
 * anchors the shape, drags update the preview, and the release asks the editor to create the
 * figure. The Control key state is passed to the editor on drag and on release, and the magnetism
 * option on every call. When Shift is held at release and a figure was made, its definition goes
 * to the DefinitionableAdderAndEditor. Escape cancels the shape in progress.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.EllipseFigure;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.services.AddEllipseEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

public class AddEllipseUIEditorInterpreter extends EditorInterpreterAdapter {

    private ControlProgramUI controlProgramUI;
    private AddEllipseEditor editor;
    private KeyStateManager keyStateManager;
    private DefinitionableAdderAndEditor definitionableAdderAndEditor;
    private StatusDisplay statusDisplay;
    private MagnetismOption magnetismOption;
    private PaletteLord paletteLord;

    public AddEllipseUIEditorInterpreter(ControlProgramUI controlProgramUI, KeyStateManager keyStateManager,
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
     * Restores the default cursor and clears the status line once this tool is no longer active.
     */
    public void finished() {
        controlProgramUI.getCanvasComponent().setCursor(Cursor.getDefaultCursor());
        statusDisplay.displayStatus("");
    }

    /**
     * Must come before any mouse, key or paint call, since those all dereference editor. The cast
     * throws if the object is not an AddEllipseEditor.
     */
    public void setEditor(Object editor) {
        controlProgramUI.getCanvasComponent().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        this.editor = (AddEllipseEditor) editor;
        this.editor.intialize(paletteLord.getForegroundColor(), paletteLord.getBackgroundColor(), paletteLord.getLinePattern(),
                paletteLord.getFillPattern(), paletteLord.isFilled());
        statusDisplay.displayStatus(languageInfo.getText("add-ellipse-step-1"));
    }

    /**
     * Either mouse button starts the shape: the press point becomes the editor's location, snapped
     * when magnetism is on, and the prompt moves to step 2.
     */
    public void mousePressed(Point point, boolean isRightMouseButton) {
        editor.setLocation(point, magnetismOption.isMagnetism());
        statusDisplay.displayStatus(languageInfo.getText("add-ellipse-step-2"));
    }

    /**
     * The Control flag is read anew on every drag, so pressing or releasing Control mid-drag
     * changes the preview straight away.
     */
    public void mouseDragged(Point point, boolean isRightMouseButton) {
        editor.setWayPoint(point, keyStateManager.isControlKeyPressed(), magnetismOption.isMagnetism());
    }

    /**
     * createEllipse may return null, and then nothing else happens. The Shift check runs only
     * after a figure exists, so holding Shift alone adds nothing.
     */
    public void mouseReleased(Point point, boolean isRightMouseButton) {
        EllipseFigure newFigure = editor.createEllipse(point, keyStateManager.isControlKeyPressed(), magnetismOption.isMagnetism());
        if (newFigure != null && keyStateManager.isShiftKeyPressed()) {
            definitionableAdderAndEditor.addFromDefinition(newFigure.getDefinition());
        }
    }

    /**
     * Draws the same preview as paint; the block and language arguments are not used.
     */
    public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock,
                               float scalingFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo,
                               ValueSetIdentifier valueSet) {
        editor.paint(graphics, scalingFactor, dirtyRegion, valueSet);
    }


    public void paint(Graphics2D graphics, float scalingFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSet) {
        editor.paint(graphics, scalingFactor, dirtyRegion, valueSet);
    }

    /**
     * Escape is the only key handled here.
     */
    @Override
    public void keyPressed(int keyCode, int keyboardModifiers) {
        if (keyCode == KeyEvent.VK_ESCAPE) {
            editor.cancelEditing();
        }
    }
}
