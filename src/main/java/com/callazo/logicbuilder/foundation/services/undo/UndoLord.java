package com.callazo.logicbuilder.foundation.services.undo;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The basic unit editor for an undo stack. This class maintains the 2 stacks necessary for undo and redo operations. This class also provides 2 instances
 * of UndoList for registering with undoable objects that will maintain the correget item onto the correct stack.
 *
 */
public class UndoLord implements UndoList {
    /**
     * The list of undo operations.
     */
    private List<Memento> undoList = new ArrayList<Memento>();

    /**
     * The list of redo operations.
     */
    private List<Memento> redoList = new ArrayList<Memento>();
    /**
     * These two views route inverse mementos: restores run during undo add to the redo stack,
     * restores run during redo add to the undo stack.
     */
    private UndoListForUndo undoListForUndo;
    private UndoListForRedo undoListForRedo;

    public UndoLord() {
        undoListForUndo = new UndoListForUndo();
        undoListForRedo = new UndoListForRedo();
    }

    public boolean hasUndos() {
        return !undoList.isEmpty();
    }

    public boolean hasRedos() {
        return !redoList.isEmpty();
    }

    /**
     * Add a Memento to the undo stack.
     *
     * @param memento memento to add.
     */
    private void addUndo(Memento memento) {
        if (memento != null) {
            addUndoInternal(memento);
            // A new user edit invalidates every pending redo, so the redo stack is cleared;
            // observers are told only when something was actually discarded.
            if (redoList.size() > 0) {
                redoList.clear();
                UndoService.notifyObserversUndoStateChanged(this);
            }
        }
    }

    /**
     * Used directly by redo so that pushing the inverse of a redone step does not clear the rest
     * of the redo stack.
     */
    private void addUndoInternal(Memento memento) {
        if (memento != null) {
            undoList.add(memento);
            // Observers are notified only on the empty to non-empty transition, since that is when
            // hasUndos() changes.
            if (undoList.size() == 1)
                UndoService.notifyObserversUndoStateChanged(this);
        }
    }

    /**
     * The redo entry is wrapped so its description comes from the undo memento that produced it,
     * not from the inverse memento.
     */
    private void addRedo(Memento mementoToRedo, Memento origMemento) {
        if (mementoToRedo != null) {
            redoList.add(new RedoMementoWrapper(mementoToRedo, origMemento));
            // Notifies only when the redo stack goes from empty to one entry, the point where
            // hasRedos() flips.
            if (redoList.size() == 1)
                UndoService.notifyObserversUndoStateChanged(this);
        }
    }

    /**
     * Returns an iterator that iterates over the items in the undo stack starting with the bottom of the stack upward.
     *
     * @return an iterator over the undo stack.
     */
    public Iterator<Memento> undoIterator() {
        return undoList.iterator();
    }

    /**
     * Returns an iterator that iterates over the items in the redo stack starting with the bottom of the stack upward.
     *
     * @return an iterator over the redo stack.
     */
    public Iterator<Memento> redoIterator() {
        return redoList.iterator();
    }

    /**
     * Don't call this unless you're implementing UndoList. You should be using other parts of the UndoService to actually register undo operations.
     *
     * @param m memento to add to the undo stack
     */
    public void add(Memento m) {
        // Null mementos are ignored by addUndo, so callers can pass the result of an operation
        // that produced nothing.
        addUndo(m);
    }

    /**
     * Don't call this unless you're implementing UndoList. See {@link #add(Memento)}.
     *
     * @return
     */
    List<Memento> getRedoList() {
        // Returns the live list, not a copy; UndoService pops entries from it directly.
        return redoList;
    }

    /**
     * Don't call this unless you're implementing UndoList. See {@link #add(Memento)}.
     *
     * @return
     */
    List<Memento> getUndoList() {
        return undoList;
    }

    /**
     * Don't call this unless you're implementing UndoList. See {@link #add(Memento)}.
     *
     * @return
     */
    UndoList getUndoListForRedo() {
        return undoListForRedo;
    }

    /**
     * Don't call this unless you're implementing UndoList. See {@link #add(Memento)}.
     *
     * @return
     */
    UndoListForUndo getUndoListForUndo() {
        return undoListForUndo;
    }

    public int getUndoListSize() {
        return undoList.size();
    }

    public int getRedoListSize() {
        return redoList.size();
    }

    /**
     * Used by uncdo operations to register inverse operations on the redo stack. This also does normal redo operations.
     */
    class UndoListForUndo implements UndoList {
        /**
         * Must be set before each memento is restored so any redo entry added during that restore
         * is labelled with the undone operation.
         */
        private Memento originalMemento;

        public UndoListForUndo() {
        }

        public void setOriginalMemento(Memento originalMemento) {
            this.originalMemento = originalMemento;
        }

        public void add(Memento m) {
            addRedo(m, originalMemento);
        }

        public Iterator<Memento> undoIterator() {
            // This view only receives mementos; iteration is not supported and returns null.
            return null;
        }
    }

    /**
     * Used by redo operations to register inverse operations on the undo stack.
     */
    private class UndoListForRedo implements UndoList {
        public void add(Memento m) {
            addUndoInternal(m);
        }

        public Iterator<Memento> undoIterator() {
            return null;
        }
    }

    /**
     * Wraps a Redo Memento and the associated undo Memento. To a user there appears to be an undo and redo list. Depending to what list we are adding
     * the memento in a redo operation, we wrap the redo memento and the memento on the current undo list. If we are adding to the undo list we simply
     * add the memento directly.
     */
    public class RedoMementoWrapper implements Memento {

        private Memento actualRedoMemento;
        private Memento originalMemento;

        public RedoMementoWrapper(Memento actualMemento, Memento origMemento) {
            this.actualRedoMemento = actualMemento;
            originalMemento = origMemento;
        }

        public String getDescription(LanguageInfo languageInfo) {
            // Shows the undone operation's description so the redo entry reads the same as the
            // undo entry it came from.
            return originalMemento.getDescription(languageInfo);
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            actualRedoMemento.restore(undoList, modifiable);
        }

    }

}
