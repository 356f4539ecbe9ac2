/*
 * Opens the expression-evaluation editor dialog for the microblock definition editor that is
 * currently active. The dialog is built on the first use that finds a current editor, then kept
 * and shown again on every later use.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ExpressionEvaluatorEditorDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class EditExpressionEvaluationAction extends AbstractAction {

    private JFrame parent;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    /**
     * Null until the first successful open; once built it is reused and never cleared.
     */
    private ExpressionEvaluatorEditorDialog dialog;


    public EditExpressionEvaluationAction(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo) {

        super("Expression Evaluation...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));

        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
    }


    public void actionPerformed(ActionEvent e) {
        // The current-editor check below only guards the first build, so later calls show the
        // cached dialog even when no editor is current.
        if (dialog == null) {

            MicroblockDefinitionEditor currentMicroblockDefinitionEditor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();

            // With nothing being edited there is no dialog to build, so the action does nothing
            // and the next use tries again.
            if (currentMicroblockDefinitionEditor == null) {
                return;
            }

            // Receives the observable itself rather than the editor just fetched.
            dialog = new ExpressionEvaluatorEditorDialog(parent, currentMicroblockDefinitionEditorObserverable);
        }

        dialog.show();
    }

}
