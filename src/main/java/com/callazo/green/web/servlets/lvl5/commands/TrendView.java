/*
 * Resolves the trend log paths for the current report definition and node and passes them to the
 * page's finishView callback. execute builds the report definition from the request, gets a
 * TrendLogCollectionManager for the node, and turns both its found and missing path lists into
 * JavaScript arguments. The callback is invoked only if the page defines
 * currentServerPage.finishView. A CoreDatabaseException is only traced, so the page gets no
 * callback in that case, and the session is closed in finally.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.reports.ReportDefinitionFactory;
import com.callazo.green.web.reports.ReportHelper;
import com.callazo.green.web.reports.TrendLogCollectionManager;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class TrendView extends AbstractCommand {

    private static final CJTrace trace = new CJTrace(TrendView.class);

    @Override
    public void execute() {

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(webBrowserSession, 9);

            ReportDefinition reportBean = ReportDefinitionFactory.create(request);

            TrendLogCollectionManager manager = ReportHelper.getTrendPathManager(getNode(session), reportBean);

            String paths = manager.getPaths();
            // An empty list is passed as JavaScript null; otherwise the list is wrapped in single
            // quotes. The text inside is escaped for a JavaScript string.
            paths = (paths.length() > 0) ? "'" + CJIO.js(paths) + "'" : "null";

            String missingPaths = manager.getMissingPaths();
            // Missing paths use the same null-or-quoted encoding as paths.
            missingPaths = (missingPaths.length() > 0) ? "'" + CJIO.js(missingPaths) + "'" : "null";
            jScriptMessageList.addItem(new JscriptSimple("if (" + prefix_window + "currentServerPage && " + prefix_window + "currentServerPage.finishView) " + prefix_window + "currentServerPage.finishView(" + paths + "," + missingPaths + ");"));

        } catch (CoreDatabaseException e) {
            if (trace.general)
                trace.error("doDownloadAction(): cannot create a coredatasession from the wbs" + e.getMessage());
        } finally {
            if (session != null)
                session.close();
        }
    }

}
