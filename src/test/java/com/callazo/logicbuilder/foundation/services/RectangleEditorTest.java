/*
 * Drives a RectangleEditor the way the edit-rectangle interpreter does, on a rectangle at 10,10
 * that is 40 by 20. Each test gets a fresh figure, undo lord and editor from start. The tests
 * check that a press off the corners still leaves a paintable editor, that undo entries let the
 * second of two drags be undone alone, and that cancelling mid-drag restores the original bounds.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.figures.RectangleFigure;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Resizing a rectangle by its corners as the edit-rectangle interpreter drives the editor: a press
 * away from every corner and the repaint after it, two drags in one session undone one at a time,
 * and Escape in the middle of a drag.
 */
class RectangleEditorTest
{
    /**
     * This Modifiable always reports itself modified and ignores setModified. It is shared with
     * EllipseEditorTest and is also handed to restore.
     */
    static final Modifiable PROGRAM = new Modifiable()
    {
        public boolean isModified() { return true; }
        public void setModified(boolean requiresValidation, int type) { }
        public int getModifiedType() { return 0; }
    };

    private final UndoLord undo = new UndoLord();
    private final RectangleFigure rectangle = new RectangleFigure(null);
    private RectangleEditor editor;

    @BeforeEach
    void start()
    {
        rectangle.setBounds(new Rectangle(10, 10, 40, 20));
        editor = new RectangleEditor(new EditorInteractionAdapter(), undo, new LogicListInstance(), rectangle, PROGRAM);
    }

    @Test
    void repaintAfterAPressAwayFromTheCorners()
    {
        // The point 30,20 is inside the rectangle but on none of its corners, so setCornerToDrag
        // returns false, and painting afterwards must still complete.
        assertFalse(editor.setCornerToDrag(new Point(30, 20)));
        editor.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).createGraphics(), 1, null, null);
    }

    @Test
    void secondDragUndoneAlone()
    {
        // The point 50,30 is the bottom-right corner of 10,10,40,20, so releasing at 60,40 gives
        // 50 by 30. The second drag starts from that new corner and ends at 70,50, giving 60 by
        // 40.
        editor.setCornerToDrag(new Point(50, 30));
        editor.setFinalLocation(new Point(60, 40), false, false);
        editor.setCornerToDrag(new Point(60, 40));
        editor.setFinalLocation(new Point(70, 50), false, false);
        List<Memento> drags = new ArrayList<>();
        // The mementos are collected so one can be picked out. Restoring index 1 into a throwaway
        // UndoLord yields 10,10,50,30, which is the state between the two drags.
        undo.undoIterator().forEachRemaining(drags::add);
        drags.get(1).restore(new UndoLord(), PROGRAM);
        assertEquals(new Rectangle(10, 10, 50, 30), rectangle.getBounds());
    }

    @Test
    void escapeInTheMiddleOfADrag()
    {
        // The drag reaches 80,60 only through a way point and never gets a final location, so
        // cancelEditing must bring back the original 40 by 20 bounds.
        editor.setCornerToDrag(new Point(50, 30));
        editor.setWayPoint(new Point(80, 60), false, false);
        editor.cancelEditing();
        assertEquals(new Rectangle(10, 10, 40, 20), rectangle.getBounds());
    }
}
