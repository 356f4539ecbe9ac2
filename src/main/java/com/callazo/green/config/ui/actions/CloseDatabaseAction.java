/*
 * Closes the open database and ends the user session on a SwingWorker, with the status bar showing
 * a wait cursor from the click until the worker finishes.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.ui.SwingCloseDatabaseInteraction;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CloseDatabaseAction extends AbstractAction implements AbstractEnableDisableLord.Enableable {

    private static final CJTrace trace = new CJTrace(CloseDatabaseAction.class);
    private Window parent;
    private SiteBuilderController siteBuilderController;
    public CloseDatabaseAction( Window parent, SiteBuilderController siteBuilderController) {
        super("Close");
        this.parent = parent;
        this.siteBuilderController = siteBuilderController;
        // The action starts disabled; this class never enables it.
        this.setEnabled(false);
    }

    /**
     * Closes the database and the user session on a separate thread, showing the wait cursor until done.
     */
    public void actionPerformed(ActionEvent e) {
        // The wait cursor starts here on the calling thread and ends only in finished(). It
        // therefore spans both the database close and the session close.
        siteBuilderController.getStatusBar().beginWaitCursor();

        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                if (trace.general) { trace.info("Begining to unload document."); }

                // The database is closed first, with a Swing interaction parented to the window
                // and the current run mode. Only after that is the user session closed.
                siteBuilderController.getFoundation().getDatabaseLord().closeDatabase(new SwingCloseDatabaseInteraction(parent),
                        siteBuilderController.getFoundation().getRunMode());
                siteBuilderController.closeUserSession();
                return "";
            }

            // finished() runs once construct() has returned, and only then is the wait cursor
            // removed.
            public void finished() {
                if (trace.general) { trace.info("Document has been unloaded."); }
                siteBuilderController.getStatusBar().endWaitCursor();
            }
        };
        worker.start();
    }
}
