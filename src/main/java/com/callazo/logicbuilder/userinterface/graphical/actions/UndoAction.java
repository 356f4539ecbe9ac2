/*
 * Performs undo or redo on the current control program, chosen once at construction by the undo
 * flag. The public constructor builds an undo action; the protected one lets a subclass pick redo,
 * which switches the text, tooltip and accelerator keys to their redo variants. On each action the
 * selection in the current logic block is cleared first, then the program's undo lord is stepped
 * through UndoService with the stored editor interaction.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

public class UndoAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private ServiceDirector serviceDirector;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    /**
     * True for undo, false for redo; decides both the resource keys and which UndoService method
     * runs.
     */
    private boolean undo;
    /**
     * Fetched lazily on the first action and cached afterwards, so the service need not exist when
     * the action is constructed.
     */
    private UndoService undoService;
    private EditorInteraction interaction;

    public UndoAction(final LanguageInfo languageInfo,
                      final ServiceDirector serviceDirector,
                      final ControlProgramViewInfoLord controlProgramViewInfoLord,
                      final EditorInteraction interaction) {
        this(languageInfo, serviceDirector, controlProgramViewInfoLord, interaction, true, "undo2.gif", "undo-mnemonic");
        this.interaction = interaction;
    }
    /**
     * Text key becomes "undo" or "redo", tooltip "undo-tooltip" or "redo-tooltip", accelerator
     * "undo-accelerator" or "redo-accelerator"; the image and mnemonic keys are passed in
     * unchanged.
     */
    protected UndoAction(final LanguageInfo languageInfo,
                         final ServiceDirector serviceDirector,
                         final ControlProgramViewInfoLord controlProgramViewInfoLord,
                         final EditorInteraction interaction,
                         boolean undo,
                         String imageResourceKey, String mneumonicResourceKey) {
        super(languageInfo, undo ? "undo" : "redo", imageResourceKey, mneumonicResourceKey, undo ? "undo-tooltip" : "redo-tooltip", undo ? "undo-accelerator" : "redo-accelerator");
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.interaction = interaction;
        this.undo = undo;
    }

    /**
     * Needs both a current control program and a current logic block; if either is missing nothing
     * happens, though the undo service is still looked up and cached first.
     */
    public void actionPerformed(ActionEvent e) {
        if (undoService == null) {
            undoService = serviceDirector.getService(UndoService.class);
        }
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (controlProgram == null) return;
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null) {
            return;
        }
        SelectionService selectionService = serviceDirector.getService(SelectionService.class);
        // The selection is cleared before the undo or redo runs, with this action passed as the
        // source of the clear.
        selectionService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
        if (undo) {
            undoService.undo(controlProgram.getUndoLord(), controlProgram, interaction);
        }
        else {
            undoService.redo(controlProgram.getUndoLord(), controlProgram, interaction);
        }
    }
}
