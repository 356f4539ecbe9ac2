/*
 * Swing action that, when a database is loaded, builds the CSV device address import wizard and
 * shows it. The wizard is owned by the main window and receives the database, a new CSV importer
 * factory and the tree view lord. All importing work happens inside the wizard after it opens.
 */
package com.callazo.green.config.ui.actions.addressing;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.addressing.csv.importing.DeviceAddressImporterWizardFactory;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.addressing.csv.DeviceCSVImportWizard;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that opens the wizard for importing device addressing from a CSV file.
 *
 */
public class ImportDeviceAddressingAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
	private final ConfigMainFrame configMainFrame;

	public ImportDeviceAddressingAction(final ConfigMainFrame configMainFrame)
	{
		super("Import...");
		this.configMainFrame = configMainFrame;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
        final SiteBuilderController controller = configMainFrame.getSiteBuilderController();
		final DatabaseLord databaseLord = controller.getFoundation().getDatabaseLord();
		// Without a loaded database the click is ignored and no wizard appears.
		if (!databaseLord.isDatabaseLoaded())
			return;
		// A new factory is created on each click and passed to the wizard along with the main
		// window as its owner.
		final DeviceAddressImporterWizardFactory factory = new DeviceAddressImporterWizardFactory();
		final DeviceCSVImportWizard wizardDialog = new DeviceCSVImportWizard(configMainFrame.getWindow(), databaseLord, factory, controller.getTreeViewLord());
		wizardDialog.show();
	}
}
