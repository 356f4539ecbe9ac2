/*
 * Keeps one session's registrations of listeners interested in changes to stored nodes, and turns
 * that session's dirty-node reports into listener callbacks. Each instance registers itself with
 * its CoreDataSession when built and joins a static set of live contexts; close() undoes both.
 * Three kinds of registration are guarded by the instance lock: keyed watches grouped by dbid,
 * global watches that decide change by change whether a node is theirs, and change-set watchers
 * that bracket each batch with preChanges and postChanges. changedDbids copies the watcher sets,
 * sends each DirtyData through handleDirtyData to the structural, attribute and property handlers,
 * then sweeps watches on vanished computed dbids. The static propertyChanged fans property-only
 * changes out to every live context in the same way.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The session calls changedDbids with each batch of dirty nodes because the constructor passes
 * this object to registerListener.
 */
public class ChangeWatchContext implements SessionChangeListener
{
    private static final CJTrace trace = new CJTrace(ChangeWatchContext.class);
    /**
     * Every constructed context not yet closed. It is guarded by its own monitor, separate from
     * each instance lock, and is read by propertyChanged and dumpAllWatches.
     */
    private static final Set<ChangeWatchContext> allContexts = new HashSet<ChangeWatchContext>();

    private CoreDataSession session;

    private Set<ChangeSetWatcher> changeSetWatchers = new HashSet<ChangeSetWatcher>();
    /**
     * Maps a dbid to its keyed watches in the order they were added. addWatch never checks for an
     * existing key, so one key may hold several watches on one dbid. The public removal paths drop
     * a dbid entry once its list empties; the private removeWatch(Watch) only removes from the
     * list.
     */
    private Map<Long, List<Watch>> watchesByDbid = new HashMap<Long, List<Watch>>();
    /**
     * Holds at most one GlobalWatch per watcher, compared with equals. GlobalWatch does not
     * override equals, so the set alone would not enforce this; the scans in addGlobalWatch and
     * addGlobalWatchForAllAttributes do.
     */
    private Set<GlobalWatch> globalWatches = new HashSet<GlobalWatch>();

    /**
     * The context is registered with the session before it joins allContexts. The constructor is
     * private, so instances come only from getWatchContext.
     */
    private ChangeWatchContext(CoreDataSession session)
    {
        this.session = session;
        session.registerListener(this);
        synchronized (allContexts)
        {
            allContexts.add(this);
        }
    }

    /**
     * Always builds a new context. Two calls with the same session give two independent contexts,
     * each registered as a session listener until its own close().
     */
    public static ChangeWatchContext getWatchContext(CoreDataSession session)
    {
        return new ChangeWatchContext(session);
    }

    /**
     * Returns a copy of the watched dbids, so later registrations do not change the returned list.
     */
    public List<Long> getDbidsWatched()
    {
        List<Long> dbidList = new ArrayList<Long>();

        dbidList.addAll(watchesByDbid.keySet());

        return dbidList;
    }

    /**
     * Appends a keyed watch for dbid. A null changedAttributes means every attribute, through
     * setAttributes. The set may mix NodeAttribute entries, which handleChange reports, and
     * ChangeProperty entries, which handlePropertyChange reports. The key is compared with equals
     * by the lookup and removal methods and is passed back to the listener in every callback.
     */
    public void addWatch(final Object key, final Long dbid, final Set<?> changedAttributes, final ChangeWatcher listener, final boolean structural)
    {
        synchronized (this)
        {
            final Watch watch = new Watch(key, dbid, changedAttributes, listener, structural);

            List<Watch> watchesForDbid = watchesByDbid.get(dbid);
            if (watchesForDbid == null)
            {
                watchesForDbid = new ArrayList<Watch>();
                watchesByDbid.put(dbid, watchesForDbid);
            }

            watchesForDbid.add(watch);
        }
    }

    /**
     * Like addWatch, but the watch reports every non-structural changed attribute while the given
     * ChangeProperty set still selects property callbacks. Example: properties {p} and a DirtyData
     * changing DISPLAY_NAME and CHILD gives nodeAttrChange with [DISPLAY_NAME], plus the child
     * callbacks if structural.
     */
    public void addWatchForAllAttributes(final Object key, final Long dbid, final Set<ChangeProperty> changedProperties, final ChangeWatcher listener, final boolean structural)
    {
        synchronized (this)
        {
            final Watch watch = new Watch(key, dbid, changedProperties, listener, structural);
            // Must follow the constructor, because setAttributes resets allAttributes to whether
            // the set is null.
            watch.allAttributes = true;

            List<Watch> watchesForDbid = watchesByDbid.get(dbid);
            if (watchesForDbid == null)
            {
                watchesForDbid = new ArrayList<Watch>();
                watchesByDbid.put(dbid, watchesForDbid);
            }

            watchesForDbid.add(watch);
        }
    }


