/*
 * Fetches the current logs from the device that owns the current location and shows them, or an
 * explanation, in a browser popup. When the location's connection is a NoConnectConnection a fixed
 * message is shown instead of contacting the device. Device text is stripped of unprintable
 * characters and escaped before going into the script.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.ModstatRequest;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.fwex.FWEXDeviceLogs;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class DeviceLog extends AbstractCommand {
	private static final int NUMBER_OF_TRIES = 3;

	@Override
	public void execute() {
		CoreNode node = webBrowserSession.getCurrentLocation();
		String result;

		try {
			FWEXDeviceLogs deviceLogs = new FWEXDeviceLogs();
			CoreNode device = node.findMyDevice();
			Connection connect = ConnectionManager.connectTo(node).getConnection();
			if (connect instanceof NoConnectConnection) {
				result = "Device Log is unavailable while using No Connect Connection.";
			}
			else {
				// NUMBER_OF_TRIES, 3, is passed to the reader.
				result = deviceLogs.readCurrentLogsFromDevice(device, NUMBER_OF_TRIES);
				result = ModstatRequest.filterUnprintable(result);
			}

		}
		catch (CJException e) {
			// Failures still reach the popup, as the exception message after a fixed prefix.
			result = "Cannot get device logs: " + e.getMessage();
		}

		jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(result) + "\")"));
	}
}
