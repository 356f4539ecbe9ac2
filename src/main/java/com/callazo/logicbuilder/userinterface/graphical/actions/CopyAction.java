/*
 * Copies the current logic block's selection through a CopyService. The service is resolved from
 * the director on the first trigger and cached for later ones. The action does nothing unless both
 * a current program and a current logic block exist. Serialization errors go to a
 * BasicSerializeErrorInteraction built fresh on each copy from the blocking parent, language info
 * and program lord.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.CopyService;
import com.callazo.logicbuilder.userinterface.common.swing.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

/**
 * An extended <code>AbstractAction</code> for supporting copy operations
 *
 */
@SuppressWarnings({"ClassWithoutConstructor"})
public class CopyAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

    // Null until the first actionPerformed, then holds the service resolved from serviceDirector.
    private CopyService copyService;
    private BlockingParent blockingParent;
    private ServiceDirector serviceDirector;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private LanguageInfo languageInfo;
    private ControlProgramLord controlProgramLord;
    private LanguageLocaleCorrelator languageLocaleCorrelator;

    public CopyAction(BlockingParent blockingParent, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo languageInfo, ControlProgramLord controlProgramLord, LanguageLocaleCorrelator languageLocaleCorrelator) {
        super(languageInfo, "Copy", "resources/toolbar/copy.gif", "copy-mnemonic", "copy-tooltip", "copy-accelerator");
        this.blockingParent = blockingParent;
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.languageInfo = languageInfo;
        this.controlProgramLord = controlProgramLord;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
    }

    public void actionPerformed(ActionEvent e) {
        // Deferring the lookup to the first trigger means the director is not queried when the
        // action is constructed.
        if(copyService == null) {
            copyService = serviceDirector.getService(CopyService.class);
        }

        final ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // With no program open, nothing is copied.
        if(currentControlProgram == null) {
            return;
        }
        final LogicBlock currentLogicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // A program without a current logic block has no selection to copy.
        if(currentLogicBlock == null) {
            return;
        }
        // The block's selection lord is what gets copied; the error interaction is rebuilt per
        // call, so it holds no state from an earlier copy.
        copyService.copy(currentControlProgram, currentLogicBlock, currentLogicBlock.getSelectionLord(), languageInfo, new BasicSerializeErrorInteraction(blockingParent, languageInfo, controlProgramLord), languageLocaleCorrelator);
    }
}
