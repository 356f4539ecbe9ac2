/*
 * Groups the selected items of the current logic block through the GroupingService. It passes the
 * service the block's logic list and selection, the program's undo lord, the editor interaction
 * and the program itself. If no program or block is current, the action does nothing. When the
 * service rejects the selection with OverlappingGroupsException, an error dialog is shown over the
 * parent window.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.group.GroupingService;
import com.callazo.logicbuilder.foundation.group.OverlappingGroupsException;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class GroupAction extends InternationalizedAbstractAction {
    private final Window parent;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final EditorInteraction interaction;
    private final GroupingService groupingService;

    public GroupAction(Window parent, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, EditorInteraction interaction, GroupingService groupingService) {
        super(languageInfo, "group");
        this.parent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.interaction = interaction;
        this.groupingService = groupingService;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (controlProgram == null) return;
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null) return;
        try {
            // Everything the grouping needs is read from the view at click time, so the action
            // keeps no per-program state and acts on whichever program and block are shown.
            groupingService.group(logicBlock.getLogicList(), logicBlock.getSelectionLord(), controlProgram.getUndoLord(), interaction, controlProgram);
        } catch (OverlappingGroupsException exception) {
            // The message and title are fixed English text, not looked up through the language
            // info; only the overlap exception is caught here, and any other exception leaves this
            // method.
            JOptionPane.showMessageDialog(parent, "Selected items would create a group overlapping an existing group. Groups cannot overlap.", "Overlapping Groups Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
