/*
 * Opens the path-validation dialog for whichever microblock definition editor is current when the
 * action fires, and does nothing if none is open. The dialog is created on first use with the
 * stored frame as parent, and the same instance is reused on later calls.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ValidatePathDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class TestPathAction extends AbstractAction {
    private JFrame parent;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    /**
     * Null until the first time the action runs with an open editor.
     */
    private ValidatePathDialog dialog;

    public TestPathAction(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo) {
        // The LanguageInfo is only used here to load the icon and is not stored.
        super("Validate Path...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
    }

    public void actionPerformed(ActionEvent e) {
        MicroblockDefinitionEditor currentMicroblockDefinitionEditor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        if (currentMicroblockDefinitionEditor == null) {
            return;
        }
        if (dialog == null) {
            dialog = new ValidatePathDialog(parent);
        }
        dialog.show(currentMicroblockDefinitionEditor);
    }
}