    /**
     * Called from handleChange once a node is gone. Watch does not override equals, so remove
     * deletes only this exact instance. A temporary Watch built from a GlobalWatch is never in the
     * map, so removing one changes nothing.
     */
    private void removeWatch(Watch watch)
    {
        synchronized (this)
        {
            List<Watch> watchesForDbid = watchesByDbid.get(watch.dbid);
            if (watchesForDbid == null || watchesForDbid.size() < 1)
                return;

            watchesForDbid.remove(watch);
        }
    }

    /**
     * Four cases. Null dbid and null key do nothing. A null dbid strips the key from every dbid's
     * list. A null key drops every watch on the dbid. Both given strips the key from that dbid
     * only. In every case a dbid entry left with an empty list is removed from the map.
     */
    public void removeWatch(final Object key, final Long dbid)
    {
        synchronized (this)
        {
            if (dbid == null)
            {
                if (key == null)
                    return;

                // Empty entries are collected and removed after the loop, because removing from
                // watchesByDbid while iterating its values() would throw
                // ConcurrentModificationException.
                List<Long> unwatched = new ArrayList<Long>();

                // must iterate over lists to find key
                for (List<Watch> list : watchesByDbid.values())
                {
                    // Every watch in a list carries that list's dbid, so the dbid returned for a
                    // match names the entry to drop if the list is now empty.
                    final Long removedFromDbid = removeKeyFromWatchList(key, list);
                    if (list.size() < 1) // keep track of empty lists
                        unwatched.add(removedFromDbid);
                }
                // clean up empty lists
                for (Long unwatchedDbid : unwatched)
                    watchesByDbid.remove(unwatchedDbid);
            } else
            {
                List<Watch> watchesForDbid = watchesByDbid.get(dbid);
                if (watchesForDbid == null || watchesForDbid.size() < 1)
                    return; // none
                if (key == null)
                    watchesByDbid.remove(dbid); // remove all for this dbid
                else
                {
                    removeKeyFromWatchList(key, watchesForDbid);
                    if (watchesForDbid.size() < 1)
                        watchesByDbid.remove(dbid);
                }
            }

        }
    }

    /**
     * Clears keyed watches only. Global watches and change-set watchers stay registered.
     */
    public void removeAllWatches() {
        synchronized (this) {
            watchesByDbid.clear();
        }
    }

    /**
     * Mirrors the cases of removeWatch(key, dbid). Null dbid and null key give false. A null dbid
     * searches every list for the key. A null key asks whether the dbid has any watch at all. Both
     * given look for the key under that dbid.
     */
    public boolean isWatched(final Object key, final Long dbid)
    {
        synchronized (this)
        {
            if (dbid == null)
            {
                if (key == null)
                    return false;

                for (List<Watch> list : watchesByDbid.values())
                {
                    for (Watch watch : list)
                    {
                        if (watch.key.equals(key))
                            return true;
                    }
                }
            } else
            {
                List<Watch> watchesForDbid = watchesByDbid.get(dbid);
                if (watchesForDbid == null || watchesForDbid.size() < 1)
                    return false; // none
                if (key == null)
                    return true;
                for (Watch watch : watchesForDbid)
                {
                    if (watch.key.equals(key))
                        return true;
                }
            }

            return false;
        }
    }

    /**
     * Callers hold the instance lock. Matches are gathered first and removed in a second pass, so
     * the list is not changed while it is being iterated. Every watch with the key is removed. The
     * result is the dbid of the last match, or null when none matched.
     */
    private Long removeKeyFromWatchList(final Object key, List<Watch> watchList)
    {
        Long dbid = null;

        List<Watch> removeus = new ArrayList<Watch>();
        for (Watch watch : watchList)
        {
            if (watch.key.equals(key))
            {
                removeus.add(watch);
                dbid = watch.dbid;
            }
        }

        for (Watch watch : removeus)
            watchList.remove(watch);

        return dbid;
    }

    /**
     * Re-adding a known watcher replaces its attributes and structural flag instead of adding a
     * second entry. setAttributes recomputes allAttributes from whether the set is null, so
     * passing a non-null set here clears a flag set earlier by addGlobalWatchForAllAttributes.
     */
    public void addGlobalWatch(ChangeWatcherGlobal watcher, Set<?> changedAttributes, boolean structural)
    {
        synchronized (this)
        {
            // do we already have him?
            for (GlobalWatch globalWatch : globalWatches)
            {
                if (globalWatch.watcher.equals(watcher))
                {
                    globalWatch.setAttributes(changedAttributes);
                    globalWatch.structural = structural;
                    return;
                }
            }

            // new one so add him
            globalWatches.add(new GlobalWatch(watcher, changedAttributes, structural));
        }
    }

