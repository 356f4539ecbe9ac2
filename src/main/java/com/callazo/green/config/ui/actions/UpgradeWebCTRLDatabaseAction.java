/*
 * Menu action that starts the database upgrade wizard, with its label built from ConfigResource.
 * Each invocation starts a SwingWorker whose construct builds an UpgradeDatabaseEditor from the
 * controller's database lord, user session and run mode. It then wraps the wizard in a Swing
 * interaction tied to the main frame, initialises the editor with that interaction and runs the
 * wizard. The worker returns null because no result is used.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.foundation.services.upgradedatabase.UpgradeDatabaseEditor;
import com.callazo.green.config.foundation.services.upgradedatabase.UpgradeDatabaseWizard;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.upgradewizard.SwingUpgradeDatabaseInteraction;
import com.callazo.green.config.utility.ConfigResource;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class UpgradeWebCTRLDatabaseAction extends AbstractAction implements AbstractEnableDisableLord.Enableable {
    private ConfigMainFrame configMainFrame;

    public UpgradeWebCTRLDatabaseAction(ConfigMainFrame configMainFrame) {
        this.configMainFrame = configMainFrame;
        // The name is set through putValue because the no-argument AbstractAction constructor
        // gives no label.
        setText();
    }

    private void setText() {
        putValue(Action.NAME, "Upgrade " + ConfigResource.IDS_MENU_UPGRADE_WEBCTRL);
    }

    public void actionPerformed(ActionEvent e) {
        UpgradeDatabase();
    }

    /**
     * Public so it can be called without an ActionEvent; each call creates and starts a new
     * worker.
     */
    public void UpgradeDatabase()
    {
        final SwingWorker worker = new SwingWorker()
        {
            public Object construct()
            {
                UpgradeDatabaseEditor editor;
                editor = new UpgradeDatabaseEditor(configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord(), configMainFrame.getSiteBuilderController().getUserSession(),configMainFrame.getSiteBuilderController().getFoundation().getRunMode());
                UpgradeDatabaseWizard wizard = new UpgradeDatabaseWizard();
                SwingUpgradeDatabaseInteraction swingUpgradeDatabaseInteraction = new SwingUpgradeDatabaseInteraction(configMainFrame, wizard);
                // The same interaction object goes to both the editor and the wizard, and the
                // editor is initialised before the wizard's upgradeDatabase runs.
                editor.initialize(swingUpgradeDatabaseInteraction);
                wizard.upgradeDatabase(editor, swingUpgradeDatabaseInteraction);
                return null;

            }
        };
        worker.start();
    }
}
