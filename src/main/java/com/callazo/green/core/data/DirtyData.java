package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The changes a data session made to one node (by dbid) before a commit: which attributes
 * changed (CoreNode.DELETE, CoreNode.CHILD and the like included) and whether the node is a
 * delta child, a delta master or a blob master.
 */
public class DirtyData
{
    private final Long dbid;
    private final boolean isDeltaChild;
    private final boolean isDeltaMaster;
    private final boolean isBlobMaster;
    /**
     * A list rather than a set so getChangedAttrs gives attributes in the order they first
     * changed; addAttrChanged keeps out repeats.
     */
    private final List<NodeAttribute> changedAttrs = new ArrayList<NodeAttribute>(2);

    public DirtyData(Long dbid, boolean isDeltaChild, boolean isDeltaMaster, boolean isBlobMaster)
    {
        this.dbid = dbid;
        this.isDeltaChild = isDeltaChild;
        this.isDeltaMaster = isDeltaMaster;
        this.isBlobMaster = isBlobMaster;
    }

    public Long getDbidObject()
    {
        return dbid;
    }

    public boolean getIsDeltaChild()
    {
        return isDeltaChild;
    }

    public boolean getIsDeltaMaster()
    {
        return isDeltaMaster;
    }

    public boolean getIsBlobMaster()
    {
        return isBlobMaster;
    }

    /**
     * Records a changed attribute once.
     */
    public synchronized void addAttrChanged(NodeAttribute attr)
    {
        // A null attribute is ignored, and so is one already recorded.
        if (attr != null && !changedAttrs.contains(attr))
            changedAttrs.add(attr);
    }

    public synchronized boolean hasAttrChanged(NodeAttribute attr)
    {
        return changedAttrs.contains(attr);
    }

    public synchronized List<NodeAttribute> getChangedAttrs()
    {
        // The copy is made under the lock, so a caller can iterate it while another thread adds
        // attributes.
        return Collections.unmodifiableList(new ArrayList<NodeAttribute>(changedAttrs));
    }

    /**
     * The committed data of the node, as the root session holds it after the commit; other
     * sessions take it over in place of their cached copy. The root session holds no delta
     * children (an equipment's points and their values): a new session makes one from its
     * definition and the overrides the commit left in the root session. Null for a node no
     * longer there.
     */
    public DbNodeData getData()
    {
        try
        {
            if (!isDeltaChild)
                return CoreDataSession.getRootSession().getNode(dbid).getDbNodeData();
            try (CoreDataSession session = CoreDataSession.open())
            {
                return session.getNode(dbid).getDbNodeData();
            }
        }
        catch (CoreDatabaseException e)
        {
            // Any CoreDatabaseException from opening or reading gives null, the same as for a node
            // no longer there.
            return null;
        }
    }

    @Override
    public String toString()
    {
        return "DirtyData[" + dbid + " " + changedAttrs + "]";
    }
}
