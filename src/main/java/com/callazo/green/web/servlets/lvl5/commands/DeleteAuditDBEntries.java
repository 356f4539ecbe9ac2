/*
 * Runs the audit database's automatic deletion at once and, on success, calls
 * finishDeleteAuditDBEntriesNow in the browser window.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class DeleteAuditDBEntries extends AbstractCommand {
    private static final CJTrace trace = new CJTrace(DeleteAuditDBEntries.class);

	public void execute() {
        try
        {
            AuditDB.doAutoDeleteNow();
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "finishDeleteAuditDBEntriesNow()"));
        }
        catch (CJException e)
        {
            // On a CJException the window callback is skipped; the error is traced and shown to
            // the user as error 2000 with the exception text.
            String msg = "Unable to delete audit log databaseentries: ";
            trace.error(msg + e);
            webBrowserSession.notifyUserOfError(2000, msg + e);
        }
	}
}
