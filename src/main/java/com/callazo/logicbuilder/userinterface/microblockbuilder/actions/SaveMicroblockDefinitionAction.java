/*
 * Save command whose enabled state follows the current editor. It starts disabled and registers
 * with the observable for editor changes and with the service for modified-flag changes. Both
 * callbacks re-check whether the current editor allows saving. Clicking saves through the
 * observable and turns any exception into a "Save Failed." message.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockDefinitionEditorChangeObserver;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class SaveMicroblockDefinitionAction extends AbstractAction implements MicroblockDefinitionEditorChangeObserver, MicroblockDefinitionEditorService.ModifiedFlagChangedObserver
{
    private JFrame parent;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    /**
     * The editor last reported by editorChanged. It may be null, which keeps the action disabled.
     */
    private MicroblockDefinitionEditor editor;

    public SaveMicroblockDefinitionAction(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo)
    {
        super("Save", languageInfo.getImageIcon("resources/toolbar/save.gif"));

        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        setEnabled(false);
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addModifiedFlagChangedObserver(this, true);
    }

    public void actionPerformed(ActionEvent e)
    {
        save();
    }

    public void save()
    {
        try
        {
            currentMicroblockDefinitionEditorObserverable.save(new MicroblockDefinitionEditor.SaveInteraction()
            {
                public boolean saveDefinition(MicroblockDefinition definition)
                {
                    // Returning true for every definition means this interaction never vetoes
                    // saving one.
                    return true;
                }
            });
        }
        catch (Exception e)
        {
            // The stack trace goes to standard error, and the user sees only the short message.
            JOptionPane.showMessageDialog(parent, "Save Failed.");
            e.printStackTrace();
        }
    }

    public void editorChanged(MicroblockDefinitionEditor editor)
    {
        this.editor = editor;
        enableAppropriately();
    }

    public void modifiedFlagChanged(MicroblockDefinitionEditor editor)
    {
        // The editor passed in is ignored, and enablement is re-checked against the stored current
        // editor. A flag change on some other editor therefore just re-evaluates the current one.
        enableAppropriately();
    }

    private void enableAppropriately()
    {
        // The action is enabled only when an editor is current and that editor reports that saving
        // is allowed.
        if (editor == null)
        {
            setEnabled(false);
        }
        else
        {
            setEnabled(editor.isSaveEnabled());
        }
    }
}
