/*
 * Flips the static hide-all toggle for external names and refreshes the views of the current
 * editor's displayed field editors so the change shows at once. The current editor is tracked
 * through an observer registered in the constructor rather than looked up when the action fires.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.ExternalNameAugmentation;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockDefinitionEditorChangeObserver;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ToggleExternalNameVisibilityAction extends AbstractAction {
    /**
     * Latest editor reported by the observer; it may be null, in which case only the toggle
     * happens.
     */
    private MicroblockDefinitionEditor editor;

    public ToggleExternalNameVisibilityAction(CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable) {
        super("Toggle External Name Visibility");

        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(new MicroblockDefinitionEditorChangeObserver() {
            public void editorChanged(MicroblockDefinitionEditor editor) {
                ToggleExternalNameVisibilityAction.this.editor = editor;
            }
        }, true);
        
    }

    public void actionPerformed(ActionEvent e) {
        ExternalNameAugmentation.toggleHideAllExternalNames();
        if (editor != null) 
            editor.forceDisplayedFieldEditorsToUpdateAllViews();
    }
}
