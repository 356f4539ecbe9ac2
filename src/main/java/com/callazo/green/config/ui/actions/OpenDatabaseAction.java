/*
 * Menu action labelled "Open..." that opens a database through the open database wizard. It blocks
 * the frame, then builds the wizard, a Swing interaction and an editor seeded with the last
 * database name from the INI file. If the editor fails to initialize, the frame is unblocked and
 * nothing else happens. Otherwise the current user session is closed and a SwingWorker runs
 * wizard.openDatabase, unblocking the frame when that returns.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseWizard;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.openwizard2.SwingOpenDatabaseInteraction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class OpenDatabaseAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{

    private ConfigMainFrame configMainFrame;
    private SiteBuilderController siteBuilderController;

    public OpenDatabaseAction(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController)
    {
        super("Open...");
        this.configMainFrame = configMainFrame;
        this.siteBuilderController = siteBuilderController;
    }

    public void actionPerformed(ActionEvent e)
    {
        configMainFrame.block(true);
        final OpenDatabaseWizard wizard = new OpenDatabaseWizard();
        final SwingOpenDatabaseInteraction interaction = new SwingOpenDatabaseInteraction(configMainFrame, wizard);
        // Reads key lastDatabase in section Configurator; the null default means the editor
        // receives null when the key is absent.
        final String lastDatabase = siteBuilderController.getINIFile().getString(
            "Configurator",
            "lastDatabase", null);

        final OpenDatabaseEditor editor = new OpenDatabaseEditor(lastDatabase, siteBuilderController.getFoundation().getDatabaseLord(),
                                                                 siteBuilderController.getUserSession(),
                                                                 siteBuilderController.getFoundation().getRunMode(), interaction);
        // Initialization runs before the session is closed, so a false result leaves the current
        // user session open and only unblocks the frame.
        if (!editor.initialize())
        {
            configMainFrame.block(false);
            return;
        }

        siteBuilderController.closeUserSession();

        SwingWorker worker = new SwingWorker()
        {
            public Object construct()
            {
                // The frame is unblocked only after openDatabase returns, so it stays blocked for
                // the whole open.
                wizard.openDatabase(editor, interaction);
                configMainFrame.block(false);
                return null;
            }
        };
        worker.start();
    }

}
