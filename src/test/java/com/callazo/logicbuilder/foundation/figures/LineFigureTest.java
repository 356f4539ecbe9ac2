/*
 * Adds a vertex to a three-point horizontal line, restores the memento that the add returned, and
 * checks that the line is back to its original three points. The undo list passed to restore
 * ignores additions and has no iterator, so only the memento's own restore is tested.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Vertices of a line figure added and taken back with undo.
 */
class LineFigureTest
{
    @Test
    void undoOfAnAddedVertexRemovesThatVertex()
    {
        LineFigure line = new LineFigure(null, new ArrayList<>(List.of(new Point(0, 0), new Point(5, 0), new Point(10, 0))));
        CompiledSerializer.DummyModifiable document = new CompiledSerializer.DummyModifiable();
        // (7, 0) goes in at index 2, between (5, 0) and (10, 0), so the line has four points until
        // the restore.
        Memento added = line.addPointAt(new Point(7, 0), 2, document);

        added.restore(new UndoList()
        {
            public void add(Memento m) { }
            public Iterator<Memento> undoIterator() { return null; }
        }, document);

        // the vertex at (5, 0), two away from the added one, stays
        assertEquals(List.of(new Point(0, 0), new Point(5, 0), new Point(10, 0)), line.getCopyOfPoints());
    }
}
