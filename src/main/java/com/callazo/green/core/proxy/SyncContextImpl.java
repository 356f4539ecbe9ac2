package com.callazo.green.core.proxy;

import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreNode;

import java.util.Collections;

import org.jdom.Document;

/**
 * Paste context used to synchronize operators, operator groups and roles from a proxy document
 * sent by another server. Changes it makes are written to the audit log.
 */
public class SyncContextImpl extends PasteContextImpl implements SyncContext
{
    /**
     * Logged as the operator of every change made by the synchronization.
     */
    static final String AUDIT_OPERATOR = "Hierarchical server synchronization";

    private final SyncRules syncRules;

    SyncContextImpl(SyncRules rules, ProxyConflict conflictReporter, Document jDomDoc, LongOperationInteractionInterface feedback)
            throws XMLInputException
    {
        // The handle is read inside the super call, so readHandle must be static.
        super(rules.getPasteRules(), conflictReporter, readHandle(jDomDoc), feedback);
        this.syncRules = rules;
    }

    private static ProxyHandleImpl readHandle(Document jDomDoc) throws XMLInputException
    {
        // A null document or a document without a root fails before any paste work begins.
        if (jDomDoc == null || !jDomDoc.hasRootElement())
            throw new XMLInputException("No synchronization data");
        ProxyHandleImpl handle = new ProxyHandleImpl();
        handle.fromXmlDocument(jDomDoc);
        return handle;
    }

    @Override
    public SyncRules getSyncRules()
    {
        return syncRules;
    }

    /**
     * Writes a change made by the synchronization to the audit log, at the given node.
     */
    public void auditChange(String summary, CoreNode location)
    {
        // With no location, the entry is logged without a path or display name.
        String path = (location == null) ? null : location.getPath();
        String displayName = (location == null) ? null : location.getDisplayName();
        // Logged with an empty detail list, as system activity.
        AuditLog.logCommentWithDetails(AUDIT_OPERATOR, path, displayName, summary, Collections.EMPTY_LIST, AuditLog.AUDIT_SYSTEM_ACTIVITY);
    }
}
