package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A data session's view of which equipment instances use which equipment or driver definition:
 * the shared cache of the root session (RootSessionEquipmentAndDeviceCache) plus the instances this
 * session added or removed and has not committed yet. A commit hands the changes to the shared
 * cache.
 */
public class EquipmentAndDeviceCache
{
    /**
     * The instances of one definition added and removed by a session.
     */
    public static class Change
    {
        /**
         * Each instance dbid is in at most one of these sets: addToCache and removeFromCache move
         * it across, so the last call wins.
         */
        public final Set<Long> addedInstances = new TreeSet<Long>();
        public final Set<Long> deletedInstances = new TreeSet<Long>();
    }

    private final CoreDataSession session;
    private final Map<Long, Change> overrides = new HashMap<Long, Change>();

    public EquipmentAndDeviceCache(CoreDataSession session)
    {
        this.session = session;
    }

    /**
     * Records that an instance now uses the definition.
     */
    public synchronized void addToCache(CoreNode instance, CoreNode definition)
    {
        Change change = getChange(definition.getDbidObject());
        // Add then remove leaves the dbid in deletedInstances only; remove then add leaves it in
        // addedInstances only.
        change.deletedInstances.remove(instance.getDbidObject());
        change.addedInstances.add(instance.getDbidObject());
    }

    /**
     * Records that an instance no longer uses the definition.
     */
    public synchronized void removeFromCache(CoreNode instance, CoreNode definition)
    {
        Change change = getChange(definition.getDbidObject());
        change.addedInstances.remove(instance.getDbidObject());
        change.deletedInstances.add(instance.getDbidObject());
    }

    public synchronized boolean hasInstances(CoreNode definition)
    {
        // Counts this session's uncommitted additions and removals as well as the shared cache.
        return !getInstDbids(definition.getDbidObject()).isEmpty();
    }

    /**
     * @return the instances of a definition, as nodes of this session
     */
    public List<CoreEquipmentNode> getInstances(CoreNode definition)
    {
        Set<Long> dbids;
        // Only the dbid lookup is under the lock; the nodes are fetched after it is released.
        synchronized (this)
        {
            dbids = getInstDbids(definition.getDbidObject());
        }
        return toNodes(dbids);
    }

    /**
     * @return the instances of every definition, as nodes of this session
     */
    public List<CoreEquipmentNode> getAllInstances()
    {
        // A TreeSet, so the result is in increasing dbid order and an instance listed under two
        // definitions appears once.
        Set<Long> dbids = new TreeSet<Long>();
        synchronized (this)
        {
            // Definitions known only from this session's changes are included too.
            Set<Long> defs = RootSessionEquipmentAndDeviceCache.getDefDbids();
            defs.addAll(overrides.keySet());
            for (Long def : defs)
                dbids.addAll(getInstDbids(def));
        }
        return toNodes(dbids);
    }

    /**
     * @return the changes to hand to the shared cache at commit, by definition dbid
     */
    public synchronized Map<Long, Change> getOverridesForCommit()
    {
        // Only the map is copied; the Change objects are the same ones, and clear() drops them
        // from this cache without emptying them.
        return new HashMap<Long, Change>(overrides);
    }

    /**
     * Forgets the changes (after a commit or when the session drops its changes).
     */
    public synchronized void clear()
    {
        overrides.clear();
    }

    private Change getChange(Long defDbid)
    {
        Change change = overrides.get(defDbid);
        if (change == null)
        {
            change = new Change();
            overrides.put(defDbid, change);
        }
        return change;
    }

    private Set<Long> getInstDbids(Long defDbid)
    {
        Set<Long> dbids = RootSessionEquipmentAndDeviceCache.getInstDbids(defDbid);
        Change change = overrides.get(defDbid);
        if (change != null)
        {
            // Additions first, then removals. This covers instances the shared cache holds and
            // this session removed.
            dbids.addAll(change.addedInstances);
            dbids.removeAll(change.deletedInstances);
        }
        return dbids;
    }

    private List<CoreEquipmentNode> toNodes(Set<Long> dbids)
    {
        List<CoreEquipmentNode> nodes = new ArrayList<CoreEquipmentNode>(dbids.size());
        for (Long dbid : dbids)
        {
            try
            {
                CoreNode node = session.getNode(dbid);
                // A dbid that is not an equipment node in this session is skipped.
                if (node instanceof CoreEquipmentNode)
                    nodes.add((CoreEquipmentNode) node);
            }
            catch (CoreNotFoundException e)
            {
                // deleted meanwhile
            }
        }
        return nodes;
    }
}
