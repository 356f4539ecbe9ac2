/*
 * Deletes the certificate with the given alias from the connection keystore named by the ref
 * parameter, then calls success in the browser window, or failed with the escaped exception
 * message if anything throws.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.connection.BACnetSCConnectionKeystore;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class DeleteCert extends AbstractCommand {
	@Override
	public void execute() {
		String ref = request.getParameter("ref");
		String alias = request.getParameter("alias");

		try {
			new BACnetSCConnectionKeystore(ref).deleteCert(webBrowserSession, alias);
			jScriptMessageList.addItem(new JscriptSimple(prefix_window + "success()"));
		} catch (Exception e) {
			jScriptMessageList.addItem(new JscriptSimple(prefix_window + "failed(\"" + CJIO.js(e.getMessage()) + "\")"));
		}
	}
}
