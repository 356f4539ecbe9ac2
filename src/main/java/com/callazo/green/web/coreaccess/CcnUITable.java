/*
 * Wraps the CCN table of one CoreNode as a DataSession that commits and refreshes it and collects
 * audit details for it. The constructors load either a mock test table or the real table container
 * for the node. Callers add detail lines with addAuditDetailItem. commit writes the table, flags
 * the device for discovery when a decision point changed, then writes the collected details to the
 * audit log and starts a new list. makeFresh reloads the table when needed and keeps a flag and
 * localized text, so only the first failure in a run is reported.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.ccn.tables.CcnCommitException;
import com.callazo.green.ccn.tables.CcnTableContainer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.ccn.MockCcnTable;

import java.util.ArrayList;
import java.util.List;

/**
 * class for retrieving UI-ready CCN tables
 */
public class CcnUITable implements DataSession
{
    private static final CJTrace trace = new CJTrace(CcnUITable.class);
    private CcnTableContainer table;

    public CcnUITable(CoreNode node) throws CcnException {
        this(node, false);
    }

    /**
     * With uiOnly true the table comes from MockCcnTable.getTestTable instead of
     * CcnTableContainer.getTable; either call may throw CcnException, so no object is built.
     */
    public CcnUITable(CoreNode node, boolean uiOnly) throws CcnException {
    	table = (uiOnly ? MockCcnTable.getTestTable(node) : CcnTableContainer.getTable(node));
    	this.node = node;
        makeFreshErrorReported = false;
    }

    public CcnTableContainer getTable() {
    	return table;
    }

    public CoreNode getNode() {
        return node;
    }

    public void addAuditDetailItem(String auditItem)
    {
        auditDetails.add(auditItem);
    }

    /**
     * Write table details out to an audit record and clear the details list
     */
    private void dumpAuditDetails(String reason)
    {
        // Audit entries are placed at the node's driver; if no driver is found, the node itself is
        // used and only a trace error is logged.
        CoreNode auditLocationNode = node;
        try
        {
            auditLocationNode = node.findMyDriver();
        }
        catch (CoreNotFoundException e)
        {
            trace.error("Error retrieving driver name for CCN table - cannot give proper location in audit log.");
        }
        // commit passes an empty reason when the session has no audit log, so the overload without
        // a reason is chosen then.
        if (!"".equals(reason))
        {
            AuditLog.logCommentWithDetails(node.getSession().getOperator(), auditLocationNode, "Edited CCN Tables",
                    auditDetails, reason);
        }
        else
        {
            AuditLog.logCommentWithDetails(node.getSession().getOperator(), auditLocationNode, "Edited CCN Tables",
                    auditDetails);
        }
        // A new list keeps the details of one commit out of the next audit entry.
        auditDetails = new ArrayList();
    }

    @Override
    public void commit(PrimitiveAssociator associator) throws CcnException
    {
        // Only the table write is synchronized; the discovery flag and the audit dump run after
        // the lock is released.
        synchronized(this)
        {
            try
            {
                table.commit();
            }
            catch (CcnCommitException cce)
            {
                // Each listed cause gets its own trace entry and a user notice with code 3052; a
                // null list gives no notice before the rethrow.
                final List causes = cce.getExceptionList();
                if (causes != null)
                {
                    for (Object cause : causes)
                    {
                        final Exception ex = (Exception) cause;
                        trace.error("Error in CCN Table commit", ex);
                        node.getSession().getUserSession().notifyUserOfError(3052, "Error writing table changes: "+ex.getMessage());
                    }
                }
                // Rethrowing skips the discovery check and audit dump below, so the collected
                // details stay for the next successful commit.
                throw cce;
            }
            catch (CcnException e)
            {
                final Exception ex = e;
                trace.error("Error in CCN Table commit", ex);
                node.getSession().getUserSession().notifyUserOfError(3052, "Error writing table changes: "+ex.getMessage());
                throw e;
            }
        }
        if (table.hasDecisionPointChanged())
            markDeviceForDiscovery();

        AuditLog auditLog = associator.getCoreDataSession().getAuditLog();
        String reason = auditLog == null ? "" : auditLog.getReason();

        dumpAuditDetails(reason);
    }

    private void markDeviceForDiscovery() {
        try {
            node.findMyDevice().setBooleanAttribute(CoreNode.NEEDS_DISCOVERY, true);
        } catch (CoreNotFoundException e) {
            trace.error("Error marking device for discovery", e);
        }
    }

    @Override
    public void makeFresh(PrimitiveAssociator associator)
    {
        synchronized (this)
        {
            try
            {
                // Reloading happens only when the table asks for it; a CcnException is caught
                // below and never reaches the caller.
                if (table.needsMakeFresh())
                {
                    table.makeFresh();
                }
                if (isMakeFreshErrorReported())  // yes, making fresh again now may succeed, but at least the next error will get displayed!
                {
                    setMakeFreshErrorReported(false);
                    makeFreshErrorText = null;
                }
            }
            catch (CcnException ce)
            {
                trace.error("Error in makefresh", ce);
                if (!isMakeFreshErrorReported())  // only report first error and then suppress until a successful session is encountered.
                {
                    // take this opportunity to set up message for error display.
                    PropertyResource pr = new PropertyResource(getNode().getSession().getUserSession().getOperator().getUserLocale(), "StaticText");
                    // The text joins the localized Error_in_makefresh entry from StaticText, in
                    // the operator's locale, with the exception message; it stays available
                    // through getMakeFreshErrorText until a later success clears it.
                    makeFreshErrorText = pr.lookup("Error_in_makefresh")+" : "+ce.getMessage();
                    setMakeFreshErrorReported(true);
                }
            }
        }
    }

    private CoreNode node;
    private List auditDetails = new ArrayList();
    private boolean makeFreshErrorReported;
    private String makeFreshErrorText = null;

    @Override
    public boolean isMakeFreshErrorReported() {
        return makeFreshErrorReported;
    }

    @Override
    public void setMakeFreshErrorReported(boolean makeFreshErrorReported) {
        this.makeFreshErrorReported = makeFreshErrorReported;
    }

    @Override
    public String getMakeFreshErrorText() {
        return makeFreshErrorText;
    }
}
