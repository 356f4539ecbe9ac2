/*
 * Records a "Printed page" comment with the operator and current location in the audit log, but
 * only once the audit log has been started.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.core.data.AuditLog;

/**
 * Logs the event in the audit log
 */
public class Print extends AbstractCommand {

    public void execute(){

        if (AuditLog.isStarted())
        {
            AuditLog.logComment(webBrowserSession.getOperator(), webBrowserSession.getCurrentLocation(), "Printed page", "");
        }

    }
}
