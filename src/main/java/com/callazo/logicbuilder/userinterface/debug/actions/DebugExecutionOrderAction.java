/*
 * Menu action that opens the execution-order debugger dialog, built from the parent frame, view
 * info, canvas, service director, language info and control program lord held since construction.
 */
package com.callazo.logicbuilder.userinterface.debug.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.debug.ExecutionOrderDebuggerDialog;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class DebugExecutionOrderAction extends AbstractAction
{
    private JFrame parent;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private LogicBlockCanvas controlProgramCanvas;
    private ServiceDirector serviceDirector;
    private LanguageInfo languageInfo;
    private ControlProgramLord controlProgramLord;
    /**
     * Built on first use and then kept, so every later invocation shows this same dialog instance.
     */
    private ExecutionOrderDebuggerDialog dialog;

    public DebugExecutionOrderAction(JFrame parent,
                                     ControlProgramViewInfoLord controlProgramViewInfoLord,
                                     LogicBlockCanvas controlProgramCanvas,
                                     ServiceDirector serviceDirector,
                                     LanguageInfo languageInfo,
                                     ControlProgramLord controlProgramLord)
    {
        super("Debug Execution Order...");
        this.parent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramCanvas = controlProgramCanvas;
        this.serviceDirector = serviceDirector;
        this.languageInfo = languageInfo;
        this.controlProgramLord = controlProgramLord;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        // Only the first invocation builds the dialog; later ones reuse it, so any state it holds
        // carries over between openings.
        if (dialog == null)
        {
            dialog = new ExecutionOrderDebuggerDialog(parent, controlProgramViewInfoLord, controlProgramCanvas, serviceDirector, languageInfo, controlProgramLord);
        }
        // On repeat invocations this makes the existing dialog visible again.
        dialog.show();
    }
}
