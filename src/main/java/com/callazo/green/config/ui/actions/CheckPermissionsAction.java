/*
 * Validates the permissions of the node selected in the active tree view. It reloads the
 * permission keys, hands the node to MpxPermissionHandler and shows the outcome in a message box.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.permissions.Keys;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.MpxPermissionHandler;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class CheckPermissionsAction extends AbstractAction {

    private Window parent;
    private SiteBuilderController siteBuilderController;

    public CheckPermissionsAction(Window parent, SiteBuilderController siteBuilderController) {
        super("Check Permissions");

        this.parent = parent;
        this.siteBuilderController = siteBuilderController;
    }

    public void actionPerformed(ActionEvent ae) {
        // The keys are reloaded on every click, before the check runs.
        Keys.reload();
        CoreNode coreNode = siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNode();
        Optional<String> error = new MpxPermissionHandler().checkPermissionsForDevice(coreNode);
        // An empty Optional means the permissions are valid. A present value is the error text,
        // which is shown below the header line.
        if (error.isPresent())
            JOptionPane.showMessageDialog(parent, "Pemissions Invalid:\n" + error.get());
        else
            JOptionPane.showMessageDialog(parent, "Permissions Valid");
    }


}