    /**
     * Same lookup and replace as addGlobalWatch, but allAttributes is forced true after
     * setAttributes. The watcher then sees every non-structural changed attribute, and the
     * property set still selects property callbacks.
     */
    public void addGlobalWatchForAllAttributes(ChangeWatcherGlobal watcher, Set<ChangeProperty> changedProperties, boolean structural)
    {
        synchronized (this)
        {
            // do we already have him?
            for (GlobalWatch globalWatch : globalWatches)
            {
                if (globalWatch.watcher.equals(watcher))
                {
                    globalWatch.setAttributes(changedProperties);
                    globalWatch.allAttributes = true;
                    globalWatch.structural = structural;
                    return;
                }
            }

            // new one so add him
            GlobalWatch global = new GlobalWatch(watcher, changedProperties, structural);
            global.allAttributes = true;
            globalWatches.add(global);
        }
    }

    /**
     * Uses iterator.remove to delete during iteration. It stops at the first match because the add
     * methods keep one entry per watcher.
     */
    public void removeGlobalWatch(ChangeWatcherGlobal watcher)
    {
        synchronized (this)
        {
            for (Iterator iterator = globalWatches.iterator(); iterator.hasNext();)
            {
                GlobalWatch globalWatch = (GlobalWatch) iterator.next();
                if (globalWatch.watcher.equals(watcher))
                {
                    iterator.remove();
                    return;
                }
            }
        }
    }

    public boolean isGlobalWatched(ChangeWatcherGlobal watcher)
    {
        synchronized (this)
        {
            for (GlobalWatch globalWatch : globalWatches)
            {
                if (globalWatch.watcher.equals(watcher))
                    return true;
            }

            return false;
        }
    }

    /**
     * Change-set watchers get preChanges before and postChanges after each batch from changedDbids
     * or propertyChanged. Adding one twice has no effect.
     */
    public void addChangeSetWatcher(ChangeSetWatcher listener)
    {
        synchronized (this)
        {
            changeSetWatchers.add(listener);
        }
    }

    public void removeChangeSetWatcher(ChangeSetWatcher listener)
    {
        synchronized (this)
        {
            changeSetWatchers.remove(listener);
        }
    }

    /**
     * Leaves allContexts first, so any propertyChanged snapshot taken afterwards skips this
     * context. The two locks are taken one after the other, never nested. Watches added after
     * close() are kept but never notified, because the session listener is gone.
     */
    public void close()
    {
        synchronized (allContexts)
        {
            allContexts.remove(this);
        }

        synchronized (this)
        {
            if (session != null)
                session.removeListener(this);

            changeSetWatchers.clear();
            watchesByDbid.clear();
            globalWatches.clear();
        }
    }

    /**
     * Runs in a fixed order: snapshot the watcher sets, call preChanges, scan the batch for moves
     * and a geographic-root rename, handle each DirtyData, sweep orphaned computed watches, then
     * call postChanges. Keyed watch lists are copied per dbid later, so watches added during
     * dispatch are seen by later nodes in the same batch.
     */
    @Override
    public void changedDbids(List<DirtyData> dbids)
    {
        final List<ChangeSetWatcher> tempSetWatchers;
        final List<GlobalWatch> tempGlobalWatches;
        synchronized (this)
        {
            if (trace.general) trace.info("entering changedDbids for " + this + ", currently watching " + watchesByDbid.size() + " dbids");

            // Listeners are called on these copies outside the lock, so they can change
            // registrations without ConcurrentModificationException.
            tempSetWatchers = new ArrayList<ChangeSetWatcher>(changeSetWatchers);
            tempGlobalWatches = new ArrayList<GlobalWatch>(globalWatches);
        }

        if (trace.detail) trace.info(dumpToString());

        for (ChangeSetWatcher listener : tempSetWatchers)
        {
            listener.preChanges();
        }

        // Collects each dbid whose PARENT_DBID changed in this batch. Example: node 42 moves from
        // A to B, so A and B both arrive with CHILD changed. B's children include 42, which is in
        // moved, so B's watchers get childMove(42) rather than childAdd(42).
        List<Long> moved = new ArrayList<Long>();
        Long geoRootDbid = getGeoRootDbid();
        boolean geoDisplayNameChanged = false;
        for (DirtyData data : dbids)
        {
            if (data.hasAttrChanged(CoreNode.PARENT_DBID))
                moved.add(data.getDbidObject());

            // getGeoRootDbid returns null when the path does not resolve, and equals(null) is
            // false, so no rename is detected in that case.
            if (data.getDbidObject().equals(geoRootDbid) && data.hasAttrChanged(CoreNode.DISPLAY_NAME)) {
                geoDisplayNameChanged = true;
            }
        }

        // A renamed geographic tree root also marks the network, groups and config roots as having
        // every DISPLAY_NAME extension changed, so watchers on those roots are notified too. The
        // batch is copied before extending, so the session's own list is not modified.
        if (geoDisplayNameChanged) {
            dbids = new ArrayList<DirtyData>(dbids);
            dbids.addAll(createDirtyDataForTreeDisplayNames());
        }

        for (DirtyData dirtyData : dbids)
        {
            // A null node means deleted or not found, and handleChange treats it as a deletion.
            final CoreNode node = getNode(dirtyData);
            if (trace.verbose) trace.info("handling changes to " + dirtyData.getDbidObject() + ": " + node);
            handleDirtyData(dirtyData, node, tempGlobalWatches, moved);
        }

        // Runs after every node in the batch is handled, so deletion of a master node is checked
        // against the watches as they stand after this batch.
        notifyOrphanedWatches(dbids);

        // notify ChangeSetWatchers
        for (ChangeSetWatcher listener : tempSetWatchers)
        {
            listener.postChanges();
        }

        if (trace.general) trace.info("exiting changedDbids for " + this + ", now watching " + watchesByDbid.size() + " dbids");
    }

