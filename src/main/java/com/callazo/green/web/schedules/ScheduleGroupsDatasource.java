package com.callazo.green.web.schedules;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.Change;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.NetworkTaskMonitorProgressComplete;
import com.callazo.green.core.sched.ScheduleGroupAuditor;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.cjx.CoreDatasource;
import com.callazo.green.web.cjx.CoreLinearHdsMapEntry;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.valuebinders.Committer;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom HDjTable Datasource for Schedules Group members.
 */
public class ScheduleGroupsDatasource extends CoreDatasource implements Committer {
    private static final CJTrace trace = new CJTrace(ScheduleGroupsDatasource.class);

    /**
     * A list of nodes to be downloaded
     */
    private List<CoreNode> downloadList;

    /**
     * List of change notifications
     */
    List changeNotifications = new ArrayList();

    ScheduleGroupAuditor auditor;

    PrimitiveAssociator associator;

    /**
     * Each instance holds one auditor, one download list and one change queue, so it is meant to
     * serve a single edit session; starting the audit here attaches it to the session of the
     * associator's node before any row callback runs.
     */
    public ScheduleGroupsDatasource(XmlTemplate valueDefinition, PrimitiveAssociator associator) {
        super(valueDefinition, associator);
        this.downloadList = new ArrayList<CoreNode>();
        this.associator = associator;
        startAudit(associator.getNode());
    }

    /**
     * This is a hook that intercepts the data out to the client.
     * Intercept the data when downloading
     * @param assoc a reference to a Association object
     * @param qparms The parameters pass to qhdstable
     */
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {

        // Only the presence of the "download" parameter matters; its value is never read.
        QueryParameter isDownload = qparms.getParameter("download");

        if (isDownload != null) {
            UserSession userSession = this.getAssociator().getCoreDataSession().getUserSession();
            NetworkTaskMonitorProgressComplete progress = new NetworkTaskMonitorProgressComplete(userSession);
            Downloader downloader = new Downloader(progress, userSession);
            try {
                // Every node queued by markRowForDownload since the last download request gets a
                // recursive schedule resume; an empty list still answers true.
                for (CoreNode node : downloadList) {
                    downloader.
                                    getResumeAction(TaskSet.SCHEDULES).
                                    performActionRecursively
                                                    (node, Downloader.AFFECTED_SCHEDULES);
                }
            } catch (IllegalNetworkTaskException e) {
                // One failing node stops the loop, so nodes after it are not resumed, but the
                // finally block still empties the list.
                return "<RESPONSE>false</RESPONSE>";
            } finally {
                // The list is cleared on success and failure alike, so a failed download is not
                // retried by the next request unless rows are edited again.
                downloadList.clear();
                downloader.closeOnComplete();
            }
        } else {
            // Requests without the download parameter are normal data reads and touch neither the
            // download list nor the downloader.
            return super.getValue(assoc, qparms);
        }
        return "<RESPONSE>true</RESPONSE>";
    }

    /**
     * This callback is made when a row is being updated.
     *
     * @param updateTransaction the Atomic Transaction object in which the <row>
     *                          elements are located.
     * @param myRow             the row object being updated
     * @return boolean  if it returns true, update() method will be called; if it returns false,
     *         only commit() method is called.
     * @throws com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException
     *          if a custom exception occurs
     */

    public boolean updateRowCallback(OperationUpdate updateTransaction, HierarchicalDatasetRow myRow) throws AbstractDataSourceCallbackException {
        // The superclass callback runs first so the row's mapping already points at the member
        // node that is read below.
        boolean retVal = super.updateRowCallback(updateTransaction, myRow);

        CoreLinearHdsMapEntry coreHdsMapEntry = (CoreLinearHdsMapEntry) myRow.getDataSourceMapping();
        CoreNode memberNode = coreHdsMapEntry.getMappedCoreNode();

        //Queue a change notification for the member's target and keep the target node
        CoreNode memberGroupNode = updateChangeList(memberNode);

        //Start Auditing
        ScheduleGroupAuditor aud = startAudit(memberNode);
        // Only an update that the auditor counts as a member add queues a download; other field
        // edits are audited without one.
        if (aud.isMemberAdd(memberNode)) {
            markRowForDownload(memberNode);
        }

        // memberGroupNode can be null here when the member's target is gone.
        aud.appendMemberAddUpdateDetail(memberGroupNode, memberNode);
        return retVal;
    }

    /**
     * This callback is made when a row is being added.
     * This function returns the HierarchicalDatasetRow object which was added.
     *
     * @param atomicAddTransaction the Atomic Transaction object in which the <rows> element is located.
     * @param parentTable          the hdsTable object to which the row is added.
     * @return the row as an object after it is added to the HierarchicalDatasetTable
     * @throws com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException
     *          if a custom exception occurs
     */

