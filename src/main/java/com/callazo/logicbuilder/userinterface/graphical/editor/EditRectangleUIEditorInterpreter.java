package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.ResizeEdge;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.services.RectangleEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

/**
 * The EditRectangleUIEditorInterpreter generates and interprets {@code RectangleEditor} objects
 * to edit Logic Builder functions.
 */
public class EditRectangleUIEditorInterpreter extends EditorInterpreterAdapter
{
    /**
     * Every handler dereferences this without a check, so setEditor must be called before any
     * mouse, key or paint event reaches this interpreter.
     */
    private RectangleEditor editor;
    private ControlProgramUI controlProgramUI;
    private KeyStateManager keyStateManager;
    private MagnetismOption magnetismOption;

    /**
     * Create code to edit RectangleEditor logic.
     * @param controlProgramUI owning panel
     * @param keyStateManager send Mac/Windows control and shift key status.
     * @param languageInfo resource bundle
     * @param magnetismOption used for settings such as snap-to-grid
     */
    public EditRectangleUIEditorInterpreter(ControlProgramUI controlProgramUI, KeyStateManager keyStateManager, LanguageInfo languageInfo,
                                            MagnetismOption magnetismOption)
    {
        super(languageInfo);
        this.controlProgramUI = controlProgramUI;
        this.keyStateManager = keyStateManager;
        this.magnetismOption = magnetismOption;
    }

    /**
     * Associated the edit shape passed.
     * @param editor the edit shape
     */
    @Override
    public void setEditor(Object editor)
    {
        // The cast throws ClassCastException if anything other than a RectangleEditor is passed,
        // so the caller must pair this interpreter only with rectangle editors.
        this.editor = (RectangleEditor)editor;
    }

    /**
     * Tell the edit shape editor where the pivot point is.
     * @param mousePoint in control program coordinates
     * @param controlDown true for the right mouse button
     */
    @Override
    public void mousePressed(Point mousePoint, boolean controlDown)
    {
        //
        // set up corner in which to drag.
        //
        if ( editor.setCornerToDrag(mousePoint) == false )
        {
           // if not on the corner, then end editing
            editor.endEdit();
        }
    }

    /**
     * Adjust the cursor icon.
     * @param mousePoint in control program coordinates
     * @param shiftDown true for the right mouse button
     */
    @Override
    public void mouseMoved(Point mousePoint, boolean shiftDown)
    {
        // The cursor is recomputed on every move so it tracks whether the pointer is over a resize
        // corner, and resets to the default once it leaves.
        setCursorAppropriately(mousePoint);
    }

    /**
     * Set the cursor appropriate to the corner of the edit shape the mouse is over.
     * Used when resizing.
     * @param mousePoint in control program coordinates
     */
    private void setCursorAppropriately(Point mousePoint)
    {
        // A null result means the pointer is over no corner; it gets the same default cursor as
        // any edge other than the four corners.
        ResizeEdge resizeEdge = editor.isOverCorner(mousePoint);

        if ( resizeEdge == null ){
            controlProgramUI.getCanvasComponent().setCursor(Cursor.getDefaultCursor());
        } else if ( resizeEdge == ResizeEdge.NORTH_EAST ){
            controlProgramUI.getCanvasComponent().setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
        } else if ( resizeEdge == ResizeEdge.NORTH_WEST ){
            controlProgramUI.getCanvasComponent().setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
        } else if ( resizeEdge == ResizeEdge.SOUTH_EAST ){
            controlProgramUI.getCanvasComponent().setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        } else if ( resizeEdge == ResizeEdge.SOUTH_WEST ){
            controlProgramUI.getCanvasComponent().setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
        } else {
            controlProgramUI.getCanvasComponent().setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Tell the edit shape editor to redraw the cursor point.
     * @param mousePoint in control program coordinates
     * @param modalModifiedInput not used
     */
    @Override
    public void mouseDragged(Point mousePoint, boolean modalModifiedInput)
    {
        // The control key state is read from the key state manager at the moment of the drag
        // rather than from the event flag, which this method ignores.
        editor.setWayPoint(mousePoint, keyStateManager.isControlKeyPressed(), magnetismOption.isMagnetism());
    }

    /**
     * TEll the edit shape editor to set the final size of the shape.
     * @param mousePoint in control program coordinates
     * @param modalModifiedInput not used
     */
    @Override
    public void mouseReleased(Point mousePoint, boolean modalModifiedInput)
    {
        // The final size uses the same control key and magnetism inputs as the drag, so the shape
        // settles where the last drag preview showed it.
        editor.setFinalLocation(mousePoint, keyStateManager.isControlKeyPressed(), magnetismOption.isMagnetism());
    }

    /**
     * Ask the edit shape editor to paint itself.
     * @param graphics2D the graphics instance to draw with
     * @param logicBlock the block being painted
     * @param zoomFactor zoomFactor, as percent
     * @param dirtyRegion the region marked "dirty"
     * @param languageInfo to get language specific strings.
     * @param valueSetIdentifier used to get dynamic value state values.
     */
    @Override
    public void paintDecorator(Graphics2D graphics2D, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion,
                               LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier)
    {
        // The decorator pass draws exactly what paint draws; the logic block and language
        // arguments are not used.
        editor.paint(graphics2D, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    /**
     * Ask the edit shape editor to paint itself.
     * @param graphics2D the graphics instance to draw with
     * @param zoomFactor zoomFactor, as percent
     * @param dirtyRegion the region marked "dirty"
     * @param valueSetIdentifier used to get dynamic value state values.
     */
    @Override
    public void paint(Graphics2D graphics2D, float zoomFactor, DirtyRegion dirtyRegion,
                      ValueSetIdentifier valueSetIdentifier)
    {
        editor.paint(graphics2D, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    /**
     * If the escape key is pressed, then cancel editing.
     * @param keyCode the key pressed
     * @param modifiers the modifiers down
     */
    @Override
    public void keyPressed(int keyCode, int modifiers)
    {
        if ( keyCode == KeyEvent.VK_ESCAPE )
        {
            // Escape cancels the edit; every other key is ignored.
            editor.cancelEditing();
        }
    }
}
