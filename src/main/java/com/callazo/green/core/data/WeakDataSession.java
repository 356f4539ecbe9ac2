/*
 * Caches a session's nodes, both by dbid and by global reference name, through weak references, so
 * nodes that nothing else uses can be garbage collected. Nodes that must stay reachable until
 * commit are pinned in strongRefList: nodes with a master, temporary or XML-only nodes, and nodes
 * under a master that are modified or deleted. Cleared references arrive on nodeWeakRefQueue. Each
 * map operation, under sessionLock, first drains that queue through cleanupStaleNodeRefs, which
 * drops stale entries from both maps and advances collectionNumber. A master's pins are released
 * after its precommit serialization or when it is deleted, and the whole list is cleared on commit
 * unless the session is dead. Cache growth is reported to SessionSizeManager.
 */
package com.callazo.green.core.data;

import com.callazo.green.core.ui.UserSession;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Data session that caches its nodes through weak references, holding strong references
 * only to nodes that must stay alive until commit.
 */
public class WeakDataSession extends CoreDataSession {

    /**
     * set of strong references to keep core nodes alive
     */
    Set<CoreNode> strongRefList = new HashSet<CoreNode>();
    /**
     * Synchronized because it is filled from addToTempValueStrongRefList. In this class entries
     * are only added, and the set is discarded on close.
     */
    Set<CoreNode> tempValueStrongRefList = Collections.synchronizedSet(new HashSet<CoreNode>());
    /**
     * The cast in cleanupStaleNodeRefs requires every reference that reaches this queue to be a
     * WeakNode.WeakRef.
     */
    ReferenceQueue<WeakNode> nodeWeakRefQueue = new ReferenceQueue<WeakNode>();
    /**
     * Advances once for each drain that finds at least one cleared reference.
     */
    AtomicInteger collectionNumber = new AtomicInteger(0);
    SessionSizeManager sizeManager = new SessionSizeManager(this);

    /**
     * Creates a new session
     *
     * @throws CoreDatabaseException if database is not open
     */
    public WeakDataSession(UserSession user) throws CoreDatabaseException {
        super(user);

        // The weak maps replace the inherited node and reference-name tables before the session
        // registers with its root session.
        all = new WeakNodeMap();
        globalRefNodes = new WeakGlobalRefMap();
        eqAndDeviceCache = new EquipmentAndDeviceCache(this);

        try {
            getRootSession().addChildSession(this);
        } catch (CoreIntegrityException e) {
            // A failure to register with the root session is reported as a database that is not
            // open.
            throw new CoreDatabaseException("database not open");
        }

    }

    public void addToCache(CoreNode node) {
        super.addToCache(node);
        // all.size() drains stale references first, so the size manager receives a count that
        // leaves out collected nodes.
        sizeManager.sizeIncreased(all.size());
    }

    /**
     * Adds node to strong ref list if applicable
     *
     * @param node the newly-created node
     * @param isTempNotification true if the new node is a temp node
     */
    protected void registerNewCoreNode(BaseNode node, boolean isTempNotification) {
        super.registerNewCoreNode(node, isTempNotification);
        if (node.hasMaster() || node.getIsTemporaryNode() || node.getIsXMLOnlyNode()) {
            strongRefList.add(node);
        }
    }

    void deleteNodeTreeHelper(BaseNode node, boolean isTempNotification) throws CoreDatabaseException {
        super.deleteNodeTreeHelper(node, isTempNotification);
        // Deleting a delta or blob master releases the pins for its subtree; a deleted node that
        // has a master is pinned instead.
        if (node.getIsDeltaMaster() || node.getIsBlobMaster()) {
            removeStrongRefsForMaster(node);
        } else if (node.hasMaster()) {
            strongRefList.add(node);
        }
    }

    void modifyCoreNode(CoreNode node, NodeAttribute paramName) throws CoreNodeModifyException {
        super.modifyCoreNode(node, paramName);
        if (((BaseNode) node).hasMaster()) {
            strongRefList.add(node);
        }
    }

    public void addToTempValueStrongRefList(WeakNode weakNode) {
        tempValueStrongRefList.add(weakNode);
    }

    @Override
    public List<CoreNode> deserialize(BaseNode master) throws SerializationException {
        //see if already marked
        boolean alreadyMarked = sizeManager.isReductionDisabled(master);
        // Marks the master only if no outer call has already marked it. This way a nested
        // deserialize of the same master cannot clear the outer mark early.
        if (!alreadyMarked)
            sizeManager.setReductionDisabled(master);

        try {
            return super.deserialize(master);
        } finally {
            //undo the mark if it was set here
            if (!alreadyMarked)
                sizeManager.clearReductionDisabled(master);
        }
    }

