/*
 * Menu action labelled Exit that is enabled from construction and leaves all closing work to the
 * main frame's closeApplication.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.ui.ConfigMainFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExitApplicationAction extends AbstractAction
{
    private ConfigMainFrame configMainFrame;

    public ExitApplicationAction(ConfigMainFrame configMainFrame)
    {
        super("Exit");
        this.configMainFrame = configMainFrame;
        setEnabled(true);
    }

    public void actionPerformed(ActionEvent e)
    {
        configMainFrame.closeApplication();
    }
}
