package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.CoreNodeClipboard;
import com.callazo.green.config.controller.SiteBuilderController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CutNodesAction extends AbstractAction implements AbstractEnableDisableLord.Enableable {
    private SiteBuilderController siteBuilderController;

    public CutNodesAction(SiteBuilderController siteBuilderController) {
        super("Cut");
        this.siteBuilderController = siteBuilderController;
    }

    /**
     * Places the currently selected items into the clipboard as "cut".
     */
    public void actionPerformed(ActionEvent e)
    {
        siteBuilderController.getStatusBar().beginWaitCursor();

        // Place nodes into the clipboard for later "paste".
        CoreNodeClipboard theClipboard = siteBuilderController.getClipboard();
        // Unlike copy, the clipboard is not purged first, so these nodes are added to whatever it
        // already holds.
        theClipboard.addToClipboard(siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNodes(),
                CoreNodeClipboard.ClipboardOperation.Cut);

        // Remove wait cursor and modify status text.
        siteBuilderController.getStatusBar().displayIdleStatusText();
        // The idle status text is restored before the wait cursor ends, matching the copy action.
        siteBuilderController.getStatusBar().endWaitCursor();
    }

}