    /**
     * The geographic tree root's dbid, or null when the expression fails to evaluate.
     */
    private Long getGeoRootDbid()
    {
        try
        {
            return session.getRoot().evalToNode("/trees/geographic").getDbidObject();
        } catch (CoreExpressionException e)
        {
            return null;
        }
    }

    /**
     * Delivers in two stages. First, watches on the dirty dbid itself and every global watch go
     * through handleChange or handleGlobalChange. Then, if the node has a property base node, the
     * watches on that base node's dbid are told which ChangeProperty values this node affects.
     */
    private void handleDirtyData(DirtyData dirtyData, CoreNode node, List<GlobalWatch> tempGlobalWatches, List<Long> moved)
    {
        final List<Watch> watches = getWatchedListCopy(dirtyData.getDbidObject());
        for (Watch watch : watches)
        {
            handleChange(dirtyData, watch, node, moved);
        }

        for (GlobalWatch globalWatch : tempGlobalWatches)
        {
            handleGlobalChange(globalWatch, node, dirtyData, moved);
        }

        final CoreNode propBaseNode = ChangeProperty.getPropertyBaseNode(node);
        if (propBaseNode != null)
        {
            final List<Watch> mbWatches = getWatchedListCopy(propBaseNode.getDbidObject());

            final Set<ChangeProperty> propertiesForNode = ChangeProperty.getPropertiesAffectedBy(propBaseNode, node);
            for (Watch watch : mbWatches)
            {
                handlePropertyChange(watch, propertiesForNode);
            }

            for (GlobalWatch globalWatch : tempGlobalWatches)
            {
                handleGlobalPropertyChange(globalWatch, propBaseNode, propertiesForNode);
            }
        }
    }

    /**
     * Builds one DirtyData for each of the network, groups and config tree roots, each marked with
     * every extension of DISPLAY_NAME.
     */
    private List<DirtyData> createDirtyDataForTreeDisplayNames() {

        List<DirtyData> dirtyTreeData = new ArrayList<DirtyData>();

        List<NodeAttribute> attrs = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);

        DirtyData netDD = new DirtyData(session.getExpectedNode("/trees/network").getDbidObject(), false, false, false);
        for(NodeAttribute attr: attrs)
            netDD.addAttrChanged(attr);
        dirtyTreeData.add(netDD);

        DirtyData grpDD = new DirtyData(session.getExpectedNode("/trees/groups").getDbidObject(), false, false, false);
        for(NodeAttribute attr: attrs)
            grpDD.addAttrChanged(attr);
        dirtyTreeData.add(grpDD);

        DirtyData cfgDD = new DirtyData(session.getExpectedNode("/trees/config").getDbidObject(), false, false, false);
        for(NodeAttribute attr: attrs)
            cfgDD.addAttrChanged(attr);
        dirtyTreeData.add(cfgDD);

