package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

/**
 * Holds the MicroblockDefinitionEditor currently being worked on and tells the registered
 * MicroblockDefinitionEditorChangeObservers when it changes. Before another editor becomes
 * current, the old one is saved through the default SaveInteraction, which decides whether its
 * pending changes are written.
 */
public class CurrentMicroblockDefinitionEditorObserverable
{
    private ObservableOverlord editorChangeObservableOverlord = new ObservableOverlord();
    private MicroblockDefinitionEditor.SaveInteraction defaultSaveInteraction;
    private MicroblockDefinitionEditor currentMicroblockDefinitionEditor;

    public CurrentMicroblockDefinitionEditorObserverable(MicroblockDefinitionEditor.SaveInteraction defaultSaveInteraction)
    {
        this.defaultSaveInteraction = defaultSaveInteraction;
    }

    public void addMicroblockDefinitionEditorChangeObserver(MicroblockDefinitionEditorChangeObserver observer, boolean inEventQueue)
    {
        editorChangeObservableOverlord.addObserver(observer, inEventQueue);
    }

    public void removeMicroblockDefinitionEditorChangeObserver(MicroblockDefinitionEditorChangeObserver observer)
    {
        editorChangeObservableOverlord.removeObserver(observer);
    }

    public MicroblockDefinitionEditor getCurrentMicroblockDefinitionEditor()
    {
        return currentMicroblockDefinitionEditor;
    }

    /**
     * Saves the editor being left (if it is modified and the default interaction agrees), makes
     * the given editor current (null for none) and notifies the observers.
     */
    public void setCurrentMicroblockDefinitionEditor(MicroblockDefinitionEditor microblockDefinitionEditor)
    {
        // The save must come before the swap so it acts on the editor being left. It is skipped
        // when the same editor is set again, when that editor is unmodified, or when there is no
        // default interaction. In the last case leaving an editor never saves it.
        if (currentMicroblockDefinitionEditor != null && currentMicroblockDefinitionEditor != microblockDefinitionEditor
            && currentMicroblockDefinitionEditor.isModified() && defaultSaveInteraction != null)
            currentMicroblockDefinitionEditor.save(defaultSaveInteraction);

        currentMicroblockDefinitionEditor = microblockDefinitionEditor;
        // This final copy lets each notification carry the editor of this call, even if the field
        // is set again before an observer runs.
        final MicroblockDefinitionEditor newEditor = microblockDefinitionEditor;
        // Observers are notified on every call, including when the same editor is set again or it
        // is set to null.
        editorChangeObservableOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
                ((MicroblockDefinitionEditorChangeObserver) observer).editorChanged(newEditor);
            }
        });
    }

    /**
     * Saves the current editor, if any, through the given interaction.
     */
    public void save(MicroblockDefinitionEditor.SaveInteraction saveInteraction)
    {
        // Does nothing when no editor is current.
        if (currentMicroblockDefinitionEditor != null)
            currentMicroblockDefinitionEditor.save(saveInteraction);
    }
}
