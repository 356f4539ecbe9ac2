/*
 * Validates the control program currently on screen by passing it to the background validation
 * editor's validateLater; nothing happens when no program is current.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderBackgroundValidationEditor;

import java.awt.event.ActionEvent;

public class ValidateNowAction extends InternationalizedAbstractAction
{
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private LogicBuilderBackgroundValidationEditor backgroundValidationEditor;

    public ValidateNowAction(ControlProgramViewInfoLord controlProgramViewInfoLord,
                             LogicBuilderBackgroundValidationEditor backgroundValidationEditor,
                             LanguageInfo languageInfo)
    {
        super(languageInfo, "validate-now");
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.backgroundValidationEditor = backgroundValidationEditor;
    }

    public void actionPerformed(ActionEvent e)
    {
        ControlProgram controlProgram;

        if ((controlProgram = controlProgramViewInfoLord.getCurrentControlProgram()) == null)
        {
            return;
        }

        // The program is read once and passed on, so a later change of the current program does
        // not alter the argument of this request.
        backgroundValidationEditor.validateLater(controlProgram);
    }
}
