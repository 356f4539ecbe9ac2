/*
 * Moves editing to the previous definition in palette order. It uses the same editNextDefinition
 * service call as SelectNextDefinitionAction, differing only in passing true rather than false for
 * the flag after the librarian. The current editor, possibly null, is the starting point. The
 * callback sets the editor the service produces as current on the observable. The stored mode,
 * viewer, help IDs and value-set identifier are forwarded unchanged.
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

public class SelectPreviousDefinitionAction extends AbstractAction
{
    private JFrame parent;
    private Librarian librarian;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private LanguageInfo languageInfo;
    private boolean isAdvancedMode;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    private List<String> allHelpIDs;
    private ValueSetIdentifier defaultValueSetIdentifier;

    public SelectPreviousDefinitionAction(JFrame parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo, boolean isAdvancedMode, FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier)
    {
        // Loads move-left.png as its icon, pairing with the move-right.png of the next-definition
        // action.
        super("Select Previous Definition", languageInfo.getImageIcon("move-left.png"));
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
        // Each click re-reads the current editor, so repeated clicks step from wherever editing is
        // now, including after the next or select actions have changed it.
        MicroblockDefinitionEditorService.editNextDefinition(new MicroblockDefinitionEditorService.EditDefinitionInteraction()
        {
            public void makeEditorCurrent(MicroblockDefinitionEditor editor)
            {
                // The current editor changes only if the service invokes this callback. Otherwise
                // it stays as it was.
                currentMicroblockDefinitionEditorObserverable.setCurrentMicroblockDefinitionEditor(editor);
            }
        }, currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor(), librarian, true, isAdvancedMode, frameParentHTMLViewer, MicroblockDefinitionEditorService.SortOrder.ByPalette, allHelpIDs, defaultValueSetIdentifier);
    }
}
