/*
 * Opens the configuration error log dialog for the controller's current user session, parented to
 * the given window.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.ui.ConfigErrorDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The constructor never calls setEnabled, so the action starts in AbstractAction's default enabled
 * state until whatever drives Enableable items changes it.
 */
public class ShowErrorDialogAction extends AbstractAction implements AbstractEnableDisableLord.Enableable {
    private Window parent;
    private SiteBuilderController siteBuilderController;

    public ShowErrorDialogAction(Window parent, SiteBuilderController siteBuilderController) {
        super("Error Log...");
        this.parent = parent;
        this.siteBuilderController = siteBuilderController;
    }

    public void actionPerformed(ActionEvent e) {
        // A new dialog is built on each click with the session fetched at that moment.
        ConfigErrorDialog dialog = new ConfigErrorDialog(parent, siteBuilderController.getUserSession());
        dialog.showDialog();
    }
}
