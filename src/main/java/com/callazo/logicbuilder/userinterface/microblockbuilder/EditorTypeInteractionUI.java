package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;

import java.util.List;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Lets the user choose the editor type of the selected displayed fields from the types their
 * property allows.
 */
public class EditorTypeInteractionUI implements MicroblockDefinitionDisplayedFieldEditor.EditorTypeInteraction
{
    private JFrame parent;
    private LanguageInfo languageInfo;

    public EditorTypeInteractionUI(JFrame parent, LanguageInfo languageInfo)
    {
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    /**
     * @return the chosen type, or null when the user cancels or there is nothing to choose
     */
    public EditorType getEditorType(EditorType currentEditorType, List<EditorType> editorTypes)
    {
        // Returns null without showing a dialog, the same result as a cancel, so callers cannot
        // tell the two apart.
        if (editorTypes == null || editorTypes.isEmpty())
            return null;
        // Preselects the current type when it is offered, otherwise the first entry, so the
        // initial choice is always in the list.
        Object initial = editorTypes.contains(currentEditorType) ? currentEditorType : editorTypes.get(0);
        // The dialog returns one of the given entries or null, so the cast holds.
        return (EditorType) JOptionPane.showInputDialog(parent, "Editor type:", "Change Editor Type", JOptionPane.QUESTION_MESSAGE,
                                                        null, editorTypes.toArray(), initial);
    }
}
