/*
 * Opens a dialog for replacing a path prefix in the definition currently being edited, and does
 * nothing when no editor is current. The dialog is created on first use and reused for every later
 * click. Each time, it is shown for whichever editor is current at that moment.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ReplacePathDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class ReplacePathPrefixAction extends AbstractAction
{
    private JFrame parent;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    /**
     * Null until the first click made while an editor is current. It is kept so the same dialog is
     * reused afterwards.
     */
    private ReplacePathDialog dialog;

    public ReplacePathPrefixAction(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo)
    {
        super("Replace Path Prefix...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
    }


    public void actionPerformed(ActionEvent e)
    {
        MicroblockDefinitionEditor currentMicroblockDefinitionEditor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        // Returning before the dialog is built means a click with no current editor never creates
        // it.
        if (currentMicroblockDefinitionEditor == null)
            return;
        if (dialog == null)
            dialog = new ReplacePathDialog(parent);
        dialog.show(currentMicroblockDefinitionEditor);
    }
}
