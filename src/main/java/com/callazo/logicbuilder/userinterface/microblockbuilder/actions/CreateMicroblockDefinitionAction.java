/*
 * Swing action that starts the creation of a new microblock definition by calling
 * MicroblockDefinitionEditorService.createNewDefinition. It passes that call the librarian, mode
 * flag, HTML viewer, help IDs and default value set it was built with. It also passes a callback
 * that the service uses to prompt for a name, report a name that is already taken, obtain the
 * stored import interaction, and make the finished editor current. All of this state is fixed in
 * the constructor and is not changed by the action.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class CreateMicroblockDefinitionAction extends AbstractAction {
    private JFrame parent;
    private Librarian librarian;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private LanguageInfo languageInfo;
    private MicroblockDefinitionEditor.ImportInteraction importInteraction;
    private boolean isAdvancedMode;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    private List<String> allHelpIDs;
    private ValueSetIdentifier defaultValueSetIdentifier;

    public CreateMicroblockDefinitionAction(JFrame parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo, MicroblockDefinitionEditor.ImportInteraction importInteraction, boolean isAdvancedMode, FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier) {
        // The toolbar icon is loaded through languageInfo at construction, so a languageInfo
        // object must be given even though it is otherwise only stored.
        super("Create New Definition...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.librarian = librarian;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.importInteraction = importInteraction;
        this.isAdvancedMode = isAdvancedMode;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.allHelpIDs = allHelpIDs;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
    }

    public void actionPerformed(ActionEvent e) {
        MicroblockDefinitionEditorService.createNewDefinition(new MicroblockDefinitionEditorService.NewDefinitionInteraction() {
            // The input dialog is pre-filled with the name the service supplies; it returns null
            // if the user cancels and the typed text otherwise.
            public String getDefinitionName(String currentName) {
                return JOptionPane.showInputDialog(
                        parent,
                        "Enter the definition name for the definition. This is in the form \'m$baix1\'.",
                        currentName);
            }

            public void nameIsNotUnique(String chosenName) {
                // This only shows the message; whether the user is asked for another name is up to
                // the service.
                JOptionPane.showMessageDialog(parent, "The name \'" + chosenName + "\' is already in use. All definition names must be unique.");
            }

            public MicroblockDefinitionEditor.ImportInteraction getImportInteraction() {
                return importInteraction;
            }

            public void makeEditorCurrent(MicroblockDefinitionEditor editor) {
                // Setting the editor on the shared observable is how other actions, such as
                // AddCommonDisplayedFieldsAction, find the new definition through
                // getCurrentMicroblockDefinitionEditor.
                currentMicroblockDefinitionEditorObserverable.setCurrentMicroblockDefinitionEditor(editor);
            }


        }, librarian, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier
        );
   }
}
