/*
 * Asks the user for a new execution rate for the current control program and applies it through
 * SetExecutionRateService. The input dialog opens with the current rate filled in. Input that is
 * negative, or a cancelled dialog, leaves the program unchanged.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.SetExecutionRateService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class SetExecutionRateAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
    private JFrame frame;
    private final LanguageInfo languageInfo;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ServiceDirector serviceDirector;

    public SetExecutionRateAction(JFrame frame, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector)
    {
        super(languageInfo, "set-execution-rate", null,
              null, null, null);
        this.frame = frame;
        this.languageInfo = languageInfo;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.serviceDirector = serviceDirector;
    }

    public void actionPerformed(ActionEvent e)
    {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // The current rate both fills in the dialog and serves as the fallback value if the text
        // cannot be parsed.
        long executionRate = controlProgram.getExecutionRate();
        Object value = JOptionPane.showInputDialog(frame, languageInfo.getText("set-execution-rate-msg"),
                                                   "set-execution-rate", JOptionPane.QUESTION_MESSAGE, null, null, Long.toString(executionRate));      // no custom icon, accept default icon
        try
        {
            // If parsing fails, executionRate keeps the current rate. For example, with a rate of
            // 100, entering "abc" still sends 100 to the service, because value is not null.
            executionRate = Long.parseLong((String) value);
        }
        catch (Exception e1)
        {
        }
        SetExecutionRateService service = serviceDirector.getService(SetExecutionRateService.class);
        // JOptionPane returns null on cancel. Negative numbers are also rejected: "250" sets 250,
        // while "-5" parses but is not applied.
        if (value != null && executionRate >= 0)
        {
            service.setExecutionRate(controlProgram, executionRate);
        }
    }
}
