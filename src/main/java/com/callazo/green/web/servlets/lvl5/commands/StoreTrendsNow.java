/*
 * Asks the trend historian to store trends for the node this command targets, audits the request
 * when the audit log is running, and notifies the user. A session is opened for the node lookup
 * and closed in finally. A CoreDatabaseException only reaches the trace log, while any other
 * CJException is reported to the user with its message.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.TrendHistorianAPIs;

public class StoreTrendsNow extends AbstractCommand {

    private static final CJTrace trace = new CJTrace(StoreTrendsNow.class);

    @Override
    public void execute() {

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(webBrowserSession, 1);

            CoreNode node = getNode(session);

            //Start the store procedure
            TrendHistorianAPIs.storeTrendsNow(node, true);

            // Audit the action.
            if (AuditLog.isStarted())
                AuditLog.logComment(webBrowserSession.getOperator(),
                        webBrowserSession.getCurrentLocation(),
                        "Storing module trends for \"" + node.getDisplayName() + "\" (" + node.getReferenceName() + ")",
                        "");

            // The notification is sent only when the store call and the audit step finished
            // without an exception.
            webBrowserSession.notifyUser(6001, "");

        } catch (CoreDatabaseException e) {
            if (trace.general)
                trace.error("Cannot create a coredatasession from the wbs" + e.getMessage(), e);
        } catch (CJException ex) {
            webBrowserSession.notifyUserOfError(7002, "Exception:" + ex.getMessage());
        } finally {
            if (session != null)
                session.close();
        }
    }

}
