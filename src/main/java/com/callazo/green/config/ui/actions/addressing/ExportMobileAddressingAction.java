/*
 * Swing action that opens the shared export dialog for Mobile Addressing job files, filtered to
 * the "job" extension, in a job format version fixed at construction. The version decides three
 * things: the menu label, the minimum app version shown in the dialog title, and the format handed
 * to AddressingNodeExporter through the NodeExporter adapter. Writing stamps the job with the
 * current time.
 */
package com.callazo.green.config.ui.actions.addressing;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.addressing.mobile.MobileExportVersion;
import com.callazo.green.config.foundation.addressing.mobile.exporting.AddressingNodeExporter;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.addressing.common.DeviceAddressExporterDialog;
import com.callazo.green.core.data.CoreNode;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Action that exports device addressing as a Mobile Addressing job file.
 *
 */
public class ExportMobileAddressingAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
	private final ConfigMainFrame configMainFrame;
    private final MobileExportVersion version;

    public ExportMobileAddressingAction(final ConfigMainFrame configMainFrame) {
        // The one-argument constructor defaults to version 1, which gives the label "Export...".
        this(configMainFrame, MobileExportVersion.VERSION_1);
    }

	public ExportMobileAddressingAction(final ConfigMainFrame configMainFrame, MobileExportVersion version)
	{
		// Only a version number of exactly 2 gets the "Export v2..." label; any other number falls
		// back to "Export...".
		super(version.version() == 2 ? "Export v2..." : "Export...");
        this.version = version;
        this.configMainFrame = configMainFrame;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final SiteBuilderController controller = configMainFrame.getSiteBuilderController();
		final DatabaseLord databaseLord = controller.getFoundation().getDatabaseLord();
		if (!databaseLord.isDatabaseLoaded())
			return;
		final DeviceAddressExporterDialog dialog = new DeviceAddressExporterDialog(databaseLord, controller.getTreeViewLord(), new ExtensionFileFilter("Mobile Addressing Job", "job"));
        // With version 2 the title reads "Export for Mobile Addressing v2.0.1+"; every other
        // version keeps "v1.0.1+".
        String minimumVersion = "1.0.1+";
        if (version.version() == 2)
            minimumVersion = "2.0.1+";
		dialog.show(configMainFrame.getWindow(), "Export for Mobile Addressing v"+ minimumVersion, new NodeExporter(version));
	}

	/**
	 * Adapter built per click with the chosen version; its methods delegate to the exporter, and
	 * write adds a timestamp.
	 */
	private static class NodeExporter implements DeviceAddressExporterDialog.Functionality
	{
		private final AddressingNodeExporter exporter;

		public NodeExporter(MobileExportVersion version)
		{
			exporter = new AddressingNodeExporter(version);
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
			// The date is taken when write is called, not when the dialog opened, so it records
			// when the file was written.
			exporter.write(destDir, new Date());
		}
	}
}
