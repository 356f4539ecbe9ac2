/*
 * Creates a report or trend graph under the current location from a report definition built from
 * the request, or, when save is "true", saves the report design to a file. After a create the
 * instance is committed, the action set refreshed, change listeners notified, and the browser sent
 * to the new item. Save outcomes go back to the browser as script calls.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.Change;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.report.layout.ReportCoreInstanceCreator;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.reports.ReportDefinitionFactory;
import com.callazo.green.web.reports.ReportHelper;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.Arrays;

public class Create extends AbstractCommand {
	private static final CJTrace trace = new CJTrace(Create.class);

	public void execute() {
		String url = "";
		CoreDataSession session = null;
		ReportDefinition reportBean = null;

		reportBean = ReportDefinitionFactory.create(request);

		try {
			boolean isTrendGraphReport = "~trendgraph".equals(reportBean.getParentRefName());
			// A trend graph ORs in 8, so the flags 5 become 13.
			int openFlags = 5;
			if (isTrendGraphReport) {
				openFlags |= 8;
			}

			session = CoreDataSession.open(webBrowserSession, openFlags);
			CoreNode node = getNode(session);

			// The parameter is URL-decoded first; a missing or any other value means create rather
			// than save.
			boolean saveAsFile = "true".equals(CJIO.urlQueryToString(request.getParameter("save")));

			if (saveAsFile) {
				try {
					boolean overwriteExisting = "true".equals(CJIO.urlQueryToString(request.getParameter("overwrite")));
					new ReportHelper(webBrowserSession.getCoreDataSession()).saveReportDesignFile((CoreReportNode)node, overwriteExisting);
					jScriptMessageList.addItem(new JscriptSimple("saveReportComplete(true)"));
				}
				catch (ReportCoreInstanceCreator.DuplicateFileException dupex) {
					jScriptMessageList.addItem(new JscriptSimple("saveReportConfirmOverwrite()"));
					return;
				}
				catch (Exception e) {
					// Any other save failure is logged as a fault and reported as an unsuccessful
					// save.
					CoreProduct.logFault("Failed to save custom report", e);
					jScriptMessageList.addItem(new JscriptSimple("saveReportComplete(false)"));
					return;
				}
			}
			else {
				CoreReportNode reportNode = ReportHelper.createReportInstance(node, reportBean);
				node.getSession().commit();
				webBrowserSession.getLocationObject().getCurrentActionSet().refresh(node.getSession());

				node = webBrowserSession.getLocationObject().getTreeLocationNode(node.getSession());
				// Also counts as a trend graph when the created node's definition ends in
				// "~trendgraph", even if the parent reference name did not match.
				isTrendGraphReport = isTrendGraphReport || reportNode.getAttribute(CoreNode.DEFINITION).endsWith("~trendgraph");
				notifyListeners(node, isTrendGraphReport);

				String action = isTrendGraphReport ? "trends" : "reports";
				String facet = null;
                // Only a parent reference name starting with "~custom" opens the design facet;
                // otherwise facet stays null.
                if (reportBean.getParentRefName() != null && reportBean.getParentRefName().indexOf("~custom") == 0) {
					facet = "design";
                }

				url = LocationRequest.encodeLocationUri(node, "action-set", action, reportBean.getCategoryDefName(), reportBean.getRefName(), facet);
				jScriptMessageList.addItem(new JscriptSimple(prefix_main + "navigateActionPane('" + url + "')"));
            }
		} catch (InvalidLocationException e) {
			// Rethrown unchecked, after the finally block has closed the session.
			throw new CJRuntimeException("Problem refreshing action set after adding a report/trend graph" + e.toString());
		} catch (CoreDatabaseException e) {
			// Database failures are only traced, and only with general tracing on; the browser
			// gets no script.
			if (trace.general) {
				trace.error("doDownloadAction(): cannot create a coredatasession from the wbs" + e.getMessage());
			}
		}
		finally {
			if (session != null) {
				session.close();
			}
		}
	}



	/**
	 * Publishes one change on the tree location's database id, flagged HAS_TREND_GRAPH or
	 * HAS_REPORT.
	 */
	private void notifyListeners(CoreNode treeLocation, boolean isTrendGraph) {
		Change change = new Change(treeLocation.getDbidObject());

		if (isTrendGraph) {
			change.add(ChangeProperty.HAS_TREND_GRAPH);
		} else {
			change.add(ChangeProperty.HAS_REPORT);
		}

		ChangeWatchContext.propertyChanged(Arrays.asList(change));
	}
}