        return dirtyTreeData;
    }

    /**
     * Copies the dbid's list under the lock so callbacks can iterate it while others change
     * registrations. An unwatched dbid gives an immutable empty list.
     */
    private List<Watch> getWatchedListCopy(final Long dbid)
    {
        synchronized (this)
        {
            final List<Watch> watchesForDbid = watchesByDbid.get(dbid);
            if (watchesForDbid == null)
                return Collections.emptyList();
            return new ArrayList<Watch>(watchesForDbid);
        }
    }

    /**
     * Only DirtyData flagged as delta master or blob master are checked. Any watched computed dbid
     * whose master part equals that dbid is probed with session.getNode, and any exception counts
     * as gone: its map entry is dropped and its watches are collected. Global watchers claiming
     * the dbid get nodeDelete at once, while the lock is held. Keyed watches are told after the
     * lock is released.
     */
    private void notifyOrphanedWatches(List<DirtyData> dbids)
    {
        final List<Watch> watchesToNotify = new ArrayList<Watch>();

        // now, we must notify listeners of items that have been deleted
        // for watched computed objects, their auto-delete notice will come in the dbids list
        // but we must manually check for orphaned/deleted parents

        synchronized (this)
        {
            for (DirtyData dirtyData : dbids)
            {
                if (!dirtyData.getIsDeltaMaster() && !dirtyData.getIsBlobMaster())
                    continue;

                // Unboxed to long so the == below compares numeric values, not Long references.
                long masterDbid = dirtyData.getDbidObject();

                for (Iterator<Map.Entry<Long, List<Watch>>> it = watchesByDbid.entrySet().iterator(); it.hasNext();)
                {
                    final Map.Entry<Long, List<Watch>> entry = it.next();

                    final Long dbid = entry.getKey();
                    if (CoreDbid.isComputedDbid(dbid) && CoreDbid.getMasterPartOfComputedDbid(dbid) == masterDbid)
                    {
                        // test to see if this dbid still exists
                        try
                        {
                            session.getNode(dbid);
                        } catch (Exception e)
                        {
                            // Removed through the iterator because the map is being iterated.
                            it.remove();
                            if (entry.getValue() != null)
                                watchesToNotify.addAll(entry.getValue());

                            for (GlobalWatch globalWatch : globalWatches)
                            {
                                // The global watcher is asked with no node and no changed
                                // attributes, and the dbid is passed in both argument positions of
                                // nodeDelete.
                                if (globalWatch.watcher.isChangeMine(dbid, null, Collections.EMPTY_LIST))
                                    globalWatch.watcher.nodeDelete(dbid, dbid);
                            }
                        }
                    }
                }
            }
        }

        // As in handleChange, only structural watches receive the deletion notice.
        for (Watch watch : watchesToNotify)
        {
            if (watch.structural)
            {
                watch.delete();
            }
        }

        if (trace.general && watchesToNotify.size() > 0)
            trace.info("removed " + watchesToNotify.size() + " orphaned watches");
    }

    /**
     * A DirtyData carrying DELETE gives null without a lookup. Any exception from the lookup also
     * gives null, which callers treat as deletion.
     */
    private CoreNode getNode(DirtyData dirtyData)
    {
        try
        {
            if (dirtyData.hasAttrChanged(CoreNode.DELETE))
                return null;
            return session.getNode(dirtyData.getDbidObject());
        } catch (Exception e)
        {
            return null;
        }
    }
    /**
     * Keeps the watch's ChangeProperty entries that appear in propertiesForNode and reports them
     * in one propertyChange call, in the watch's iteration order. Example: attributes
     * {DISPLAY_NAME, p1, p2} and affected {p2, p3} give propertyChange([p2]). A watch with null
     * attributes returns before any check, so addWatch with null never receives property changes.
     */
    private void handlePropertyChange(final Watch watch, final Set<ChangeProperty> propertiesForNode)
    {
        final List<ChangeProperty> changedAttrs = new ArrayList<ChangeProperty>();

        if (watch.attributes == null)
            return; // not listening for property changes

        for (Object attr : watch.attributes)
        {
            if (attr instanceof ChangeProperty)
            {
                final ChangeProperty c = (ChangeProperty) attr;
                if (propertiesForNode.contains(c))
                    changedAttrs.add(c);
            }
        }

        if (changedAttrs.size() > 0)
        {
            if (trace.detail) trace.info("handling property change for " + watch.dbid + " with key of " + watch.key);
            watch.properties(changedAttrs);
        }
    }

    /**
     * When the node exists, callbacks go out in this order: reload, each child add or move
     * followed by childChange, node move, then attribute changes. Only structural watches get the
     * first three. The result is true when the watch lists any entry that is not a NodeAttribute.
     */
    private boolean handleChange(final DirtyData dirtyData, final Watch watch, final CoreNode node, List<Long> movedDbidList)
    {
        if (node == null)
        {
            // node is gone: drop this watch and alert the Watch listener
            removeWatch(watch);
            if (watch.structural)
            {
                if (trace.verbose) trace.info("delete change for " + watch.dbid + " with key of " + watch.key);
                watch.delete();
            }
            return false;
        }
        // At most one reload is reported per DirtyData, chosen by priority in getReloadAttribute.
        NodeAttribute reloadAttribute = getReloadAttribute(node, dirtyData);
        if (watch.structural && reloadAttribute != null)
        {
            if (trace.verbose) trace.info("equipment changed " + reloadAttribute.getKey() + " for " + node + " with key of " + watch.key);
            watch.reload(reloadAttribute);
        }
        // Every current child is reported on a CHILD change, not only new ones. Example: children
        // 1, 2 and 3 with 2 in movedDbidList give childAdd(1), childMove(2), childAdd(3), then
        // childChange.
        if (watch.structural && dirtyData.hasAttrChanged(CoreNode.CHILD))
        {
            List<CoreNode> children = node.getSortedChildren();
            for (CoreNode coreNode : children)
            {
                if (isMoved(coreNode, movedDbidList))
                {
                    if (trace.verbose) trace.info("move change for " + coreNode + " with key of " + watch.key);
                    watch.childMove(coreNode.getDbidObject());
                }
                else
                {
                    if (trace.verbose) trace.info("add change for " + coreNode + " with key of " + watch.key);
                    watch.childAdd(coreNode.getDbidObject());
                }
            }

            if (trace.verbose) trace.info("child change for " + node + " with key of " + watch.key);
            watch.childChange();
        }
        if (watch.structural && dirtyData.hasAttrChanged(CoreNode.PARENT_DBID))
        {
            // The new parent is read from the node as the session now holds it.
            watch.move(node.getParentDbid());
        }

        boolean hasMbAttrs = false;
        final List<NodeAttribute> changedAttrs = new ArrayList<NodeAttribute>();

        // An all-attribute watch reports every changed attribute except structural ones. Otherwise
        // only the listed NodeAttributes that changed are reported, and structural ones are
        // skipped even when listed.
        if (watch.isListeningForAllAttributes())
        {
            for (NodeAttribute na : dirtyData.getChangedAttrs())
            {
                if (!isStructuralAttribute(na))
                    changedAttrs.add(na);
            }
        } else
        {
            for (final Object attr : watch.attributes)
            {
                if (attr instanceof NodeAttribute)
                {
                    final NodeAttribute na = (NodeAttribute) attr;
                    if (!isStructuralAttribute(na))
                    {
                        if (dirtyData.hasAttrChanged(na))
                            changedAttrs.add(na);
                    }
                }
                // attr is a MB attribute so we will get called back later
                else
                    hasMbAttrs = true;
            }
        }

        // At most one nodeAttrChange per watch per DirtyData, carrying every matching attribute.
        if (changedAttrs.size() > 0)
        {
            if (trace.verbose) trace.info("values changed for " + node + " with key of " + watch.dbid);
            watch.attributes(changedAttrs);
        }
        return hasMbAttrs;
    }

    /**
     * Two independent checks. If the watcher claims the dirty dbid, the change runs through
     * handleChange using a key-less temporary Watch, so a null node becomes nodeDelete for a
     * structural watcher. Separately, on a CHILD change a structural global watcher gets nodeAdd
     * for each child it claims that did not move in this batch.
     */
    private void handleGlobalChange(final GlobalWatch globalWatch, final CoreNode node, final DirtyData dirtyData, List<Long> moved)
    {
        if (globalWatch.watcher.isChangeMine(dirtyData.getDbidObject(), node, dirtyData.getChangedAttrs()))
        {
            Watch temp = new Watch(globalWatch, dirtyData.getDbidObject());
            handleChange(dirtyData, temp, node, moved);
        }

        if (dirtyData.hasAttrChanged(CoreNode.CHILD) && globalWatch.structural && node != null)
        {
            List<CoreNode> children = node.getSortedChildren();
            for (CoreNode coreNode : children)
            {
                // This checks whether the child node moved. Moved children are not reported as
                // adds.
                if (globalWatch.structural && globalWatch.watcher.isChangeMine(coreNode.getDbidObject(), coreNode, Collections.EMPTY_LIST) && !isMoved(coreNode, moved))
                {
                    if (trace.verbose) trace.info("add node globalchange for " + coreNode);
                    globalWatch.nodeAdd(coreNode.getDbidObject());
                }
            }
        }
    }

    /**
     * Only nodes the watcher claims for these properties are passed on. The temporary Watch keeps
     * the global's attribute set, so handlePropertyChange filters by the ChangeProperty entries it
     * lists.
     */
    private void handleGlobalPropertyChange(final GlobalWatch globalWatch, final CoreNode node, final Set<ChangeProperty> changedAttrs)
    {
        if (globalWatch.watcher.isChangePropertyMine(node, changedAttrs))
        {
            final Watch temp = new Watch(globalWatch, node.getDbidObject());
            handlePropertyChange(temp, changedAttrs);
        }
    }

    /**
     * These six attributes never appear in nodeAttrChange lists. CHILD, PARENT_DBID and the three
     * EQUIP definition attributes drive the child, move and reload callbacks, and DELETE leads to
     * a null node and nodeDelete.
     */
    public boolean isStructuralAttribute(NodeAttribute attr)
    {
        return CoreNode.CHILD.equals(attr) || CoreNode.DELETE.equals(attr) || CoreNode.PARENT_DBID.equals(attr) || CoreNode.EQUIP_CHANGEDEF.equals(attr) || CoreNode.EQUIP_RELOADDEF.equals(attr) ||  CoreNode.EQUIP_REVERTDEF.equals(attr);
    }

    /**
     * Returns the first match in a fixed priority order, so a batch changing both EQUIP_RELOADDEF
     * and CONTROL_DEVICE reports EQUIP_RELOADDEF. A DEFINITION change on a node in category 8192
     * is reported as EQUIP_CHANGEDEF.
     */
    private NodeAttribute getReloadAttribute(CoreNode node, DirtyData dirtyData)
    {
        if (dirtyData.hasAttrChanged(CoreNode.EQUIP_CHANGEDEF))
            return CoreNode.EQUIP_CHANGEDEF;
        if (dirtyData.hasAttrChanged(CoreNode.EQUIP_RELOADDEF))
            return CoreNode.EQUIP_RELOADDEF;
        if (dirtyData.hasAttrChanged(CoreNode.EQUIP_REVERTDEF))
            return CoreNode.EQUIP_REVERTDEF;
        if (dirtyData.hasAttrChanged(CoreNode.CONTROL_DEVICE))
            return CoreNode.CONTROL_DEVICE;
        if (node.isInCategory(8192) && dirtyData.hasAttrChanged(CoreNode.DEFINITION))
            return CoreNode.EQUIP_CHANGEDEF;
        return null;
    }

    /**
     * A linear scan in which Long.equals compares values. The cost grows with the number of moves
     * in the batch times the number of children checked.
     */
    private boolean isMoved(CoreNode node, List<Long> movedDbidList)
    {
        for (final Long movedDbid : movedDbidList)
        {
            if (movedDbid.equals(node.getDbidObject()))
                return true;
        }
        return false;
    }

    /**
     * Holds one keyed registration, or a temporary key-less copy of a GlobalWatch built for a
     * single change. Each private method forwards one event to the listener, adding this watch's
     * key and dbid.
     */
    private static class Watch
    {
        Object key;
        Long dbid;
        Set<?> attributes;
        ChangeWatcher listener;
        boolean structural;
        boolean allAttributes;

        Watch(final Object key, final Long dbid, final Set<?> attributes, final ChangeWatcher listener, final boolean structural)
        {
            this.key = key;
            this.dbid = dbid;
            this.listener = listener;
            this.structural = structural;
            setAttributes(attributes);
        }

        /**
         * Copies attributes and allAttributes directly instead of calling setAttributes, so a
         * global all-attributes flag set alongside a non-null set survives. The attribute set
         * object is shared with the GlobalWatch, and the listener receives a null key.
         */
        Watch(final GlobalWatch globalWatch, final Long dbid)
        {
            this.key = null;
            this.dbid = dbid;
            this.attributes = globalWatch.attributes;
            this.allAttributes = globalWatch.allAttributes;
            this.listener = globalWatch.watcher;
            this.structural = globalWatch.structural;
        }

        /**
         * A null set means every attribute. A non-null set clears allAttributes, so
         * addWatchForAllAttributes must set the flag after calling this.
         */
        public void setAttributes(final Set<?> attributes)
        {
            this.attributes = attributes;
            allAttributes = (attributes == null);
        }

        private boolean isListeningForAllAttributes()
        {
            return attributes == null || allAttributes;
        }

        private void childAdd(final Long childDbid)
        {
            listener.childAdd(key, dbid, childDbid);
        }

        private void childMove(final Long childDbid)
        {
            listener.childMove(key, dbid, childDbid);
        }

        private void childChange()
        {
            listener.childChange(key, dbid);
        }

        private void delete()
        {
            listener.nodeDelete(key, dbid);
        }

        private void move(final Long parent)
        {
            listener.nodeMove(key, dbid, parent);
        }

        private void reload(final NodeAttribute reloadAttribute)
        {
            listener.nodeReload(key, dbid, reloadAttribute);
        }

        private void attributes(final List<NodeAttribute> attrs)
        {
            listener.nodeAttrChange(key, dbid, attrs);
        }

        private void properties(final List<ChangeProperty> attrs)
        {
            listener.propertyChange(key, dbid, attrs);
        }
    }

    /**
     * A registration for a watcher that decides change by change, through isChangeMine and
     * isChangePropertyMine, whether a node concerns it. The attribute rules match those of Watch.
     */
    private static class GlobalWatch
    {
        Set<?> attributes;
        boolean allAttributes;
        boolean structural;
        ChangeWatcherGlobal watcher;

        private GlobalWatch(final ChangeWatcherGlobal watcher, final Set<?> attributes, final boolean structural)
        {
            this.watcher = watcher;
            this.structural = structural;
            setAttributes(attributes);
        }

        public void setAttributes(final Set<?> attributes)
        {
            this.attributes = attributes;
            this.allAttributes = (attributes == null);
        }

        /**
         * Reports a newly claimed child under a structural parent. Moved children are filtered out
         * by handleGlobalChange before this call.
         */
        private void nodeAdd(final Long childDbid)
        {
            watcher.nodeAdd(childDbid);
        }
    }

    /**
     * Produces text with <br> separators, used by detail tracing and dumpAllWatches. An entry
     * whose node lookup or formatting throws is skipped silently, and the dump continues with the
     * next dbid.
     */
    public String dumpToString() {

        synchronized (this) {
            StringBuffer txt = new StringBuffer("ChangeWatchContext registrations:<br>");
            for (Iterator iterator = watchesByDbid.keySet().iterator(); iterator.hasNext();) {
                try {
                    Long dbid = (Long) iterator.next();

                    CoreNode node = session.getNode(dbid);

                    txt.append("Watches registered for " + node.getPath() + "<br>");

                    List<Watch> watches = watchesByDbid.get(dbid);

                    for (Watch w : watches) {
                        String attrs = "";
                        for (Object attr : w.attributes) {
                            if (attrs.length() > 0) attrs += ",";
                            attrs += attr;
                        }
                        txt.append("   " + w.key + " " + attrs + (w.structural ? " is structural" : "") + "<br>");
                    }

                } catch (Exception e) {
                }

            }

            for (GlobalWatch globalWatch : globalWatches) {
                txt.append("Global Watches registered for " + globalWatch.watcher.getClass() + "<br>");
            }

            return txt.toString();
        }

    }

    /**
     * Sends property-only changes to every live context. Each context gets its own preChanges and
     * postChanges bracket. Each change's dbid is resolved to a node, then its keyed watches and
     * every global watch are checked. Unlike changedDbids, no property base node is looked up,
     * because each Change already names its properties. A ZombieException ends that context
     * quietly; any other exception is logged and the loop moves on to the next context.
     */
    public static void propertyChanged(final List<Change> changes)
    {
        Set<ChangeWatchContext> tempContexts = null;
        synchronized (allContexts)
        {
            // Copied so the allContexts lock is not held during callbacks and contexts closed or
            // created meanwhile do not disturb the loop.
            tempContexts = new HashSet<ChangeWatchContext>(allContexts);
        }

        for (final ChangeWatchContext context : tempContexts)
        {
            try
            {
                final List<ChangeSetWatcher> tempSetWatchers;
                final List<GlobalWatch> tempGlobalWatches;
                synchronized (context)
                {
                    if (trace.general) trace.info("entering propertyChanged for " + context + ", currently watching " + context.watchesByDbid.size() + " dbids");

                    tempSetWatchers = new ArrayList<ChangeSetWatcher>(context.changeSetWatchers);
                    tempGlobalWatches = new ArrayList<GlobalWatch>(context.globalWatches);
                }

                if (trace.detail) trace.info(context.dumpToString());

                // notify ChangeSetWatchers
                for (final ChangeSetWatcher listener : tempSetWatchers)
                {
                    listener.preChanges();
                }

                for (final Change change : changes)
                {
                    // Each change dbid is looked up before its watches are handled. A missing node
                    // skips that change, and the remaining changes are still delivered.
                    final CoreNode node;
                    try
                    {
                        node = context.session.getNode(change.getDbid());
                    } catch (CoreNotFoundException e)
                    {
                        continue;
                    }
                    final List<Watch> watches = context.getWatchedListCopy(change.getDbid());
                    for (final Watch watch : watches)
                    {
                        context.handlePropertyChange(watch, change.getProperties());
                    }

                    for (final GlobalWatch globalWatch : tempGlobalWatches)
                    {
                        context.handleGlobalPropertyChange(globalWatch, node, change.getProperties());
                    }
                }

                for (final ChangeSetWatcher listener : tempSetWatchers)
                {
                    listener.postChanges();
                }

                if (trace.general) trace.info("exiting propertyChanged for " + context + ", now watching " + context.watchesByDbid.size() + " dbids");
            }
            catch (CoreDataSession.ZombieException e)
            {
                // session is no longer usable; nothing to notify
            } catch (Exception e) {
                CJProduct.logFault("Exception while notifying propertyChanged listeners of property changes.", e);
            }
        }
    }

    /**
     * For debugging purposes, write out all watches to System out.
     */
    public static void dumpAllWatches() {
        // Holds the allContexts lock while each context's dumpToString takes that context's own
        // lock.
        synchronized (allContexts) {
            for (ChangeWatchContext context : allContexts) {
                System.out.println("");
                System.out.println(context.dumpToString());
            }
        }
    }
}
