/*
 * Generates unit-test source for the whole control program currently shown and copies it to the
 * system clipboard as plain text. The generator is fetched from the foundation's service director
 * each time the action runs, and its output replaces any previous clipboard contents. Any
 * Throwable raised during generation or clipboard access is printed and swallowed, so the user
 * sees no error and the clipboard keeps its earlier contents.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.services.TestGeneratorService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

/**
 * this action generates output that can be used for a unit test that
 * tests the specified control program
 * 
 */
public class GenerateTestCodeAction extends InternationalizedAbstractAction {

    private Foundation foundation;

    protected ControlProgramViewInfoLord controlProgramViewInfoLord;

    protected LanguageInfo languageInfo;

    public GenerateTestCodeAction(Foundation foundation, ControlProgramViewInfoLord controlProgramViewInfoLord,
            LanguageInfo languageInfo) {
        super(languageInfo, "generate-test-code-for-control-program");
        this.foundation = foundation;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.languageInfo = languageInfo;

    }

    public void actionPerformed(ActionEvent e) {
        try {
            ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
            // With no program open there is nothing to generate, so the action silently does
            // nothing.
            if (controlProgram == null)
                return;
            TestGeneratorService testGeneratorService = foundation.getServiceDirector()
                    .getService(TestGeneratorService.class);
            String code = testGeneratorService.generateCode(controlProgram, true);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection contents = new StringSelection(code);
            // A null owner means no lostOwnership callback arrives when another application later
            // replaces the clipboard contents.
            clipboard.setContents(contents, null);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
