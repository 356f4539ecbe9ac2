/*
 * Resets the address and network binding tables of the connection that serves the current location
 * and reports the outcome in a browser popup.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class ResetBindings extends AbstractCommand {
    @Override
    public void execute() {
        String result;
        CoreNode node = webBrowserSession.getCurrentLocation();
        try
            {
			CoreNode connectionPoint;
            Connection conn;
            connectionPoint = node.findMyConnectionPoint();
            conn = ConnectionManager.getConnection(connectionPoint);
            // A missing connection and a stopped one give the same message, and no reset is
            // attempted for either.
            if (conn == null || conn.getState() == Connection.STOPPED)
			{
				result = "Connection is STOPPED";
			}
			else
			{
				StaticBindingUtility.resetAddressAndNetworkBindingTables(conn);
				result = "Bindings reset for " + conn.getName();
			}
			}
		catch (CJException e)
			{
			// A CJException from any step in the try becomes the popup text, prefixed with "Reset
			// bindings failed: ".
			result = "Reset bindings failed: "+ e.getMessage();
		}
        // Each outcome is escaped and shown through the same top-level popup.
        jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(result) + "\")"));
    }
}
