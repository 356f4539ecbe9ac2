package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.figures.EllipseFigure;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.awt.Rectangle;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Resizing an ellipse by its corners as the edit-ellipse interpreter drives the editor: a press away
 * from every corner followed by the release, and Escape in the middle of a drag.
 */
class EllipseEditorTest
{
    private final UndoLord undo = new UndoLord();
    private final EllipseFigure ellipse = new EllipseFigure(null);
    private EllipseEditor editor;

    @BeforeEach
    void start()
    {
        // Bounds 10,10 to 50,30 put the bottom-right corner at (50,30), the point the Escape test
        // presses on.
        ellipse.setBounds(new Rectangle(10, 10, 40, 20));
        editor = new EllipseEditor(new EditorInteractionAdapter(), undo, new LogicListInstance(), ellipse, RectangleEditorTest.PROGRAM);
    }

    @Test
    void releaseAfterAPressAwayFromTheCorners()
    {
        // (30,20) is the centre of the bounds, away from every corner, so no drag starts and the
        // release must neither move the ellipse nor record an undo.
        assertFalse(editor.setCornerToDrag(new Point(30, 20)));
        editor.setFinalLocation(new Point(40, 30), false, false);
        assertFalse(undo.hasUndos());
        assertEquals(new Rectangle(10, 10, 40, 20), ellipse.getBounds());
    }

    @Test
    void escapeInTheMiddleOfADrag()
    {
        editor.setCornerToDrag(new Point(50, 30));
        editor.setWayPoint(new Point(80, 60), false, false);
        // Escape after a way point must return the bounds from before the press.
        editor.cancelEditing();
        assertEquals(new Rectangle(10, 10, 40, 20), ellipse.getBounds());
    }
}
