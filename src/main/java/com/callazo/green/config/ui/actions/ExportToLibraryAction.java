/*
 * Starts the library export wizard for the single node selected in the active tree view, giving it
 * the main frame and the menu lord's library entry overlord.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.library.exporting.LibraryExportWizard;
import com.callazo.green.core.data.CoreNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExportToLibraryAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
    private ConfigMainFrame configMainFrame;
    
    public ExportToLibraryAction(ConfigMainFrame configMainFrame)
    {
        super("Export To Library...");
        this.configMainFrame = configMainFrame;
    }

    public void actionPerformed(ActionEvent ae)
    {
        final TreeView view = configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView();
        // Nothing happens when there is no active view or no selected node; unlike the other
        // actions, this one reads one node rather than the selection list.
        if (view == null) return;
        final CoreNode coreNode = view.getSelectedCoreNode();
        if (coreNode == null) return;
        LibraryExportWizard wizard = new LibraryExportWizard(configMainFrame, configMainFrame.getMenuLord().getLibraryEntryOverlord());
        wizard.show(coreNode);
    }
}
