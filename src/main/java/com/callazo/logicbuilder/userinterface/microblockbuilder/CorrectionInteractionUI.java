/*
 * Handles a correction request for a field whose property is unknown. It hands the field, with a
 * new fix-path dialog, to the displayed-field editor of the definition editor that is current at
 * the time of the call. The editor is looked up on each call rather than stored, so corrections
 * always go to the editor open at that moment.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.UnknownPropertyDisplayedField;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.UnknownPropertyDisplayedFieldUIComponent;

import javax.swing.JFrame;

/**
 * Lets the user repair a displayed field whose property path no longer exists in the definition
 * being edited, through the fix-path dialog.
 */
public class CorrectionInteractionUI implements UnknownPropertyDisplayedFieldUIComponent.CorrectionInteraction
{
    private JFrame parent;
    private LanguageInfo languageInfo;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;

    public CorrectionInteractionUI(JFrame parent, LanguageInfo languageInfo, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable)
    {
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
    }

    public void correct(UnknownPropertyDisplayedField displayedField)
    {
        MicroblockDefinitionEditor editor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        // With no current definition editor the request is dropped without any message.
        if (editor == null)
            return;
        // A new dialog parented on the frame is built for each correction, so no dialog state
        // carries over from one correction to the next.
        editor.getMicroblockDefinitionDisplayedFieldEditor().correctPath(displayedField, new FixPathDialog(parent, languageInfo));
    }
}
