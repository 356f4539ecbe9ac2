package com.callazo.logicbuilder.foundation.services.undo;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;

import java.util.List;

public class UndoService {
    /**
     * Static, so every UndoLord shares one set of observers; observers receive the lord that
     * changed as an argument.
     */
    private static ObservableOverlord undoRedoObservers = new ObservableOverlord();

    /**
     * Undoes the last operation and discards the redo entry it produced, so the undone operation can't be redone.
     *
     * @param undoLord
     * @param modifiable
     * @param editorInteraction
     */
    public void undoPermanently(UndoLord undoLord, Modifiable modifiable, EditorInteraction editorInteraction) {
        undo(undoLord, modifiable, editorInteraction, true);
    }

    /**
     * Pops the top item on the undoList and asks it to undo it self.
     *
     */
    public void undo(UndoLord undoLord, Modifiable modifiable, EditorInteraction editorInteraction) {
        undo(undoLord, modifiable, editorInteraction, false);
    }

    private void undo(UndoLord undoLord, Modifiable modifiable, EditorInteraction editorInteraction, boolean thePermanentUndo) {
        List<Memento> undoList = undoLord.getUndoList();
        if (undoList.size() > 0) {
            // The last element is the top of the stack; it is removed before restore so that a
            // restore adding to lists does not see itself.
            Memento memento = undoList.remove(undoList.size() - 1);
            // Set before restore so the redo entry created during the restore wraps this memento
            // for its description.
            undoLord.getUndoListForUndo().setOriginalMemento(memento);
            memento.restore(undoLord.getUndoListForUndo(), modifiable);
            // Assumes the restore added exactly one redo entry; it is the last one and is dropped
            // so the step cannot be redone.
            if (thePermanentUndo)
                undoLord.getRedoList().remove(undoLord.getRedoListSize() - 1);
            editorInteraction.needsRepainting(null);
            notifyObserversUndoStateChanged(undoLord);
        }
    }

    /**
     * Undoes operations until the given memento has been undone. The memento must be on the undo list. If the memento is not on the undo list this
     * method will have no effect.
     */
    public void undoTo(UndoLord undoLord, Memento memento, Modifiable modifiable, EditorInteraction interation) {
        List<Memento> undoList = undoLord.getUndoList();
        int size = undoList.size();

        // Checked first so the loop below, which pops until it meets the memento, always
        // terminates instead of emptying the list.
        if (undoList.contains(memento)) {
            Memento undoMemento;
            do {
                size--;
                // Pops from the top each pass; for a stack of 5 with the target at index 2,
                // entries 4, 3 and 2 are undone in that order.
                undoMemento = undoList.remove(size);
                undoLord.getUndoListForUndo().setOriginalMemento(undoMemento);
                undoMemento.restore(undoLord.getUndoListForUndo(), modifiable);
            } while (!memento.equals(undoMemento));

            interation.needsRepainting(null);
            notifyObserversUndoStateChanged(undoLord);
        }
    }

    public void redo(UndoLord undoLord, Modifiable modifiable, EditorInteraction interation) {
        List<Memento> redoList = undoLord.getRedoList();
        if (redoList.size() > 0) {
            Memento memento = redoList.remove(redoList.size() - 1);
            // The inverse goes through getUndoListForRedo so it lands on the undo stack without
            // clearing the remaining redos.
            memento.restore(undoLord.getUndoListForRedo(), modifiable);
            interation.needsRepainting(null);
            notifyObserversUndoStateChanged(undoLord);
        }
    }

    /**
     * Redoes operations until the given memento has been redone. The memento must be on the redo list. If the memento is not on the redo list this
     * method will have no effect.
     *
     * @param undoLord
     * @param memento
     * @param modifiable
     * @param interation
     */
    public void redoTo(UndoLord undoLord, Memento memento, Modifiable modifiable, EditorInteraction interation) {
        List<Memento> redoList = undoLord.getRedoList();
        int size = redoList.size();
        // Same guard as undoTo: without it the loop would run past an absent memento and fail on
        // an empty list.
        if (redoList.contains(memento)) {
            Memento redoMemento;
            do {
                size--;
                redoMemento = redoList.remove(size);
                redoMemento.restore(undoLord.getUndoListForRedo(), modifiable);
            } while (!memento.equals(redoMemento));
            interation.needsRepainting(null);
            notifyObserversUndoStateChanged(undoLord);
        }
    }

    public static void addUndoRedoObserver(UndoRedoObserver toAdd, boolean immediate) {
        undoRedoObservers.addObserver(toAdd, immediate);
    }

    public static void removeUndoRedoObserver(UndoRedoObserver toRemove) {
        undoRedoObservers.removeObserver(toRemove);
    }

    /**
     * Notifies appropriate observers that the edits on the given UndoLord have changed.
     *
     * @param undoLord
     */
    public static void notifyObserversUndoStateChanged(final UndoLord undoLord) {
        undoRedoObservers.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((UndoRedoObserver) observer).undoOrRedoStateChanged(undoLord);
            }
        });
    }

    public static interface UndoRedoObserver {
        void undoOrRedoStateChanged(UndoLord lord);


    }
}
