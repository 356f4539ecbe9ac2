/*
 * Selects every entry in the current logic block's logic list through the selection service. When
 * there is no current program, no current logic block, or the list is null or empty, the action
 * does nothing.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

public class SelectAllAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private EditorInteraction interaction;
    private SelectionService selectionService;

    public SelectAllAction(ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, EditorInteraction interaction, LanguageInfo languageInfo)
    {
        super(languageInfo, "select-all", "resources/toolbar/empty.gif",
              "select-all-mnemonic", null, "select-all-accelerator");
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.interaction = interaction;
        // The service is looked up once, here, so the service director must already provide
        // SelectionService when this action is built.
        selectionService = serviceDirector.getService(SelectionService.class);
    }

    public void actionPerformed(ActionEvent e)
    {
        ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (currentControlProgram == null)
        {
            return; // just swallow the action
        }
        LogicBlock currentLogicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // Any of these three conditions ends the action without calling the selection service.
        if (currentLogicBlock == null || currentLogicBlock.getLogicList() == null || currentLogicBlock.getLogicList().isEmpty())
        {
            // nothing to select, just consume the action
            return;
        }
        // Passes the block's own selection lord and this action, so the selection is applied to
        // that block.
        selectionService.selectLogicList(currentLogicBlock.getLogicList(), currentLogicBlock.getSelectionLord(), interaction, this);
    }
}
