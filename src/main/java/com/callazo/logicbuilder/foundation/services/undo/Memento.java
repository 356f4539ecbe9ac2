package com.callazo.logicbuilder.foundation.services.undo;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

/**
 * A Memento is an object that stores enough information for an {@link Modifiable} to be restored. This object can be thought of as a snapshot of the
 * current state of the modifiable that can be restored to re-create that state.  This interface defines the basic memento interface. All implementations
 * must minimally implement these 2 methods.
 *
 */
public interface Memento {
    /**
     * Restores the modifiable to the state stored in the memento.
     *
     * @param undoList the list to which an undo of the restore operation will be added.
     */
    void restore(UndoList undoList, Modifiable modifiable);

    /**
     * Returns a descriptive string describing the operation that would be performed by restore().
     */
    String getDescription(LanguageInfo languageInfo);
}