    protected void serializePrecommit(BaseNode master) throws SerializationException {
        // Only masters flagged for precommit are handled. Their serialized children are loaded
        // before serialization, and resetting the flag makes repeated calls do nothing.
        if (master.getMasterNeedsPrecommit()) {
            loadSerializedChildren(master);
            super.serializePrecommit(master);
            removeStrongRefsForMaster(master);
            master.setMasterNeedsPrecommit(false);
        }
    }

    @Override
    public String getSessionSizeDescription() {
        return "Maximum size threshold: " + sizeManager.getMaxThreshold() + " nodes (adjust when at or below " + sizeManager.getMinThreshold() + " nodes)\n" + super.getSessionSizeDescription();
    }

    /**
     * Remove all non-deltablobchild nodes in the specified master's subtree from
     * the "strong reference list".
     *
     * @param master the master node for which strong refs are no longer needed
     */
    public void removeStrongRefsForMaster(BaseNode master) {

        long masterDbid = master.getDbid();
        // Matches nodes by the master part of their computed dbid. Delta-blob children are never
        // unpinned here.
        for (Iterator<CoreNode> itr = strongRefList.iterator(); itr.hasNext(); ) {
            BaseNode node = (BaseNode) itr.next();
            if (!node.getIsDeltaBlobChild()) {
                long dbid = CoreDbid.getMasterPartOfComputedDbid(node.getDbid());
                if (masterDbid == dbid)
                    itr.remove();
            }
        }

    }

    public void commit(List<CoreNode> dontReleaseLocks) {
        super.commit(dontReleaseLocks);
        // A dead session keeps its pins.
        if (!dead) {
            strongRefList.clear();
        }
    }

    /**
     * Fields are nulled after close, so the session must not be used afterwards.
     */
    public void close() {
        super.close();
        strongRefList = null;
        tempValueStrongRefList = null;
        nodeWeakRefQueue = null;
    }

    @Override
    public CoreNodeFactory getNodeFactory() {
        return new WeakNodeFactory(this);
    }

    int cleanupStaleNodeRefs() {
        // Polls once without the lock, so the common case with nothing collected takes no lock.
        Reference ref = nodeWeakRefQueue.poll();
        if (ref != null) {
            WeakNodeMap weakAll = (WeakNodeMap) all;
            WeakGlobalRefMap weakGlobalRefs = (WeakGlobalRefMap) globalRefNodes;
            do {
                WeakNode.WeakRef wr = (WeakNode.WeakRef) ref;
                weakAll.removeStale(wr);
                weakGlobalRefs.removeStale(wr);
            } while ((ref = nodeWeakRefQueue.poll()) != null);
            synchronized (sessionLock) {
                // The counter is never left at 0. When incrementing reaches 0 after wrapping
                // through negative values, it restarts at 1, and every cached node's child-list
                // marker is reset to 0, so 0 remains a value that no drain returns.
                if (collectionNumber.incrementAndGet() == 0) {
                    collectionNumber.set(1);
                    for (Iterator<WeakNode> iterator = weakAll.values(); iterator.hasNext();) {
                        WeakNode node = iterator.next();
                        if (node.children != null)
                            ((WeakNode.WeakNodeList) node.children).lastCleanCollectionNumber = 0;
                    }
                }
                return collectionNumber.get();
            }
        } else {
            return collectionNumber.get();
        }
    }

    /**
     * Maps a dbid to the node's WeakRef using CoreDbid.hashStrategy. Lookups return null for a
     * node that has already been collected.
     */
    private final class WeakNodeMap implements NodeMap<WeakNode> {
        private final TLongObjectHashMap<WeakNode.WeakRef> delegate;
        private int removeCount;

        private WeakNodeMap() {
            delegate = new TLongObjectHashMap<WeakNode.WeakRef>(100, CoreDbid.hashStrategy);
            removeCount = 0;
        }

        public void put(WeakNode node) {
            synchronized (sessionLock) {
                cleanupStaleNodeRefs();
                delegate.put(node.getDbid(), node.refObj);
            }
        }

        public WeakNode get(long dbid) {
            synchronized (sessionLock) {
                cleanupStaleNodeRefs();
                WeakNode.WeakRef ref = delegate.get(dbid);
                return (ref != null ? ref.get() : null);
            }
        }

