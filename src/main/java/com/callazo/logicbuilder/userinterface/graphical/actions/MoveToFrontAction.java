/*
 * Asks ReorderFigureService to bring the current logic block's selection to the front of that
 * block's logic list.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.ReorderFigureService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.event.ActionEvent;

public class MoveToFrontAction extends ReorderNotifiableAction
{
    private ServiceDirector serviceDirector;
    private EditorInteraction interaction;

    public MoveToFrontAction(LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord,
                             ServiceDirector serviceDirector, EditorInteraction interaction)
    {
        // Label, icon and mnemonic keys are supplied; tooltip and accelerator are null.
        super(languageInfo, "move-to-front-menu-item", "resources/move/MoveToFront.gif",
              "bring-to-front-mnemonic", null, null);
        // controlProgramViewInfoLord belongs to ReorderNotifiableAction; this line sets that
        // inherited field.
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.serviceDirector = serviceDirector;
        this.interaction = interaction;
    }


    public void actionPerformed(ActionEvent e)
    {
        // The service comes from the director afresh on each click.
        ReorderFigureService service = this.serviceDirector.getService(ReorderFigureService.class);
        ControlProgram currentControlProgram = this.controlProgramViewInfoLord.getCurrentControlProgram();
        LogicBlock currentLogicBlock = this.controlProgramViewInfoLord.getCurrentLogicBlock();
        // Without a current logic block nothing happens; the control program is not checked and
        // may reach the service as null.
        if(currentLogicBlock == null)
        {
            return;
        }
        // Uses the selection lord and logic list of the same block, with the program and the
        // stored editor interaction.
        service.moveToFront(currentLogicBlock.getSelectionLord(), currentLogicBlock.getLogicList(), currentControlProgram,
                            this.interaction);
    }
}
