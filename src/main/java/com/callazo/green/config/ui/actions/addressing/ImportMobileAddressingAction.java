/*
 * Swing action that opens the Mobile Addressing job import wizard once a database is loaded. It
 * passes the wizard the database, a new mobile importer factory, the tree view lord and a flag
 * read from the user preferences.
 */
package com.callazo.green.config.ui.actions.addressing;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.addressing.mobile.importing.DeviceAddressImporterWizardFactory;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.addressing.mobile.AddressingNodeImportWizard;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that opens the wizard for importing a Mobile Addressing job.
 *
 */
public class ImportMobileAddressingAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
	private final ConfigMainFrame configMainFrame;

	public ImportMobileAddressingAction(final ConfigMainFrame configMainFrame)
	{
		super("Import...");
		this.configMainFrame = configMainFrame;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
        final SiteBuilderController controller = configMainFrame.getSiteBuilderController();
		final DatabaseLord databaseLord = controller.getFoundation().getDatabaseLord();
		// Without a loaded database nothing happens and the preference is not read.
		if (!databaseLord.isDatabaseLoaded())
			return;
		// Reads the "Encourage Global Reference Names" preference with false as the default. The
		// stored value must be a Boolean for the cast and the unboxing into the primitive to
		// succeed.
		final boolean prefersGlobalReferenceNames = (Boolean)controller.getPreferences().get("Encourage Global Reference Names", Boolean.valueOf(false));
		final DeviceAddressImporterWizardFactory factory = new DeviceAddressImporterWizardFactory();
		final AddressingNodeImportWizard wizardDialog = new AddressingNodeImportWizard(configMainFrame.getWindow(),
                databaseLord, factory, controller.getTreeViewLord(), prefersGlobalReferenceNames);
		wizardDialog.show();
	}
}
