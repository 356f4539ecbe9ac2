/*
 * Acts on one communication connection named by the connection_name request parameter: starting or
 * stopping it, dropping all its sessions, or listing its sessions' users in a browser popup. The
 * connection_action parameter picks the branch and each success is traced. A failure from the
 * connection is traced and shown to the user as a numbered error.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.Collection;
import java.util.Iterator;

public class Connections extends AbstractCommand {

	private static final CJTrace trace = new CJTrace(Connections.class);

	private static final String CONNECTION_NAME_ATTR = "connection_name";
	private static final String CONNECTION_ACTION_ATTR = "connection_action";

	@Override
	public void execute() {
		String conn = request.getParameter(CONNECTION_NAME_ATTR);
		Connection connection = ConnectionManager.getConnection(conn);

		// Null when no connection matches the name; then no branch runs and the command does
		// nothing.
		String connectionName = connection != null ? connection.getName() : null;
		String connectionAction = request.getParameter(CONNECTION_ACTION_ATTR);

		// Default error number; a CJException carrying a positive error number replaces it.
		int errorNum = 4024;

		try {
			// Kept apart from the chain below, which has no "start" branch, so only one action
			// still runs per request.
			if (connection != null && connectionAction != null && connectionAction.equals("start")) {
				connection.start(false);
				if (trace.general) trace.info("Started connection: " + connectionName);
            }

			if (connection != null && connectionAction != null) {
				if (connectionAction.equals("stop")) {
					connection.stop(0);
					if (trace.general) trace.info("Stopped connection: " + connectionName);
                }

                else if (connectionAction.equals("disconnect")) {
					connection.disconnectAll();
					if (trace.general) trace.info("disconnected all connections for: " + connectionName);
                }

                else if (connectionAction.equals("showuserlist")) {
                    StringBuffer listOfUsers = new StringBuffer("Users on this connection: ");
                    Collection users = connection.getSessions();

                    Iterator iter = users.iterator();
                    while(iter.hasNext()) {
                        ConnectionSession cs = (ConnectionSession)iter.next();
                        // Each user goes on its own indented line, so two sessions give the
                        // heading plus two lines.
                        listOfUsers.append("\n\r   " + cs.getUser().toString());
                    }
					if (trace.general) trace.info("showing all users using connection: " + connectionName);
					// Escaped with CJIO.js because the list is embedded inside a single-quoted
					// script string.
					jScriptMessageList.addItem(new JscriptSimple("top.popup('" + CJIO.js(listOfUsers.toString()) + "' )"));
                }
			}
		} catch (CJRuntimeException ex) {

			// The action word is joined to "ing", e.g. "disconnect" gives "Failure when
			// disconnecting connection"; runtime failures keep the default error number.
			trace.error("Failure when " + connectionAction + "ing connection " + connectionName, ex);
			webBrowserSession.notifyUserOfError(errorNum, "Failure when " + connectionAction + "ing connection \"" + connectionName + "\" - " + ex.getMessage());

		} catch (CJException ex) {

			trace.error("Failure when " + connectionAction + "ing connection " + connectionName, ex);
            // Zero or a negative error number from the exception keeps the default.
            if (ex.getErrorNumber() > 0 ) errorNum = ex.getErrorNumber();
			webBrowserSession.notifyUserOfError(errorNum, "Failure when " + connectionAction + "ing connection \"" + connectionName + "\" - " + ex.getMessage());
		}

	}
}
