/*
 * Swing action that, once a database is loaded, opens the shared device address export dialog
 * filtered to CSV files. It hands the dialog an adapter that forwards everything to a
 * DeviceAddressExporter. The dialog drives the adapter: it adds and removes device nodes, reads
 * back the current device list, and finally calls write with the chosen destination.
 */
package com.callazo.green.config.ui.actions.addressing;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.addressing.csv.exporting.DeviceAddressExporter;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.addressing.common.DeviceAddressExporterDialog;
import com.callazo.green.core.data.CoreNode;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Action that exports device addressing to a CSV file.
 *
 */
public class ExportDeviceAddressingAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
	private final ConfigMainFrame configMainFrame;

	public ExportDeviceAddressingAction(final ConfigMainFrame configMainFrame)
	{
		super("Export...");
		this.configMainFrame = configMainFrame;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final SiteBuilderController controller = configMainFrame.getSiteBuilderController();
		final DatabaseLord databaseLord = controller.getFoundation().getDatabaseLord();
		// Without a loaded database the click does nothing and no dialog is built.
		if (!databaseLord.isDatabaseLoaded())
			return;
		final DeviceAddressExporterDialog dialog = new DeviceAddressExporterDialog(databaseLord, controller.getTreeViewLord(), new ExtensionFileFilter("CSV Files", "csv"));
		// A fresh CSVExporter is created on every click, so each export starts from its own
		// exporter instance.
		dialog.show(configMainFrame.getWindow(), "Export CSV", new CSVExporter());
	}

	/**
	 * Adapter between the dialog and the CSV exporter; each method passes its argument unchanged
	 * to the one exporter it owns.
	 */
	private static class CSVExporter implements DeviceAddressExporterDialog.Functionality
	{
		private final DeviceAddressExporter exporter;

		private CSVExporter()
		{
			exporter = new DeviceAddressExporter();
		}

		@Override
		public void addNode(final CoreNode deviceNode)
		{
			exporter.addNode(deviceNode);
		}

		@Override
		public void removeNode(final CoreNode deviceNode)
		{
			exporter.removeNode(deviceNode);
		}

		@Override
		public List<CoreNode> getDevices()
		{
			return exporter.getDevices();
		}

		@Override
		public void write(final File destDir) throws IOException
		{
			exporter.write(destDir);
		}
	}
}
