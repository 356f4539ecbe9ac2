/*
 * Moves editing to the next definition in palette order. A click passes the current editor, which
 * may be null, to the service's editNextDefinition. The stored librarian, mode, viewer, help IDs
 * and value-set identifier go with it. The callback makes whichever editor the service produces
 * current on the observable. SelectPreviousDefinitionAction makes the same call but passes true
 * instead of false for the flag after the librarian.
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

public class SelectNextDefinitionAction extends AbstractAction
{
    private JFrame parent;
    private Librarian librarian;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private LanguageInfo languageInfo;
    private boolean isAdvancedMode;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    private List<String> allHelpIDs;
    private ValueSetIdentifier defaultValueSetIdentifier;

    public SelectNextDefinitionAction(JFrame parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo, boolean isAdvancedMode, FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier)
    {
        // Loads move-right.png as its icon, pairing with the move-left.png of the
        // previous-definition action.
        super("Select Next Definition", languageInfo.getImageIcon("move-right.png"));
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
        // The service picks the target. This action keeps no position of its own, so each click
        // starts from whatever editor is current at that moment.
        MicroblockDefinitionEditorService.editNextDefinition(new MicroblockDefinitionEditorService.EditDefinitionInteraction()
        {
            public void makeEditorCurrent(MicroblockDefinitionEditor editor)
            {
                // Only this callback changes the current editor. If the service never calls it,
                // the current editor stays as it was.
                currentMicroblockDefinitionEditorObserverable.setCurrentMicroblockDefinitionEditor(editor);
            }
        }, currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor(), librarian, false, isAdvancedMode, frameParentHTMLViewer, MicroblockDefinitionEditorService.SortOrder.ByPalette, allHelpIDs, defaultValueSetIdentifier);
    }
}
