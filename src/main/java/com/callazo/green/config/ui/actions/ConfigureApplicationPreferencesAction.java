/*
 * Opens the application Preferences dialog. It is a document-modal, tabbed OK/Cancel/Apply/Help
 * dialog built from five settings panels, four of them tied to the main frame and the web-server
 * panel to its window.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.ui.BasicBasePanel;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.ConnectionPanel;
import com.callazo.green.config.ui.FontSettingsPanel;
import com.callazo.green.config.ui.LanguageSettingsPanel;
import com.callazo.green.config.ui.OkCancelApplyHelpTabDialog;
import com.callazo.green.config.ui.PreferencesGeneralPanel;
import com.callazo.green.config.ui.SiteBuilderWebServerPanel;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ConfigureApplicationPreferencesAction extends AbstractAction {
    private ConfigMainFrame configMainFrame;

    public ConfigureApplicationPreferencesAction(ConfigMainFrame configMainFrame) {
        super("Preferences");
        this.configMainFrame = configMainFrame;
        this.setEnabled(true);
    }

    public void actionPerformed(ActionEvent e)
    {
        // The panels are created fresh on each invocation, in the listed order. Each one receives
        // the frame or its window so it can reach application state.
        OkCancelApplyHelpTabDialog dialog = new OkCancelApplyHelpTabDialog(configMainFrame.getWindow(), "Preferences", Dialog.ModalityType.DOCUMENT_MODAL,
                new BasicBasePanel[]{ new PreferencesGeneralPanel(configMainFrame),
                                      new LanguageSettingsPanel(configMainFrame),
                                      new FontSettingsPanel(configMainFrame),
                                      new ConnectionPanel( configMainFrame ),
                                      new SiteBuilderWebServerPanel( configMainFrame.getWindow() ) });

        // The size is fixed at 410 by 600 before the dialog is shown. Because the dialog is modal,
        // setVisible(true) blocks until it is closed.
        dialog.setSize(410, 600);
        dialog.setVisible(true);
    }
}
