/*
 * Deletes a node for the web request and then sends the main frame back to an action-set view.
 * Without a location parameter it deletes the current location, which must be a dynamically
 * created report or trend graph, writes its own audit comment and tells change listeners. With
 * one, it deletes the node with that id if the session holds the needed privilege. Missing
 * privileges and exceptions are reported to the user and end the command before any navigation.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.Change;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.Arrays;

public class DeleteNode extends AbstractCommand {

	public void execute() {
		CoreDataSession session = null;
        String url = "";
		boolean skipNavigate = false;

		
		try {
			// A missing or non-"true" value gives false, so navigation happens by default.
			skipNavigate = Boolean.valueOf(request.getParameter("skipNavigate"));
			session = CoreDataSession.open(webBrowserSession, 1);
			if (request.getParameter("location") == null) {
				CoreNode node = session.getCorrespondingCoreNode(webBrowserSession.getCurrentLocation());
				// Taken before the delete; the grandparent is where the audit comment and the
				// change notice are attached.
				CoreNode treeLocation = node.getParent().getParent();
				if (node.hasFuncPriv(215) && node.getFlag(CoreNode.IS_DYNAMICALLY_CREATED)) {
					if (AuditLog.isStarted()) {
						// Session auditing is off for the delete and is turned back on only after
						// the comment below is written.
						session.setAuditEnabled(false);
                    }
					// Read before the delete; the node must be a CoreReportNode here or the cast
					// throws, which the catch reports as error 2000.
					boolean isTrend = ((CoreReportNode)node).isTrendGraph();
					node.delete();
					session.commit();
					ActionSet actionSet = webBrowserSession.getLocationObject().getCurrentActionSet();
					actionSet.refresh(session);
					url = LocationRequest.encodeLocationUri(webBrowserSession.getLocationObject().getTreeLocationNode(session), "action-set", null, null, null, null);
					if (AuditLog.isStarted()) {
						AuditLog.logComment(webBrowserSession.getOperator(), treeLocation, "Deleted report / custom trend graph \"" + node.getDisplayName() + "\" (" + node.getReferenceName() + ")");
						session.setAuditEnabled(true);
                    }
					notifyListeners(treeLocation, isTrend ? ChangeProperty.HAS_TREND_GRAPH : ChangeProperty.HAS_REPORT);
				}
				else {
					webBrowserSession.notifyUser(2011, "");  //2011 means "you have no permission"
						return;
				}
			}
			else {
				// This branch leaves url empty, so unless skipNavigate is set the pane is
				// navigated with an empty address.
				CoreNode node = session.getNode(Long.parseLong(request.getParameter("location")));
				if (webBrowserSession.hasFunctionalPrivilege(214) && node.getNodeType() != 5) {
					node.delete();
					session.commit();
				}
				else {
					webBrowserSession.notifyUser(2011, "");  //2011 means "you have no permission"
					return;
				}
			}
		}
		catch (Exception e) {
			// The finally block closes the session before this return, and no navigation script is
			// queued.
			webBrowserSession.notifyUserOfError(2000, "Exception:" + e);
			return;
		}
		finally {
			if (session != null){
				session.close();
            }
		}
		// Runs only after the session is closed and every failure path has returned.
		if (!skipNavigate) {
			jScriptMessageList.addItem(new JscriptSimple(prefix_main + "setActionButtonState(true)"));
			jScriptMessageList.addItem(new JscriptSimple(prefix_main + "navigateActionPane('" + url + "')"));
		}
	}


	/**
	 * Publishes one change carrying the given property for the tree location's database id.
	 */
	private void notifyListeners(CoreNode treeLocation, ChangeProperty property) {
		Change change = new Change(treeLocation.getDbidObject(), property);

		ChangeWatchContext.propertyChanged(Arrays.asList(change));

	}
}