        public boolean remove(WeakNode node) {
            synchronized (sessionLock) {
                cleanupStaleNodeRefs();
                boolean result = delegate.remove(node.getDbid()) != null;
                // Compacts once the removals counted since the last compaction reach half the
                // remaining size. With 10 entries left, for example, the removal that finds
                // removeCount already at 5 compacts the table.
                if (removeCount++ >= delegate.size() * 0.5) {
                    delegate.compact();
                    removeCount = 0;
                }
                return result;
            }
        }

        private void removeStale(WeakNode.WeakRef wr) {
            synchronized (sessionLock) {
                WeakNode.WeakRef o = delegate.remove(wr.getDbid());
                // If the dbid now holds a different WeakRef because the node was registered again,
                // that entry is put back, so a stale reference never evicts a live node.
                if (o != null && o != wr)
                    delegate.put(wr.getDbid(), o);
                else {
                    if (removeCount++ >= delegate.size() * 0.5) {
                        delegate.compact();
                        removeCount = 0;
                    }
                }
            }
        }

        public int size() {
            synchronized (sessionLock) {
                cleanupStaleNodeRefs();
                return delegate.size();
            }
        }

        public boolean isEmpty() {
            synchronized (sessionLock) {
                cleanupStaleNodeRefs();
                return delegate.isEmpty();
            }
        }

        public Iterator<WeakNode> values() {
            synchronized (sessionLock) {
                cleanupStaleNodeRefs();
                return new WeakIterator(delegate.iterator());
            }
        }

        /**
         * Skips collected entries lazily. hasNext prefetches the next live node into next, and
         * next() hands it out and clears the slot. Removing through the iterator counts toward
         * compaction but never compacts.
         */
        private final class WeakIterator implements Iterator<WeakNode> {
            private final TLongObjectIterator iterDelegate;
            private WeakNode next;

            private WeakIterator(TLongObjectIterator iterDelegate) {
                this.iterDelegate = iterDelegate;
            }

            public void remove() {
                synchronized (sessionLock) {
                    removeCount++;
                    iterDelegate.remove();
                }
            }

            public boolean hasNext() {
                synchronized (sessionLock) {
                    return advance() != null;
                }
            }

            public WeakNode next() {
                synchronized (sessionLock) {
                    WeakNode rtn = advance();
                    if (rtn == null) {
                        throw new NoSuchElementException();
                    }
                    next = null;
                    return rtn;
                }
            }

            // skips entries whose referents have already been collected
            private WeakNode advance() {
                synchronized (sessionLock) {
                    while (next == null && iterDelegate.hasNext()) {
                        iterDelegate.advance();
                        WeakNode.WeakRef reference = (WeakNode.WeakRef) iterDelegate.value();
                        next = reference.get();
                    }
                    return next;
                }
            }
        }
    }

    /**
     * Maps a reference name to the node's WeakRef. Unlike the dbid map, it never compacts.
     */
    private final class WeakGlobalRefMap implements GlobalRefMap<WeakNode> {
        private final Map<String, WeakNode.WeakRef> delegate;

        private WeakGlobalRefMap() {
            delegate = new HashMap<String, WeakNode.WeakRef>(30);
        }

        public void put(WeakNode node) {
            synchronized (sessionLock) {
                // Delegates under the same lock, which Java monitors let the thread re-enter.
                put(node.getReferenceName(), node);
            }
        }

        public void put(String refName, WeakNode node) {
            synchronized (sessionLock) {
                cleanupStaleNodeRefs();
                delegate.put(refName, node.refObj);
            }
        }

        public WeakNode get(String refName) {
            synchronized (sessionLock) {
                cleanupStaleNodeRefs();
                WeakNode.WeakRef ref = delegate.get(refName);
                return (ref != null ? ref.get() : null);
            }
        }

        public boolean remove(String refName) {
            synchronized (sessionLock) {
                cleanupStaleNodeRefs();
                return delegate.remove(refName) != null;
            }
        }

        public boolean remove(WeakNode node) {
            synchronized (sessionLock) {
                cleanupStaleNodeRefs();
                // Linear scan that compares by identity and removes only the first entry holding
                // this node.
                for (Iterator<WeakNode.WeakRef> iterator = delegate.values().iterator(); iterator.hasNext();) {
                    WeakNode cn = iterator.next().get();
                    if (cn == node) {
                        iterator.remove();
                        return true;
                    }
                }
                return false;
            }
        }

        private void removeStale(WeakNode.WeakRef wr) {
            synchronized (sessionLock) {
                WeakNode.WeakRef o = delegate.remove(wr.getReferenceName());
                // As in the dbid map, an entry that now holds a newer WeakRef is restored rather
                // than dropped.
                if (o != null && o != wr)
                    delegate.put(wr.getReferenceName(), o);
            }
        }
    }
}
