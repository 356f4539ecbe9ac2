/*
 * Imports a PEM certificate into the keystore named by the ref parameter and reports the outcome
 * to the page with success() or failed(message).
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.connection.BACnetSCConnectionKeystore;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class ImportCert extends AbstractCommand {

    @Override
    public void execute() {
        String ref = request.getParameter("ref");
        String pem = request.getParameter("pem");

        try {
            // A false result is treated as a duplicate and joins any other exception in the catch.
            // There the message is escaped with CJIO.js before it goes inside the quoted string.
            if(! new BACnetSCConnectionKeystore(ref).importCert(webBrowserSession, pem)){
                throw new Exception("Certificate already exists");
            }
            jScriptMessageList.addItem(new JscriptSimple( prefix_window + "success()"  ));
        } catch(Exception e) {
            jScriptMessageList.addItem(new JscriptSimple( prefix_window + "failed(\"" + CJIO.js(e.getMessage()) + "\")"  ));
        }

    }
}