    public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable) throws AbstractDataSourceCallbackException {
        // The row must be created by the superclass before its mapping can name the new member
        // node.
        HierarchicalDatasetRow row = super.addRowCallback(atomicAddTransaction, parentTable);

        CoreLinearHdsMapEntry coreHdsMapEntry = (CoreLinearHdsMapEntry) row.getDataSourceMapping();
        CoreNode memberNode = coreHdsMapEntry.getMappedCoreNode();

        // The new member is recorded in the audit before the change is queued; unlike an update,
        // an add queues no download.
        startAudit(memberNode).addMember(memberNode);
        updateChangeList(memberNode);
        return row;
    }

    /**
     * This callback is made when a row is being deleted.
     * This method returns whether or not a row can be deleted.
     *
     * @param atomicDeleteTransaction the Atomic Transaction object in which the <row> element is located.
     * @param myRow                   the row being deleted
     * @return boolean  a Boolean to indicate if this row deletion is allowed by the application.
     *         If it returns false, no further action will be taken on this operation;
     *         otherwise further action of the system will continue.
     * @throws com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException
     *          if a custom exception occurs
     */
    public boolean deleteRowCallback(OperationDelete atomicDeleteTransaction, HierarchicalDatasetRow myRow) throws AbstractDataSourceCallbackException {

        // Work is done before the superclass delete, while the row's mapping and its TARGET
        // attribute can still be read.
        CoreLinearHdsMapEntry coreHdsMapEntry = (CoreLinearHdsMapEntry) myRow.getDataSourceMapping();
        CoreNode memberNode = coreHdsMapEntry.getMappedCoreNode();
        // Deletes always queue a download so controllers drop the removed member's schedules.
        markRowForDownload(memberNode);

        //this is for marking binding list as changed.
        CoreNode memberGroupNode = updateChangeList(memberNode);

        startAudit(memberNode).appendMemberDeleteDetail(memberGroupNode, memberNode);

        // The row is marked for download, queued for change and audited even if the superclass
        // then refuses the delete.
        return super.deleteRowCallback(atomicDeleteTransaction, myRow);
    }

    /**
     * Commit hook
     *
     * @param assoc the Association to commit
     */
    public void commit(Association assoc) {
        // The queue is copied and cleared before notifying, so changes queued during propagation
        // are kept for the next commit instead of being lost or resent.
        List changes = new ArrayList(changeNotifications);
        changeNotifications.clear();
        ChangeWatchContext.propertyChanged(changes);
    }

    /**
     * Queues a group reference change notification for the target of the given row node.
     *
     * @param rowNode the row node whose target changed
     * @return the target node, or null if it cannot be found
     */
    private CoreNode updateChangeList(CoreNode rowNode) {
        CoreNode member = null;


        try {
            // A member whose target no longer exists throws here and queues no change.
            member = rowNode.getCoreNodeAttribute(CoreNode.TARGET);

            changeNotifications.add(new Change(member.getDbidObject(), ChangeProperty.HAS_GROUP_REFERENCE));
        } catch (CoreNotFoundException e) {
            //target is gone; return null
        }
        // Null when the target was not found; callers pass this on to the auditor.
        return member;
    }

    /**
     * Queues the member for download and calls the ScheduleUtility download of affected schedules.
     *
     * @param rowNode the row node to mark downloadable.
     */
    private void markRowForDownload(CoreNode rowNode) {

        // Type 31 nodes are queued themselves; type 3 nodes are resolved to their TARGET first.
        // Any other type queues nothing.
        if (rowNode.getNodeType() == 31) {
            downloadList.add(rowNode);
            // This starts a download of affected schedules right away, separately from the later
            // batch in getValue.
            ScheduleUtility.downloadAffectedSchedules(rowNode.getPath(), null, false, rowNode.getSession().getUserSession());
        }

        if (rowNode.getNodeType() == 3) {
            try {
                rowNode = rowNode.getCoreNodeAttribute(CoreNode.TARGET);
                downloadList.add(rowNode);
                ScheduleUtility.downloadAffectedSchedules(rowNode.getPath(), null, false, rowNode.getSession().getUserSession());
            } catch (CoreNotFoundException e) {
                //target is gone; nothing to download
            }
        }
    }


    /**
     * Start auditing on the member added.
     *
     * @param node node to audit log
     * @param summary summary line for the log
     * @return the session's audit log
     */
    private AuditLog startAudit(CoreNode node, String summary) {
        CoreDataSession theDataSession = node.getSession();
        AuditLog auditlog = theDataSession.getAuditLog();
        // An audit log already on the session is reused, so the summary text only applies when
        // this call begins the transaction.
        if (auditlog == null) {
            auditlog = AuditLog.beginTransaction(theDataSession.getOperator(), node, summary);
            theDataSession.setAuditLog(auditlog);
            theDataSession.setAuditEnabled(true);
        }

        return auditlog;

    }

    /**
     *
     * @param node Common object in the hierarchy between the schedule group and the member.
     * @return a valid new ScheduleGroupAuditor instance;
     */
    private ScheduleGroupAuditor startAudit(CoreNode node){
        // The auditor is made once per datasource and wraps the log of the first node's session;
        // later calls reuse it even for other nodes.
        if(auditor == null){
            auditor = new ScheduleGroupAuditor(startAudit(node,"Edited Schedule Group Members"));
        }
        // These flags are set on every call because each node may bring its own session; node
        // additions and deletions are left out so only the auditor's member details are logged.
        node.getSession().setAuditEnabled(true);
        node.getSession().setAuditNodeAdditions(false);
        node.getSession().setAuditNodeDeletions(false);
        return auditor;
    }

}
