package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.CoreNodeClipboard;
import com.callazo.green.config.controller.SiteBuilderController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CopyNodesAction extends AbstractAction implements AbstractEnableDisableLord.Enableable {

    private SiteBuilderController siteBuilderController;

    public CopyNodesAction( SiteBuilderController siteBuilderController)
    {
        super("Copy");
        this.siteBuilderController = siteBuilderController;
    }

    /**
     * Clears out the existing clipboard and copies the currently selected
     * items into a "Copy" clipboard.
     */
    public void actionPerformed(ActionEvent e)
    {
        siteBuilderController.getStatusBar().beginWaitCursor();

        // Put the nodes into the clipboard for later "paste".
        CoreNodeClipboard theClipboard = siteBuilderController.getClipboard();
        // Purging first means a copy replaces any earlier cut or copy instead of adding to it.
        theClipboard.purgeClipboard();
        // The selection comes from the active view with no null check, so this requires an active
        // view to exist.
        theClipboard.addToClipboard(siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNodes(),
                CoreNodeClipboard.ClipboardOperation.Copy);

        // Remove the wait cursor and change the status text.
        siteBuilderController.getStatusBar().displayIdleStatusText();
        siteBuilderController.getStatusBar().endWaitCursor();
    }


}
