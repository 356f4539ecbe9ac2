/*
 * Opens a new ExportSystemFragment dialog over the main window each time it fires, passing the
 * site builder controller; the action itself keeps no state besides the frame.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.ExportSystemFragment;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExportSystemFragmentAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
    private ConfigMainFrame configMainFrame;


    public ExportSystemFragmentAction(ConfigMainFrame configMainFrame)
    {
        super("Export...");
        this.configMainFrame = configMainFrame;
    }

    public void actionPerformed(ActionEvent e)
    {
        ExportSystemFragment frag = new ExportSystemFragment();
        frag.show(configMainFrame.getWindow(), configMainFrame.getSiteBuilderController());
    }

}
