/*
 * Lets the user pick a microblock definition in a selection dialog and opens it as the current
 * editor. actionPerformed lazily builds one reusable dialog, shows it preset to the current
 * editor's definition, and passes the choice to selectDefinition. selectDefinition asks the
 * service to edit that definition. Through the callback, it makes the resulting editor current on
 * the observable. The stored librarian, mode, viewer, help IDs and default value-set identifier
 * are forwarded to that service call.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockDefinitionSelectionDialog;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class SelectMicroblockDefinitionAction extends AbstractAction
{
    private JFrame parent;
    private Librarian librarian;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private LanguageInfo languageInfo;
    private boolean isAdvancedMode;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    private List<String> allHelpIDs;
    private ValueSetIdentifier defaultValueSetIdentifier;
    /**
     * Built on the first click with the constructor's settings and reused for every later click.
     */
    private MicroblockDefinitionSelectionDialog microblockDefinitionSelectionDialog;

    public SelectMicroblockDefinitionAction(JFrame parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo, boolean isAdvancedMode, FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier)
    {
        super("Select Definition...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.librarian = librarian;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.isAdvancedMode = isAdvancedMode;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.allHelpIDs = allHelpIDs;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (microblockDefinitionSelectionDialog == null)
        {
            microblockDefinitionSelectionDialog = new MicroblockDefinitionSelectionDialog(parent, librarian, languageInfo, isAdvancedMode);
        }
        // show returns the chosen definition or null. getCurrentDefinition gives null when no
        // editor is current, so the dialog then opens with nothing preset.
        MicroblockDefinition microblockDefinition = microblockDefinitionSelectionDialog.show(getCurrentDefinition());
        selectDefinition(microblockDefinition);
    }

    /**
     * Public, so a definition can also be opened without the dialog. A null definition, such as a
     * dialog that returned nothing, is ignored.
     */
    public void selectDefinition(MicroblockDefinition microblockDefinition)
    {
        if (microblockDefinition == null)
            return;

        MicroblockDefinitionEditorService.editDefinition(new MicroblockDefinitionEditorService.EditDefinitionInteraction()
        {
            public void makeEditorCurrent(MicroblockDefinitionEditor editor)
            {
                // The editor becomes current only if the service calls back here.
                currentMicroblockDefinitionEditorObserverable.setCurrentMicroblockDefinitionEditor(editor);
            }
        }, microblockDefinition, librarian, isAdvancedMode, null, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier);
    }

    /**
     * Looks the definition up in the librarian by the current editor's name rather than taking it
     * from the editor. The cast throws ClassCastException if the librarian returns another type
     * for that name.
     */
    private MicroblockDefinition getCurrentDefinition()
    {
        MicroblockDefinitionEditor editor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        if (editor == null)
            return null;
        String definitionName = editor.getDefinitionName();
        return (MicroblockDefinition) librarian.getDefinition(definitionName);
    }
}
