/*
 * Generates unit-test source for one logic block of the current control program and places it on
 * the system clipboard as text. The program and the currently displayed logic block are both read
 * from the view info lord, and the generator receives them together. The service is looked up anew
 * on every run. Any Throwable is printed and swallowed, so a failure leaves the clipboard
 * unchanged.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.services.TestGeneratorService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

/**
 * this action generates output that can be used for a unit test
 * that tests the selected blocks in the current control program
 * 
 */
public class GenerateTestCodeForSelectedAction extends InternationalizedAbstractAction {

    private Foundation foundation;

    protected ControlProgramViewInfoLord controlProgramViewInfoLord;

    protected LanguageInfo languageInfo;

    public GenerateTestCodeForSelectedAction(Foundation foundation,
            ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo languageInfo) {
        super(languageInfo, "generate-test-code-for-selected");
        this.foundation = foundation;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
            LogicBlock block = controlProgramViewInfoLord.getCurrentLogicBlock();
            // generateCodeForSelection needs both values; if either is missing, for example when
            // no program is open, the action returns without touching the clipboard.
            if (controlProgram == null || block == null) {
                return;
            }

            TestGeneratorService testGeneratorService = foundation.getServiceDirector()
                    .getService(TestGeneratorService.class);
            String code = testGeneratorService.generateCodeForSelection(controlProgram, block);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection contents = new StringSelection(code);
            // The text is offered as a StringSelection with a null owner, so nothing is notified
            // when the clipboard is later replaced.
            clipboard.setContents(contents, null);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
