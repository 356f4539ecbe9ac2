/*
 * Deletes the current logic block's selection through a DeleteService, then clears that selection
 * through a SelectionService. Both services are resolved once in the constructor, so they must be
 * registered in the director before the action is built. The action does nothing when no program
 * is open, when the program is locked from the user, or when there is no current logic block.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.DeleteService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

/**
 * An extended <code>AbstractAction</code> for supporting delete operations
 */
@SuppressWarnings({"ClassWithoutConstructor"})
public class DeleteAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private EditorInteraction interaction;
    private DeleteService deleteService;
    private SelectionService selectionService;


    public DeleteAction(ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo languageInfo, EditorInteraction interaction) {
        super(languageInfo, "delete", "resources/toolbar/delete.gif", null, "delete-tooltip", null);
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.interaction = interaction;
        // Both services are resolved eagerly here, unlike the lazily resolved services of the copy
        // and cut actions.
        deleteService = serviceDirector.getService(DeleteService.class);
        selectionService = serviceDirector.getService(SelectionService.class);
    }

    public void actionPerformed(ActionEvent e) {
        final ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (controlProgram == null) {
            return;
        }

        // A locked program is left untouched: nothing is deleted and the selection stays as it
        // was.
        if (controlProgram.isLockedFromUser()) {
            return;
        }

        final LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // A program without a current logic block has no selection to delete.
        if (logicBlock == null) {
            return;
        }

        // The program supplies its undo lord, resource director and graphic info, and also fills
        // two argument roles itself.
        deleteService.delete(controlProgram.getUndoLord(), logicBlock, logicBlock.getSelectionLord(), controlProgram, interaction, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), controlProgram);
        // Runs after the delete, so the service receives the selection before it is cleared; this
        // action is passed as the source of the clear.
        selectionService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
    }
}
