/*
 * Extends the base undo history with a compound-edit mode and change listeners. Between
 * startCompoundEdit and stopCompoundEdit, every memento passed to add is gathered into one
 * CompoundMemento, which stopCompoundEdit then adds to the history as a single entry. Outside that
 * mode, add puts a memento into the history unless its localized description contains "meta", and
 * it notifies the listeners in both cases. Listeners learn of changes through undoListChanged and
 * can then refresh their own state.
 */
package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;

import java.util.ArrayList;
import java.util.List;

public class PMTUndoLord
        extends UndoLord {

    /**
     * Language used to resolve each memento's description for the "meta" check in add.
     */
    private LanguageInfo languageInfo;
    /**
     * Non-null only while a compound edit is open; it collects the mementos of that edit.
     */
    private CompoundMemento compoundMemento;
    private List<Listener> listeners;

    public interface Listener {
        public void undoListChanged();
    }

    public PMTUndoLord(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        listeners = new ArrayList<Listener>();
    }

    /**
     * @see UndoLord#add(com.callazo.logicbuilder.foundation.services.undo.Memento)
     */
    @Override
    public void add(Memento memento) {
        // While a compound edit is open, each memento joins it and listeners are not notified
        // until the compound edit stops.
        if (compoundMemento != null)
        {   // this undo lord is in compound edit mode ... add to the compound memento
            compoundMemento.add(memento);
            return;
        }
        // The check works on the text resolved for the current language, so a memento is kept out
        // of the history when that text contains the case-sensitive substring "meta".
        String desc=memento.getDescription(languageInfo);
        if(!desc.contains("meta"))
            super.add(memento);
        // Listeners are notified even when the memento was filtered out above.
        notifyListeners();
    }

    public void startCompoundEdit(final String description,
                                  final Object... parameters) {
        startCompoundEdit(description, false, parameters);
    }


    public void startCompoundEdit(final String description,
                                  final Boolean reverseOrder,
                                  final Object... parameters) {
        // Starting while a compound edit is already open replaces the open CompoundMemento, so the
        // mementos gathered so far never reach the history.
        compoundMemento = new CompoundMemento();
        // reverseOrder is a Boolean that is unboxed here, so it must not be null.
        if (reverseOrder)
            compoundMemento.reverseMementos();


        // The description is resolved each time it is asked for, using the LanguageInfo passed in
        // at that moment rather than the one in use when the edit started.
        compoundMemento.setDescription(new CompoundMemento.Description() {
            @Override
            public String getDescription(LanguageInfo languageInfo) {
                // A varargs call with no arguments yields an empty array, not null, so it still
                // takes this branch; null arrives only when a caller passes null explicitly.
                if (parameters != null)
                    return languageInfo.getText(description, parameters);
                else
                    return languageInfo.getText(description);
            }
        });
    }

    public void stopCompoundEdit() {
        // The compound memento is added directly to the base history, so it is not subject to the
        // "meta" filter in add.
        super.add(compoundMemento);
        // Clearing the field ends compound mode, so later add calls go to the history again.
        compoundMemento = null;
        notifyListeners();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (Listener listener : listeners)
            listener.undoListChanged();
    }
}
