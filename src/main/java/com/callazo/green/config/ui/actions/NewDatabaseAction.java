/*
 * Menu action labelled "New..." that blocks the main frame and runs the new database wizard inside
 * a SwingWorker. The worker builds a NewDatabaseEditor from the foundation's database lord, the
 * user session and the run mode, pairs it with a Swing interaction for the dialogs, and starts the
 * wizard. The worker unblocks the frame after the wizard returns.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.foundation.services.newdatabase.NewDatabaseEditor;
import com.callazo.green.config.foundation.services.newdatabase.NewDatabaseWizard;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.newwizard2.SwingNewDatabaseInteraction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class NewDatabaseAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{

    private ConfigMainFrame configMainFrame;

    public NewDatabaseAction(ConfigMainFrame configMainFrame)
    {
        super("New...");
        this.configMainFrame = configMainFrame;
    }

    public void actionPerformed(ActionEvent e)
    {
        /*
         * Block the main frame while the wizard runs
         */
        configMainFrame.block(true);
        SwingWorker worker = new SwingWorker()
        {
            public Object construct()
            {

                // The editor is created and initialized inside construct, so all database setup
                // runs in the worker rather than in actionPerformed.
                NewDatabaseEditor editor = new NewDatabaseEditor();
                editor.initialize(configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord(), configMainFrame.getSiteBuilderController().getUserSession(), configMainFrame.getSiteBuilderController().getFoundation().getRunMode());
                SwingNewDatabaseInteraction swingNewDatabaseInteraction = new SwingNewDatabaseInteraction(configMainFrame);
                NewDatabaseWizard wizard = new NewDatabaseWizard();
                wizard.startWizard(editor, swingNewDatabaseInteraction);
                // Unblocking inside construct, after startWizard returns, keeps the frame blocked
                // for the whole wizard run rather than only until the worker starts.
                configMainFrame.block(false);
                return null;
            }
        };
        worker.start();

    }
}
