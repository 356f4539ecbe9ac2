package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.services.LineEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

/**
 * The EditLineUIEditorInterpreter generates and interprets {@code LineEditor} objects to
 * edit Logic Builder functions and edges (wire or lines drawn).
 */
public class EditLineUIEditorInterpreter extends EditorInterpreterAdapter
{
    /**
     * Every handler dereferences this without a check, so setEditor must be called before any
     * event reaches this interpreter.
     */
    private LineEditor editor;
    private MagnetismOption magnetismOption;
    /**
     * Movement in control program coordinates of 3.0 or less from the press point is treated as a
     * click, not a drag; for example a release 2 points right and 2 down (distance about 2.83)
     * moves nothing.
     */
    private static final double DRAG_BIAS = 3.0;
    private Point mousePressedPoint;
    private Point mouseDraggedPoint;

    /**
     * Create the line UI Editor interpreter with the given language and magnetism options.
     * @param languageInfo resource bundle
     * @param magnetismOption used to snap-to-grid (for example)
     */
    public EditLineUIEditorInterpreter(LanguageInfo languageInfo, MagnetismOption magnetismOption)
    {
        super(languageInfo);
        this.magnetismOption = magnetismOption;
    }

    /**
     * Set only by a left press and cleared by a left click or any release, so right button drags
     * and releases never move the line.
     */
    private boolean leftPressed = false;

    /**
     * Associate the edit shape
     * @param editor pass in a line editor
     */
    @Override
    public void setEditor(Object editor)
    {
        this.editor = (LineEditor) editor;
    }

    /**
     * Set the current point to draw an edge between.
     * @param mousePoint in control program coordinates the user clicked down at
     * @param magnetismDisabled true for the right mouse button
     */
    @Override
    public void mousePressed(Point mousePoint, boolean magnetismDisabled)
    {
        // The press point is stored for either button because the drag and release distance checks
        // measure from it; a drag or release before any press would measure against a null point.
        mousePressedPoint = mousePoint;
        if (!magnetismDisabled)
        {
            editor.setCurrentPoint(mousePoint);
            leftPressed = true;
        }
    }

    /**
     * Move the end point of the line.
     * @param mousePoint in control program coordinates the user dragged to
     * @param magnetismDisabled true for the right mouse button
     */
    @Override
    public void mouseDragged(Point mousePoint, boolean magnetismDisabled)
    {
        mouseDraggedPoint = mousePoint;
        // Both conditions are needed: the small-motion guard stops jitter during a click from
        // moving the point, and leftPressed restricts moving to the left button.
        if (mouseDraggedPoint.distance(mousePressedPoint) > DRAG_BIAS && leftPressed)
        {
            editor.setWayPoint(mousePoint, magnetismOption.isMagnetism());
        }
    }

    /**
     * A left click sets the current point. A right click adds a vertex, or removes
     * the vertex if the click is on an existing one.
     * @param mousePoint in control program coordinates the user clicked at
     * @param magnetismDisabled true for the right mouse button
     * @param modifiers the modifiers down
     * @param clickCount passed by the mouse.
     */
    @Override
    public void mouseClicked(Point mousePoint, boolean magnetismDisabled, int modifiers, int clickCount)
    {
        if (!magnetismDisabled)
        {
            // Clearing leftPressed here stops a release arriving after the click from also moving
            // the point.
            editor.setCurrentPoint(mousePoint);
            leftPressed = false;
        }

        if (magnetismDisabled)
        {
            // 4.0 is the tolerance for hitting a vertex
            if (!editor.isVertex(mousePoint, 4.0)) {
                editor.addVertex(mousePoint, magnetismOption.isMagnetism());
            }
            else
            {
                editor.removeVertex(mousePoint, 4.0);
            }
        }
        else {
            editor.setCurrentPoint(mousePoint);
        }
    }

    /**
     * Set the end point and perform editor.movePoint (endPoint) if a drag occurred.
     * @param mousePoint in control program coordinates the user released at
     * @param magnetism true for the right mouse button
     */
    @Override
    public void mouseReleased(Point mousePoint, boolean magnetism)
    {
        // The same 3.0 threshold and left-button rule as the drag apply, so the final move happens
        // only when the drag preview also moved.
        mouseDraggedPoint = mousePoint;
        if (mouseDraggedPoint.distance(mousePressedPoint) > DRAG_BIAS && leftPressed)
        {
            editor.movePoint(mousePoint, magnetismOption.isMagnetism());
        }
        leftPressed = false;
    }

    /**
     * The user wants to cancel the logic flow.
     * @param keyCode the key pressed
     * @param modifiers check the modifiers down
     */
    @Override
    public void keyPressed(int keyCode, int modifiers)
    {
        if ( keyCode == KeyEvent.VK_ESCAPE )
        {
            editor.cancelEditing();
        }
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
                               LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier )
    {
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
}
