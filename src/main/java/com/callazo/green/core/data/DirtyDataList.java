package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dirty data of a data session, one entry per dbid in the order the nodes first changed.
 */
public class DirtyDataList
{
    /**
     * Insertion order is kept, so a later change to a dbid already listed leaves its entry where
     * it first went.
     */
    private final Map<Long, DirtyData> byDbid = new LinkedHashMap<Long, DirtyData>();

    /**
     * Adds a changed attribute of a node, creating its entry on the first change.
     */
    public synchronized void addChangedData(Long dbid, boolean isDeltaChild, boolean isDeltaMaster, boolean isBlobMaster, NodeAttribute attr)
    {
        DirtyData data = byDbid.get(dbid);
        if (data == null)
        {
            // Only the first call for a dbid sets the delta and blob flags; later calls with other
            // flags do not change them.
            data = new DirtyData(dbid, isDeltaChild, isDeltaMaster, isBlobMaster);
            byDbid.put(dbid, data);
        }
        data.addAttrChanged(attr);
    }

    public synchronized List<DirtyData> getList()
    {
        // A copy, so callers can iterate outside the lock.
        return new ArrayList<DirtyData>(byDbid.values());
    }

    public synchronized boolean isEmpty()
    {
        return byDbid.isEmpty();
    }

    public synchronized void clear()
    {
        byDbid.clear();
    }

    public synchronized int size()
    {
        return byDbid.size();
    }
}
