/*
 * Rewrites the default daylight saving entries, using the discovered time zone when time zone
 * override is on and the default rule otherwise. It then audits the change with no location and
 * runs the daylight savings post-commit processing on the browser session's data session. A
 * CoreDatabaseException is logged as a fault and skips the remaining steps.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.web.coreaccess.commitprocessors.PostcommitDaylightSavings;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class UpdateDstDates extends AbstractCommand {
    @Override
    public void execute() {
        try {
            if (DiscoveryUtility.isOverridingTimeZone()) {
                CoreDatabaseServer.setDefaultDSTentries(DiscoveryUtility.getTimeZone(webBrowserSession.getCoreDataSession()));
            } else {
                CoreDatabaseServer.setDefaultDSTentries();
            }
            AuditLog.logComment(webBrowserSession.getOperator(), null, "Daylight savings time dates have been updated for the next 10 years");

            // also run the daylight savings post-commit processing
            PostcommitDaylightSavings activity = new PostcommitDaylightSavings();
            activity.process(webBrowserSession.getCoreDataSession());

        } catch (CoreDatabaseException e) {
            CJProduct.logFault("UpdateDstDates failed", e);
        }
        // Queued after the try block, so the client's finishUpdateDSTDates runs whether or not the
        // update failed.
        jScriptMessageList.addItem(new JscriptSimple(prefix_window + "finishUpdateDSTDates()"));
    }
}
