/*
 * Receives mementos for inverse operations and iterates over the recorded undo entries.
 */
package com.callazo.logicbuilder.foundation.services.undo;

import java.util.Iterator;

public interface UndoList {
    void add(Memento m);
    public Iterator<Memento>undoIterator();
}
