/*
 * Opens the dialog that scans for new device drivers. Each click builds a new dialog and a new
 * ReloadDriversEditor from the user session and the main database session, and shows the dialog
 * with that editor.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.services.ReloadDriversEditor;
import com.callazo.green.config.ui.UpdateDriversDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ScanForNewDeviceDriversAction extends AbstractAction
	implements AbstractEnableDisableLord.Enableable
{
    private SiteBuilderController siteBuilderController;
	private Window parent;

    public ScanForNewDeviceDriversAction(Window parent, SiteBuilderController siteBuilderController)
	{
		super("Scan For New Device Drivers");
		this.parent = parent;
		this.siteBuilderController = siteBuilderController;
	}

	public void actionPerformed(ActionEvent e)
	{
        UpdateDriversDialog dialog = new UpdateDriversDialog(siteBuilderController, parent);
		// The editor works on the main database session, the same one the tree views show.
		ReloadDriversEditor editor = new ReloadDriversEditor(siteBuilderController.getUserSession(), siteBuilderController.getFoundation().getDatabaseLord().getSession());
		dialog.show(editor);
	}
}
