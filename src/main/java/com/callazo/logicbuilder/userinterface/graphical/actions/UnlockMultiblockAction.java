/*
 * Unlocks the focused multiblock after the user confirms a warning. The focused object of the
 * current logic block's selection lord must be a Multiblock; anything else, or no focus, does
 * nothing. A confirmation dialog with an error icon is shown over the parent component, and only
 * OK continues. ZNOverrideService then unsigns the multiblock for ZN, using the control program's
 * undo lord, a displayed field editor info from the program UI and the current value set
 * identifier.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.ZNOverrideService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class UnlockMultiblockAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

    /**
     * Owner component for the confirmation dialog.
     */
    private Component parent;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private Foundation foundation;
    private ControlProgramUI controlProgramUI;
    /**
     * Used for the dialog's message and title text, in addition to the action's own resource keys.
     */
    private LanguageInfo languageInfo;

    public UnlockMultiblockAction(final Component parent,
                                  final Foundation foundation,
                                  final ControlProgramViewInfoLord controlProgramViewInfoLord,
                                  final ControlProgramUI controlProgramUI,
                                  final LanguageInfo languageInfo) {
        // resource file values
        super(languageInfo, "unlock-multiblock", "unlock.png", null, null, null);
        this.parent = parent;
        this.foundation = foundation;
        this.controlProgramUI = controlProgramUI;
        this.languageInfo = languageInfo;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    }

    public void actionPerformed(ActionEvent e) {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null) return;
        SelectionLord selectionLord = logicBlock.getSelectionLord();
        Selectable selectable = selectionLord.getFocusedObject();
        // Only the single focused object counts, not the whole selection; a null focus also fails
        // the instanceof test.
        if (selectable != null && selectable instanceof Multiblock) {
            int answer = JOptionPane.showConfirmDialog(parent,
                    languageInfo.getText("unlock-multiblock-warning-message"),
                    languageInfo.getText("warning-title"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
            // Cancel and closing the dialog both return values other than OK_OPTION, so either
            // leaves the multiblock unchanged.
            if (answer == JOptionPane.OK_OPTION) {
                Multiblock multiblock = (Multiblock) selectable;
                ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
                // The logic list comes from the control program's own logic block, not from the
                // current logic block whose selection supplied the multiblock.
                LogicList logicList = controlProgram.getLogicBlock().getLogicList();
                ValueSetIdentifier valueSetIdentifier = controlProgramViewInfoLord.getCurrentValueSetIdentifier();
                ZNOverrideService znOverrideService = foundation.getServiceDirector().getService(ZNOverrideService.class);
                // A fresh displayed field editor info is built for the program on each unlock.
                znOverrideService.unsignMultiblockForZN(multiblock, logicList, controlProgram.getUndoLord(), controlProgramUI.createDisplayedFieldEditorInfo(controlProgram), valueSetIdentifier, controlProgram);
            }
        }
    }
}
