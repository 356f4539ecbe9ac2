/*
 * Implements the hint interaction of MicroblockDefinitionDisplayedFieldEditor with JOptionPane
 * dialogs placed relative to the given parent. Three report methods show fixed messages at
 * warning, error and information level. promptForNewHint asks for free text and returns it.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;

import java.awt.Component;
import javax.swing.JOptionPane;

/**
 * Asks the user for the editor hint of the selected displayed fields and reports why a hint
 * cannot be set.
 */
public class EditHintInteractionUI implements MicroblockDefinitionDisplayedFieldEditor.EditHintInteraction
{
    private Component parent;

    public EditHintInteractionUI(Component parent)
    {
        this.parent = parent;
    }

    public void reportNotAllPiecesHaveTheSameEditorType()
    {
        JOptionPane.showMessageDialog(parent, "All selected fields must have the same editor type.", "Edit Hint", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * @return the new hint, or null when the user cancels
     */
    public String promptForNewHint(EditorType editorType, String hint)
    {
        // With null selection values showInputDialog shows a text field, and Cancel returns null.
        // A null current hint is shown as an empty field: for example, hint null shows "", and
        // typing 5 returns "5".
        return (String) JOptionPane.showInputDialog(parent, "Hint for editor type " + editorType + ":", "Edit Hint",
                                                    JOptionPane.QUESTION_MESSAGE, null, null, hint == null ? "" : hint);
    }

    public void reportNotAValidEditorHint(String editorHint)
    {
        JOptionPane.showMessageDialog(parent, "'" + editorHint + "' is not a valid hint for this editor type.", "Edit Hint", JOptionPane.ERROR_MESSAGE);
    }

    public void reportNoPiecesSelectedThatSupportHints()
    {
        JOptionPane.showMessageDialog(parent, "None of the selected fields supports a hint.", "Edit Hint", JOptionPane.INFORMATION_MESSAGE);
    }
}
