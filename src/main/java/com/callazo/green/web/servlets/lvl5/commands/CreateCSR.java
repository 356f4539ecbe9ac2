/*
 * Sets the certificate distinguished name on the connection keystore named by the ref parameter
 * from the cert_cn, cert_ou, cert_o, cert_l, cert_s and cert_c parameters, then generates a
 * certificate signing request and passes its escaped text to setCsrText in the browser window. Any
 * exception goes to failed instead, with its message escaped.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.connection.BACnetSCConnectionKeystore;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class CreateCSR extends AbstractCommand {
	@Override
	public void execute() {
		String ref = request.getParameter("ref");

		try {
			BACnetSCConnectionKeystore connectionKeystore = new BACnetSCConnectionKeystore(ref);
			connectionKeystore.setDname(webBrowserSession,
					request.getParameter("cert_cn"), request.getParameter("cert_ou"), request.getParameter("cert_o"),
					request.getParameter("cert_l"), request.getParameter("cert_s"), request.getParameter("cert_c"));
			String csrText = new BACnetSCConnectionKeystore(ref).generateCSR();
			jScriptMessageList.addItem(new JscriptSimple(prefix_window + "setCsrText(\"" + CJIO.js(csrText) + "\")"));
		} catch (Exception e) {
			jScriptMessageList.addItem(new JscriptSimple(prefix_window + "failed(\"" + CJIO.js(e.getMessage()) + "\")"));
		}
	}
}
