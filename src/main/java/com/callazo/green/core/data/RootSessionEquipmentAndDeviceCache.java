/*
 * Keeps, for the whole process, a map from each equipment or driver definition dbid to the sorted
 * set of its instance dbids. loadCache fills the map once from the database. copyChanges merges a
 * child session's committed additions and deletions into it. A database-close listener empties it,
 * so the next loadCache reads it again. Every access runs under the class lock, and the getters
 * hand out TreeSet copies, never the shared sets.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.utility.ErrorManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A cache of all the equipment and driver definitions. Use is restricted to {@link EquipmentAndDeviceCache}.
 */
public class RootSessionEquipmentAndDeviceCache
{
    /**
     * A key stays only while its set is non-empty: loadCache adds a key together with an instance,
     * and copyChanges drops sets it empties. hasInstances depends on this.
     */
    private static final Map<Long,Set<Long>> cache;

    static
    {
        cache = new HashMap<Long, Set<Long>>();

        // Clearing on close matters because loadCache returns early whenever the map is non-empty;
        // without it, data from a closed database would be served.
        CoreDatabaseServer.addListener(new CoreDatabaseListener()
        {
            public void databaseClose()
            {
                clearCache();
            }
        });
    }

    static synchronized Set<Long> getDefDbids()
    {
        Set<Long> defDbids = cache.keySet();
        // The copy lets callers iterate outside the lock while other threads change the map.
        return new TreeSet<Long>(defDbids);
    }

    static synchronized Set<Long> getInstDbids(Long defDbid)
    {
        Set<Long> instDbids = cache.get(defDbid);
        // An unknown definition gives an empty set rather than null.
        return (instDbids == null) ? new TreeSet<Long>() : new TreeSet<Long>(instDbids);
    }

    static synchronized boolean hasInstances(Long defDbid)
    {
        return cache.containsKey(defDbid);
    }

    static synchronized void copyChanges(EquipmentAndDeviceCache childSessionCache)
    {
        Map<Long,EquipmentAndDeviceCache.Change> localOverrides = childSessionCache.getOverridesForCommit();
        // Additions are applied before deletions, so an id in both lists ends up absent. Example:
        // root {5,7}, added {9}, deleted {5,7} gives {9}; also deleting 9 empties the set and
        // removes the key.
        for (Long defDbid : localOverrides.keySet())
        {
            EquipmentAndDeviceCache.Change changes = localOverrides.get(defDbid);
            if (changes == null)
                continue;

            Set<Long> rootSessionInstDbids = cache.get(defDbid);
            if (rootSessionInstDbids == null)
            {
                // The set is created before the changes are known; if it stays empty it is removed
                // again below.
                rootSessionInstDbids = new TreeSet<Long>();
                cache.put(defDbid, rootSessionInstDbids);
            }
            Set<Long> addedInstances = changes.addedInstances;
            for (Long addedInstanceDbid : addedInstances)
                rootSessionInstDbids.add(addedInstanceDbid);
            for (Long deletedInstanceDbid : changes.deletedInstances)
                rootSessionInstDbids.remove(deletedInstanceDbid);
            if (rootSessionInstDbids.isEmpty())
                cache.remove(defDbid);
        }
    }

    /**
     * Load the cache.
     */
    public static synchronized void loadCache()
    {
        // A non-empty map counts as loaded. If the database has no instances, the map stays empty
        // and each call queries again.
        if (!cache.isEmpty())
            return;

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            RootDataSession rootSession = CoreDataSession.getRootSession();
            // Returning here leaves the map empty; the finally block still closes the session.
            if (!rootSession.hasRoot())
                return;

            // create a list of all definitions
            List<? extends CoreNode> eqDefinitions = getAllDefinitions(session);

            // create a map that correlates the definition name to its dbid
            Map<String,Long> defCache = new HashMap<String,Long>(eqDefinitions.size());
            // Definitions are keyed by path, which is what an instance's DEFINITION attribute
            // holds.
            for (CoreNode eqDef : eqDefinitions)
                defCache.put(eqDef.getPath(), eqDef.getDbidObject());

            // create a list of all instances
            List<CoreNode> eqInstances = getAllInstances(session);

            // iterate through instances, fill in the cache
            for (CoreNode eqInst : eqInstances)
            {
                String definition = eqInst.getAttribute(CoreNode.DEFINITION);
                // Instances without a DEFINITION attribute are ignored.
                if (definition != null)
                {
                    Long defDbid = defCache.get(definition);
                    // The fault is logged and the instance is skipped, so getDefDbids never
                    // contains null.
                    if (defDbid == null)
                    {
                        String msg = "Definition (" + definition +
                            ") not found for equipment/driver instance: " +  eqInst;
                        CJProduct.logFault(msg);
                        ErrorManager.logStartupError(1002,msg,null,false);
                        continue;
                    }
                    Set<Long> instanceDbids = cache.get(defDbid);
                    if (instanceDbids == null)
                    {
                        instanceDbids = new TreeSet<Long>();
                        cache.put(defDbid, instanceDbids);
                    }
                    instanceDbids.add(eqInst.getDbidObject());
                }
            }
        }
        catch (CoreDatabaseException e)
        {
            // The error is logged and not rethrown, so callers keep whatever entries were filled
            // before it.
            CJProduct.logFault("Unexpected Exception: ", e);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    private static List<? extends CoreNode> getAllDefinitions(CoreDataSession session)
    {
        return CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
    }

    private static List<CoreNode> getAllInstances(CoreDataSession session)
    {
        // categories of equipment and driver instances
        return session.selectNodesByCategory(
                        new int[]{2105344, 3145728});
    }

    private static synchronized void clearCache()
    {
        cache.clear();
    }
}
