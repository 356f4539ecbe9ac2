/*
 * Opens the SiteBuilder about dialog with the SiteBuilder logo, parented to the given window. The
 * action is enabled as soon as it is built and needs no other state.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.CJLogo;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.core.main.gui.CoreAboutDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowAboutDialogAction extends AbstractAction {
    private Window parent;
    private SiteBuilderController siteBuilderController;

    public ShowAboutDialogAction(Window parent, SiteBuilderController siteBuilderController) {
        super("About SiteBuilder");
        this.parent = parent;
        this.siteBuilderController = siteBuilderController;
        setEnabled(true);
    }

    public void actionPerformed(ActionEvent e) {
        // True whenever the run mode is anything other than Normal, so the negated value passed to
        // the dialog below is true only in Normal mode.
        boolean isNormalMode = siteBuilderController.getFoundation().getRunMode().getRunMode() != RunMode.Mode.Normal;
        CoreAboutDialog about = new CoreAboutDialog(parent, "SiteBuilder", CJLogo.SITEBUILDER_LOGO, !isNormalMode);
        // A new dialog is built on every invocation, so it shows the run mode as it is at click
        // time.
        about.showDialog();
    }


}
