/*
 * Mobile addressing export preset to version 2, so it shows the "Export v2..." label and titles
 * its dialog with "v2.0.1+".
 */
package com.callazo.green.config.ui.actions.addressing;

import com.callazo.green.config.foundation.addressing.mobile.MobileExportVersion;
import com.callazo.green.config.ui.ConfigMainFrame;

/**
 * Mobile addressing export using the version 2 job format.
 *
 */
public class ExportMobileAddressingv2Action extends ExportMobileAddressingAction
{
	public ExportMobileAddressingv2Action(final ConfigMainFrame configMainFrame) {
		super(configMainFrame, MobileExportVersion.VERSION_2);
	}
}
