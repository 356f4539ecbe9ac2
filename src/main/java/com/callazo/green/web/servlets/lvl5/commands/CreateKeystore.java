/*
 * Sets the distinguished name from the cert_cn, cert_ou, cert_o, cert_l, cert_s and cert_c
 * parameters on the connection keystore named by the ref parameter, then creates the keystore.
 * Success calls success in the browser window; any exception calls failed with its message escaped
 * for JavaScript.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.connection.BACnetSCConnectionKeystore;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class CreateKeystore extends AbstractCommand {
	@Override
	public void execute() {
		String ref = request.getParameter("ref");

		try {
			BACnetSCConnectionKeystore connectionKeystore = new BACnetSCConnectionKeystore(ref);
			connectionKeystore.setDname(webBrowserSession,
					request.getParameter("cert_cn"), request.getParameter("cert_ou"), request.getParameter("cert_o"),
					request.getParameter("cert_l"), request.getParameter("cert_s"), request.getParameter("cert_c"));
			connectionKeystore.createKeystore(webBrowserSession);
			jScriptMessageList.addItem(new JscriptSimple(prefix_window + "success()"));
		} catch (Exception e) {
			jScriptMessageList.addItem(new JscriptSimple(prefix_window + "failed(\"" + CJIO.js(e.getMessage()) + "\")"));
		}
	}
}
