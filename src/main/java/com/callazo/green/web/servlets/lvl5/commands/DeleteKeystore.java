/*
 * Deletes the connection keystore named by the ref parameter for the current web session and
 * reports the outcome to the browser window through success, or failed with the exception message
 * escaped by CJIO.js.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.connection.BACnetSCConnectionKeystore;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class DeleteKeystore extends AbstractCommand {
	@Override
	public void execute() {
		String ref = request.getParameter("ref");

		try {
			new BACnetSCConnectionKeystore(ref).deleteKeystore(webBrowserSession);
			jScriptMessageList.addItem(new JscriptSimple(prefix_window + "success()"));
		} catch (Exception e) {
			jScriptMessageList.addItem(new JscriptSimple(prefix_window + "failed(\"" + CJIO.js(e.getMessage()) + "\")"));
		}
	}
}
