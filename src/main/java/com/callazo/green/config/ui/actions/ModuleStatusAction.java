/*
 * Opens a module status dialog for the core node selected in the active tree view, and passes it
 * communication info built from the controller's preferences.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.services.communications.APTInfo;
import com.callazo.green.config.ui.ModuleStatusDialog;
import com.callazo.green.core.data.CoreNode;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Presents the status of the module selected in the active view.
 *
 */
public class ModuleStatusAction extends AbstractAction
{
    private Window parent;
    private SiteBuilderController siteBuilderController;

    public ModuleStatusAction(Window parent, SiteBuilderController siteBuilderController)
    {
        super("Module Status...");
        this.parent = parent;
        this.siteBuilderController = siteBuilderController;
    }

    public void actionPerformed(ActionEvent ae)
    {
        // we only expect this when a CoreNode is presented to us
        CoreNode coreNode = siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNode();

        // A new dialog and a new APTInfo are built on each invocation, so preference changes apply
        // the next time the dialog opens.
        ModuleStatusDialog dialog = new ModuleStatusDialog(parent, siteBuilderController);
        APTInfo aptInfo = new APTInfo(siteBuilderController.getPreferences());
        dialog.show(coreNode, aptInfo);
    }
}
