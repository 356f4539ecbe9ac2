/*
 * Saves the open database from a menu click on a background SwingWorker. The status bar shows a
 * wait cursor from the click until the worker finishes. Any prompt that arises during the save
 * goes through a SwingCloseDatabaseInteraction owned by the parent window.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.ui.SwingCloseDatabaseInteraction;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SaveDatabaseAction extends AbstractAction
	implements AbstractEnableDisableLord.Enableable
{
	private Window parent;
    private SiteBuilderController siteBuilderController;

	public SaveDatabaseAction(Window parent, SiteBuilderController siteBuilderController)
	{
		super("Save");
		this.parent = parent;
		this.siteBuilderController = siteBuilderController;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The wait cursor is started on the clicking thread before the worker begins, and
		// finished() ends it.
		siteBuilderController.getStatusBar().beginWaitCursor();
		SwingWorker worker = new SwingWorker() {
		    public Object construct() {
				// save the database off the event thread

				siteBuilderController.getFoundation().getDatabaseLord().save(true, new SwingCloseDatabaseInteraction(parent));
				// finished() does not read this result.
				return "";
		    }
		    public void finished() {
		    	siteBuilderController.getStatusBar().endWaitCursor();
		    }
		};
		worker.start();
	}
}
