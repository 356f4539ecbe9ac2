/*
 * Debug action that fills the view's current logic block with microblocks through AddManyService.
 * Each time it runs, it takes the current control program and logic block and asks whether
 * reference names should be made unique. It then hands the service a callback that orders the
 * offered definitions by name. The control program supplies the undo lord, resource director and
 * graphic info, and is also passed in two further argument positions.
 */
package com.callazo.logicbuilder.userinterface.debug.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.AddManyService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class AddManyMicroblocksAction
        extends AbstractAction
{
    private JFrame parent;
    private AddManyService addManyService;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private EditorInteraction interaction;
    private LanguageInfo languageInfo;

    public AddManyMicroblocksAction(JFrame parent,
                                    AddManyService addManyService,
                                    ControlProgramViewInfoLord controlProgramViewInfoLord,
                                    EditorInteraction interaction,
                                    LanguageInfo languageInfo)
    {
        super("Add All Microblocks");
        this.parent = parent;
        this.addManyService = addManyService;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.interaction = interaction;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e)
    {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // Nothing is added unless both a control program and a logic block are current; if either
        // is null the action ends silently.
        if ((controlProgram == null) || (logicBlock == null))
        {
            return;
        }

        // Only an explicit Yes gives true; No, or closing the dialog (CLOSED_OPTION), leaves
        // reference names as they are.
        boolean shouldMakeReferenceNamesUnique = JOptionPane.showOptionDialog(parent, "Make reference names unique?", "Uniquify Reference Names", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null) == JOptionPane.YES_OPTION;

        // Editor info for the added blocks, built with the editor interaction and the current
        // control program in both program positions, with a BasicDesignTimeEnabled set to true.
        DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(interaction, controlProgram, controlProgram, new BasicDesignTimeEnabled(true), null);
        AddManyService.AddManyInteraction addManyInteraction = new AddManyService.AddManyInteraction()
        {
            public List<MicroblockDefinition> getDefinitions(List<MicroblockDefinition> microblockDefinitions)
            {
                // Sorts the list the service passes in, in place, by definition name ignoring
                // case, and returns that same list; for example, beta, Alpha, Gamma comes back as
                // Alpha, beta, Gamma.
                Collections.sort(microblockDefinitions, new Comparator<MicroblockDefinition>()
                {
                    public int compare(MicroblockDefinition microblockDefinition, MicroblockDefinition microblockDefinition1)
                    {
                        return microblockDefinition.getDefinitionName().compareToIgnoreCase(microblockDefinition1.getDefinitionName());
                    }
                });
                return microblockDefinitions;
            }

            // The service reports each added microblock here; the body is empty, so the reports
            // are ignored.
            public void microblockAdded(Microblock microblock)
            {
            }
        };
        // The service does the adding itself, given the callback, the point (8, 8), the value
        // 1000, the current value set identifier, the uniqueness choice and the program's
        // services.
        addManyService.addMicroblocks(addManyInteraction, new Point(8, 8), 1000, controlProgram.getUndoLord(), logicBlock, displayedFieldEditorInfo, controlProgramViewInfoLord.getCurrentValueSetIdentifier(), controlProgram.getResourceDirector(), shouldMakeReferenceNamesUnique, controlProgram.getGraphicInfo(), controlProgram, controlProgram);
    }
}
