/*
 * A Swing action bound to one ControlProgramViewInfo that, when fired, makes that view info's
 * control program current through the ControlProgramViewInfoLord.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ActivateControlProgramAction extends AbstractAction
{
    private ControlProgramViewInfo controlProgramViewInfo;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;

    public ActivateControlProgramAction(ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramViewInfo controlProgramViewInfo, String name)
    {
        super(name);
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramViewInfo = controlProgramViewInfo;
    }

    /**
     * Stores the name under Action.NAME, so controls built from this action can show the new
     * label.
     */
    public void setName(String name)
    {
        putValue(NAME, name);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        controlProgramViewInfoLord.setCurrentControlProgram(controlProgramViewInfo.getControlProgram());
    }

    /**
     * Reads through the view info on every call, so it reflects whatever program that view info
     * holds at that moment.
     */
    public ControlProgram getControlProgram()
    {
        return controlProgramViewInfo.getControlProgram();
    }
}
