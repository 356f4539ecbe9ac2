/*
 * Cuts the current logic block's selection through a CutService, passing the program's undo lord
 * along. As in copying, the service is resolved from the director on the first trigger and cached.
 * Nothing happens when no program or no current logic block exists. The editor interaction given
 * at construction is handed to the service unchanged. A new BasicSerializeErrorInteraction is
 * built for each cut to receive serialization errors.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.CutService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.swing.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

/**
 * An extended <code>AbstractAction</code> for supporting cut operations
 */
@SuppressWarnings({"ClassWithoutConstructor"})
public class CutAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

    // Null until the first actionPerformed, then holds the service resolved from serviceDirector.
    private CutService cutService;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private LanguageInfo languageInfo;
    // Passed unchanged to every cut call.
    private EditorInteraction interaction;
    private ControlProgramLord controlProgramLord;
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    private BlockingParent blockingParent;
    private ServiceDirector serviceDirector;


    public CutAction(BlockingParent blockingParent,
                     ServiceDirector serviceDirector,
                     ControlProgramViewInfoLord controlProgramViewInfoLord,
                     LanguageInfo languageInfo,
                     EditorInteraction interaction,
                     ControlProgramLord controlProgramLord,
                     LanguageLocaleCorrelator languageLocaleCorrelator) {
        super(languageInfo, "Cut", "resources/toolbar/cut.gif", "cut-mnemonic", "cut-tooltip", "cut-accelerator");
        this.blockingParent = blockingParent;
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.languageInfo = languageInfo;
        this.interaction = interaction;
        this.controlProgramLord = controlProgramLord;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
    }

    public void actionPerformed(ActionEvent e) {
        // The lookup happens on the first trigger, so the director is not queried at construction.
        if (cutService == null) {
            cutService = serviceDirector.getService(CutService.class);
        }

        final ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // With no program open, nothing is cut.
        if (controlProgram == null) {
            return;
        }

        final LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();

        // A program without a current logic block has nothing selected to cut.
        if (logicBlock == null) {
            return;
        }

        // The block's selection lord serves as the LogicList of items to remove.
        final LogicList itemsToCut = logicBlock.getSelectionLord();
        // The program and the logic block each fill two separate argument roles in this call, and
        // the program also supplies its undo lord. Keep the argument order exactly when changing
        // the service's signature.
        cutService.cut(controlProgram.getUndoLord(), controlProgram, logicBlock, itemsToCut, logicBlock, languageInfo, controlProgram, interaction, new BasicSerializeErrorInteraction(blockingParent, languageInfo, controlProgramLord), languageLocaleCorrelator);
    }
}
