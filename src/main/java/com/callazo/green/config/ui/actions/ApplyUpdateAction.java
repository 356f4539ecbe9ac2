package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.config.Configurator;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.update.ui.UpdateApplyDialog;
import com.callazo.green.update.ui.UpdateApplyDialogFactory;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Action for displaying the update applied dialog and applying the selected updated.
 */
public class ApplyUpdateAction extends AbstractAction  {

    private SiteBuilderController siteBuilderController;
    private Window parent;

    public ApplyUpdateAction(Window parent, SiteBuilderController siteBuilderController) {
        super("Apply Update");
        this.parent = parent;
        this.siteBuilderController = siteBuilderController;
        this.setEnabled(true);
    }

    /**
     * Shows the update dialog and stops Configurator once an update has been applied. An update that needs a
     * restart is refused while a database is loaded in read-only mode.
     */
    public void actionPerformed(ActionEvent e) {
        LanguageInfo languageInfo = siteBuilderController.getInternationalizationLord().getCurrentApplicationLanguageInfo();
        UpdateApplyDialog dialog = UpdateApplyDialogFactory.createDialog(parent, languageInfo, new UpdateApplyDialog.UpdateInteraction() {
            // Refusal only applies when the update restarts and a database is loaded; otherwise
            // the update always proceeds.
            public boolean aboutToApplyUpdate(boolean willRestart) {
                if (!willRestart) return true;
                if (!siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded()) return true;
               // Read-only run mode is taken to mean Configurator is running alongside WebCTRL, so
               // a restart is blocked with a message.
               if (siteBuilderController.getFoundation().getRunMode().isReadOnly()) {
                   JOptionPane.showMessageDialog(parent, "Cannot apply update and restart while running with WebCTRL.");
                   return false;
               } else {
                   return true;
               }
            }
        });

        // Configurator is stopped only when the dialog reports that an update was applied.
        if (dialog.show(false)) {
            Configurator.stop();
        }

    }


}
