/*
 * Keeps the single root data session, which caches nodes read from the database and collects the
 * inserts, updates and deletes that child sessions hand to it before commitRootToDB writes them
 * out. Child sessions push their work through copyNewNodes, copyCows and copyDeletedNodes, each
 * run under sessionLock, and refreshBlobTree copies a whole blob tree node by node. Sessions are
 * tracked in two weak-reference lists: childrenSessions holds only children and drives getSession,
 * getAllSessions and close, while sessionReferences also holds the root and feeds
 * getInMemorySessions. Nodes loaded, touched, changed or deleted are reported to a PruneManager,
 * and node locks taken by any session are listed here until releaseLocks clears them. After close,
 * the static singleton and most fields are null.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.xml.CoreXml;

import gnu.trove.TLongHashSet;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Root of the session tree: loads nodes, children and reference names straight from the database
 * or mount XML, and refuses node edits except on mount-point and XML-only nodes.
 */
public final class RootDataSession extends CoreDataSession
{
    /**
     * Its verbose, detail and general flags gate all logging in this class, so string building in
     * trace calls only runs when tracing is on.
     */
    private static final CJTrace trace = new CJTrace(RootDataSession.class);
    /**
     * Set by initialize or ztest_reinitialize and cleared by close, so getSingleton returns null
     * before the first initialize and after a close.
     */
    private static RootDataSession rootSession = null;

    /**
     * Weak references to live child sessions, used as its own monitor; cleared entries are removed
     * lazily by removeChildSession and getAllSessions rather than through a reference queue.
     */
    private final List<WeakReference<CoreDataSession>> childrenSessions = new ArrayList<WeakReference<CoreDataSession>>();
    /**
     * Raw list of RootNode objects locked by any session; entries are added by addLockedNode and
     * dropped only when releaseLocks actually releases them.
     */
    private List lockedNodes;
    /**
     * Dbids queued for database delete since the last commit; loadNode checks it so a row that
     * still exists in the database is not read back into the cache, and commitRootToDB clears it.
     */
    private TLongHashSet deletedNodeDbids;
    /**
     * Receives add, touch, modified and remove calls for cached nodes; close sets it to null,
     * which is why every use checks it first.
     */
    private PruneManager pruneManager;

    /**
     * List of session object references. Actual sessions are held as weak references so that
     * sessions that are no longer used can be garbage-collected.
     */
    private final List<WeakReference<CoreDataSession>> sessionReferences = new LinkedList<WeakReference<CoreDataSession>>();

    /**
     * Reference-queue for session objects. When session is garbage-collected, the session
     * reference is queued. This is later used to prune reference-list of all garbage-collected sessions.
     */
    private final ReferenceQueue<CoreDataSession> sessionRefQ = new ReferenceQueue<CoreDataSession>();


    // Create Singleton
    private RootDataSession()
    {
        // The root uses its own map types: a primitive long-keyed node map and a reference-name
        // map, both defined at the end of this class.
        all = new RootNodeMap();
        globalRefNodes = new RootGlobalRefMap();
        lockedNodes = new ArrayList();
        deletedNodeDbids = new TLongHashSet();

        // Tells the serialize manager it is working for the root session before anything is
        // loaded.
        serializeManager.setForRootSesion(true);
        SessionSizeManager.init();
        // Built after the maps are in place because the manager is given this session.
        pruneManager = new PruneManager(this);

        // The root registers itself in sessionReferences, so getInMemorySessions lists it;
        // childrenSessions never holds it, which is why getAllSessions adds it by hand.
        addInMemorySession(this);
    }

    /**
     * Must run once before getSingleton is useful; a second call throws while a root exists, but
     * works again after close has nulled the singleton. The equipment and device cache is loaded
     * only once the singleton field is set.
     */
    static void initialize()
    {
        if (rootSession != null)
        {
            throw new CJRuntimeException("Root session already exists");
        }


        rootSession = new RootDataSession();

        RootSessionEquipmentAndDeviceCache.loadCache();
    }

    /**
     * Test helper that closes any existing root and builds a new one without the already-exists
     * check and without loading the equipment and device cache.
     */
    static void ztest_reinitialize()
    {
        if (rootSession != null)
            rootSession.close();

        rootSession = new RootDataSession();
    }

    public static RootDataSession getSingleton()
    {
        return rootSession;
    }



    @Override
    public boolean isRootSession()
    {
        return true;
    }

    /**
     * Always throws, whatever the method name; any base-class operation guarded by this check is
     * therefore refused on the root session, and the name only fills the message.
     */
    protected void checkNotRootSession(String methodName)
    {
        throw new UnsupportedOperationException("Cannot call " + methodName + "() on Root Session.");
    }

    /**
     * Registers the child twice: in childrenSessions for lookups and shutdown, and in
     * sessionReferences for the in-memory listing. removeChildSession only touches the first list,
     * so the second entry stays until the child is garbage-collected.
     */
    void addChildSession(CoreDataSession session)
    {
        List<WeakReference<CoreDataSession>> useChildrenSessions = childrenSessions;

        if (useChildrenSessions != null)
        {
            synchronized(useChildrenSessions)
            {
                useChildrenSessions.add(new WeakReference<CoreDataSession>(session));
            }
        }

        addInMemorySession(session);
    }

    void removeChildSession(CoreDataSession childSession)
    {
        List<WeakReference<CoreDataSession>> useChildrenSessions = childrenSessions;

        if (useChildrenSessions != null)
        {
            synchronized(useChildrenSessions)
            {
                // One pass drops every entry for childSession, including duplicates, plus any
                // entry whose session was already collected.
                Iterator<WeakReference<CoreDataSession>> e = useChildrenSessions.iterator();
                //noinspection WhileLoopReplaceableByForEach
                while (e.hasNext())
                {
                    CoreDataSession aSession = e.next().get();
                    if (aSession == null || aSession == childSession)
                        e.remove();
                }
            }
        }
    }

    /**
     * Pruning is triggered only when the reference queue holds something: the first poll takes one
     * queued reference, the loop drains the rest, and a full scan then removes every reference
     * whose referent is gone. For example, if three sessions were collected, poll returns one, the
     * loop drains two, and the scan removes all three cleared entries. References removed earlier
     * by getInMemorySessions still sit in the queue and merely cause a harmless extra scan.
     */
    private void addInMemorySession(CoreDataSession session)
    {
        synchronized(sessionReferences)
        {
            // have we queued anything? If so, prune
            if (sessionRefQ.poll() != null)
            {
                while (sessionRefQ.poll() != null)
                    ;

                for (Iterator<WeakReference<CoreDataSession>> it = sessionReferences.iterator(); it.hasNext();)
                {
                    Reference<CoreDataSession> ref = it.next();
                    if (ref.get() == null)
                        it.remove();
                }
            }

            sessionReferences.add(new WeakReference<CoreDataSession>(session, sessionRefQ));
        }
    }

    /**
     * Returns a new list with the root first, sized for the root plus every child entry; cleared
     * entries are removed while the list lock is held, and the caller may iterate the result
     * without any lock.
     */
    public List<CoreDataSession> getAllSessions()
    {
        List<CoreDataSession> sessions;

        synchronized(childrenSessions)
        {
            sessions = new ArrayList<CoreDataSession>(childrenSessions.size() + 1);
            sessions.add(this);

            for (Iterator<WeakReference<CoreDataSession>> it = childrenSessions.iterator(); it.hasNext();)
            {
                CoreDataSession aSession = it.next().get();
                if (aSession == null)
                {
                    it.remove();
                }
                else
                    sessions.add(aSession);
            }
        }

        return sessions;
    }

    /**
     * Session id 0 always maps to the root. Other ids are found by a linear scan of live children,
     * taking sessionLock and then the children list lock in that order; when nothing matches, the
     * exception is thrown after both locks are released.
     */
    public CoreDataSession getSession(int sessionId) throws CJException
    {

        synchronized(sessionLock)
        {
            if (sessionId == 0)
            {
                // Return root session for sessionId 0.
                return this;
            }

            synchronized(childrenSessions)
            {
                for (Iterator<WeakReference<CoreDataSession>> i = childrenSessions.iterator(); i.hasNext();)
                {
                    CoreDataSession aSession = i.next().get();
                    //noinspection ConstantConditions
                    if (aSession != null && aSession.getSessionId() == sessionId)
                        return aSession;
                }
            }
        }

        throw new CJException("Cannot find session with session id: " + sessionId);
    }

    /**
     * Root data is the shared cache, so it has no view of another session's dirty dbids to
     * invalidate.
     */
    public void changedDbids(List dirtyDbids, CoreDataSession initiatingSession)
    {
        // Overrides...does nothing in the root session.  Knows nothing about changed dbids
    }

    /**
     * Serialized children of the source node are loaded first, outside sessionLock. Under the
     * lock, the root counterpart is obtained from the source's real data; for a node that already
     * existed, its children are loaded from the database so the root copy holds the full tree
     * before refreshBlobTreeHelper walks it, passing whether the source node itself is marked for
     * delete.
     */
    RootNode refreshBlobTree(BaseNode sourceSessionNode)
    {
        // we need to load data on blob master from database if master is in root cache
        // (Otherwise copy to root data will erase data from database)
        sourceSessionNode.getSession().loadSerializedChildren(sourceSessionNode);

        RootNode rootSessionNode;

        synchronized(sessionLock)
        {
            checkHealth();

            rootSessionNode = (RootNode)getCoreNodeFromData(sourceSessionNode.getRealNodeData());
            if (!sourceSessionNode.getNewlyCreated())
            {
                loadChildren(rootSessionNode);
            }

            refreshBlobTreeHelper(sourceSessionNode, rootSessionNode, sourceSessionNode.getMarkedForDelete());
        }

        return rootSessionNode;
    }

    /**
     * Removes rootSessionNode and its subtree from the root cache and queues a DELETE in the
     * source session for each source node found. A source node whose real parent dbid differs from
     * its db parent dbid and is not marked for delete has moved elsewhere, so it is only detached
     * and its subtree kept. For example, real parent 10, db parent 20, not marked: the root node
     * loses its parent pointer and nothing else changes.
     */
    private void removeNodeWhileRefreshing(BaseNode sourceSessionNode, CoreDataSession sourceSession, BaseNode rootSessionNode)
    {
        if (sourceSessionNode != null)
        {
            long realParent = sourceSessionNode.getRealNodeData().getLong(CoreNode.PARENT_DBID, -1);
            long activeParent = sourceSessionNode.getDbNodeData().getLong(CoreNode.PARENT_DBID, -1);
            if (realParent != activeParent && !sourceSessionNode.getMarkedForDelete())
            {
                rootSessionNode.setRawParent(null);
                return;
            }
        }

        if (rootSessionNode.children != null)
        {
            for (Iterator<? extends BaseNode> it = rootSessionNode.children.iterator(); it.hasNext();)
            {
                final BaseNode rootSessionChild = it.next();
                // Source children are matched by dbid in the source session's map; a child that
                // session never loaded comes back null and is removed from the root without a
                // DELETE entry.
                final BaseNode sourceSessionChild = (BaseNode)sourceSession.all.get(rootSessionChild.getDbidObject());
                removeNodeWhileRefreshing(sourceSessionChild, sourceSession, rootSessionChild);
            }
        }

        if (sourceSessionNode != null)
        {
            sourceSession.addToDirtyDataList(sourceSessionNode, CoreNode.DELETE, false);
        }

        // Children are handled before this node, and its child list is cleared before it leaves
        // the cache, so the recursion never revisits a removed subtree.
        rootSessionNode.setChildDeleted(true);
        rootSessionNode.children = null;
        removeNodeFromCache(rootSessionNode);
    }

    /**
     * Copies one source-session node into its root counterpart and recurses into its children.
     * Nodes holding only temporary children are skipped whole. A deleted node is detached and
     * removed from the root only if it existed before; a newly created deleted node has nothing in
     * the root to remove.
     */
    private void refreshBlobTreeHelper(final BaseNode sourceSessionNode, final BaseNode rootSessionNode, boolean nodeDeleted)
    {
        if(sourceSessionNode.getHasTempChildrenOnly())
        {
            // blob cache so do not copy.
            return;
        }

        if (nodeDeleted)
        {
            if (!sourceSessionNode.getNewlyCreated() && rootSessionNode != null)
            {
                removeChildFromParent(rootSessionNode, false);

                // We want remove anything in our source session that corresponds to this tree.
                removeNodeWhileRefreshing(sourceSessionNode, sourceSessionNode.getSession(), rootSessionNode);
            }
            return;
        }

        // copy node data only if it has changed, unless node is blob master
        if (!sourceSessionNode.getIsBlobMaster() && sourceSessionNode.getRealNodeData() != sourceSessionNode.getDbNodeData())
        {
            long realParent = sourceSessionNode.getRealNodeData().getLong(CoreNode.PARENT_DBID, -1);
            long activeParent = sourceSessionNode.getDbNodeData().getLong(CoreNode.PARENT_DBID, -1);
            // The parent dbid changed in the source session. The old parent's child list is
            // updated only for blob children or when the old parent dbid is a delta blob dbid; the
            // new parent is attached under the same test, otherwise the node is cut loose from the
            // tree. A parent missing from the database is ignored in both cases.
            if (realParent != activeParent)
            {
                // if connected to blob, find the parent to remove from listOfChildren
                // if disconnected, the real parent has already been updated
                if (sourceSessionNode.getIsBlobChild()  || CoreDbid.isDeltaBlobDbid(realParent))
                {
                    try
                    {
                        BaseNode rootSessionOldParent = (BaseNode)getNode(realParent);
                        rootSessionOldParent.removeFromListOfChildren(rootSessionNode, false);
                    }
                    catch (CoreNotFoundException e)
                    {
                        // Original Parent no longer exists
                    }
                }

                if(sourceSessionNode.getIsBlobChild()  || CoreDbid.isDeltaBlobDbid(activeParent))
                {
                    try
                    {
                        BaseNode rootSessionNewParent = (BaseNode)getNode(activeParent);
                        rootSessionNewParent.addToListOfChildren(rootSessionNode, false);
                        rootSessionNode.parent = rootSessionNewParent;
                    }
                    catch (CoreNotFoundException e)
                    {
                        // New Parent does not exist
                    }
                }else{
                    // disconnect from rest of tree
                    rootSessionNode.setRawParent(null);
                }
            }
            // The root's data object takes the new values, and the source node's real reference is
            // pointed at that same object, so both sessions share the root copy afterwards.
            rootSessionNode.real.copy(sourceSessionNode.getDbNodeData());
            sourceSessionNode.real = rootSessionNode.real;
        }

        if (sourceSessionNode.children != null)
        {
            // When the parent's child-deleted flag is false, no child's delete mark is consulted
            // and every child is treated as live.
            boolean childMightBeDeleted = sourceSessionNode.getChildDeleted();// if child hasn't been deleted, nothing below has.

            for (Iterator it = sourceSessionNode.children.iterator(); it.hasNext();)
            {
                final BaseNode sourceSessionChild = (BaseNode)it.next();
                if (trace.verbose)
                    trace.info("Copying " + sourceSessionChild.toString());

                boolean childDeleted = childMightBeDeleted && sourceSessionChild.getMarkedForDelete();
                // A new child gets a fresh root node built from its real data, is attached under
                // the root parent and loses its newly-created flag before recursion; a new child
                // that is also deleted is skipped and never reaches the root.
                if (sourceSessionChild.getNewlyCreated())
                {
                    if (!childDeleted) // copy undeleted child
                    {
                        BaseNode rootSessionChild = createCoreNodeFromData(sourceSessionChild.getRealNodeData());
                        rootSessionNode.addToListOfChildren(rootSessionChild, false);
                        rootSessionChild.parent = rootSessionNode;
                        sourceSessionChild.setNewlyCreated(false);
                        refreshBlobTreeHelper(sourceSessionChild, rootSessionChild, childDeleted);
                    }
                }
                else
                {
                    // An existing child is found in the root map by dbid; if it is absent and
                    // deleted, the deleted branch receives null and does nothing.
                    BaseNode rootSessionChild = (BaseNode)this.all.get(sourceSessionChild.getDbidObject());
                    refreshBlobTreeHelper(sourceSessionChild, rootSessionChild, childDeleted);
                }
                // Cleared for every child visited, including new deleted ones that were skipped.
                sourceSessionChild.setDescendantModified(false); // we have copied over all modifed children
            }
        }
        // Marks the root copy as holding its complete child list, since the walk above has just
        // brought every child across.
        if (rootSessionNode != null) // could be null if nodeDeleted
            rootSessionNode.setHasAllChildren(true);
    }


    /**
     * The root node always has dbid 1. A database error is logged and then surfaces as the same
     * integrity exception as a missing root, and the loaded node is also kept in the root field.
     */
    protected BaseNode loadRoot()
    {

        try
        {
            root = (BaseNode)CoreDatabaseServer.getCoreDB().selectNode(1L);
        }
        catch(DatabaseException e)
        {
            CJProduct.logFault("Database exception selecting the root node.", e);
        }

        if(root == null)
        {
            throw new CoreIntegrityException("Cannot find root node in database.");
        }

        return root;
    }

    /**
     * Any exception raised by getRoot is read as no root being available.
     */
    public boolean hasRoot()
    {
        try
        {
            getRoot();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * After the base lookup, nodes that have a master are reported to the prune manager as used;
     * nodes without a master are not touched here.
     */
    public CoreNode getNode(long dbid) throws CoreNotFoundException
    {
        BaseNode rv = (BaseNode)super.getNode(dbid);
        if(rv.hasMaster() && pruneManager != null) // handles delta nodes
        {
            pruneManager.touch((RootNode)rv);
        }

        return rv;
    }


    /**
     * Loading a master's children brings in its whole blob tree, so the wanted descendant is then
     * read from the cache; the result is null if it still isn't there.
     */
    protected CoreNode loadDescendantOfMaster(BaseNode master, long dbid)
    {
        // loading the children of a blob master also loads all of its descendants into the cache
        loadChildren(master);
        return all.get(dbid);
    }

    /**
     * A dbid deleted since the last commit throws even though its row still exists in the database
     * until commit. Computed dbids return null without a query, and a database error is logged and
     * also returns null; only a successfully selected node is handed to the prune manager.
     */
    protected CoreNode loadNode(long dbid) throws CoreNotFoundException
    {
        if (deletedNodeDbids.contains(dbid))
            throw new CoreNotFoundException("Node with dbid " + CoreDbid.toString(dbid) + " has been deleted");

        if(CoreDbid.isComputedDbid(dbid))
            return null;

        try
        {
            // In root sessions, never set parent.
            CoreNode node = CoreDatabaseServer.getCoreDB().selectNode(dbid);

            if (pruneManager != null)
                pruneManager.add((RootNode)node);

            return node;
        }
        catch(DatabaseException e)
        {
            CJProduct.logFault("Database exception selecting node by dbid " + CoreDbid.toString(dbid),
                          e);
        }
        return null;
    }


    /**
     * The cache is looked up with the reference name lower-cased, but the database query uses the
     * name as given. A database error is logged and then reported like any missing name, by
     * throwing CoreNotFoundException.
     */
    protected CoreNode getNodeHelper(String refName) throws CoreNotFoundException
    {
        CoreNode node = globalRefNodes.get(refName.toLowerCase());
        if(node == null)
        {
            try
            {
                node = CoreDatabaseServer.getCoreDB().selectNodeByName(refName);
            }
            catch(DatabaseException e)
            {
                CJProduct.logFault("Database exception selecting node by name " + refName,
                              e);
            }
        }
        if(node == null)
        {
            throw new CoreNotFoundException("Node with refName " + refName + " not found in database");
        }

        return node;
    }

    /**
     * Only covers deletes copied in since the last commit, since commitRootToDB clears the set.
     */
    public boolean hasNodeBeenDeleted(long dbid)
    {
        synchronized(sessionLock)
        {
            checkHealth();
            return deletedNodeDbids.contains(dbid);
        }
    }

    /**
     * Refuses to run on a read-only database before taking any lock. Under sessionLock it commits
     * core nodes, then the link table, then resets serialization, informs the prune manager and
     * clears the pending lists; the lists are cleared only after both commits succeed.
     */
    public void commitRootToDB()
    {
        if (trace.verbose)
            trace.info("Entering commitRootToDB() method");

        if (CoreDatabaseServer.isReadOnly())
        {
            throw new CoreIntegrityException("Cannot commit changes because database was opened in read-only mode");
        }

        try
        {
            if (trace.detail)
                trace.info("Before obtaining sessionLock on root session");

            synchronized(sessionLock)
            {
                checkHealth();

                if (trace.detail)
                    trace.info("Before committing changes to the database");

                CoreDatabaseServer.getCoreDB().commit(this);

                if (trace.detail)
                    trace.info("After committing core changes to the database");

                LinkTable.commitChangesToDB();
                if (trace.detail)
                    trace.info("After committing all changes to the database");

                serializeManager.reset();
                if (pruneManager != null)
                    pruneManager.handleCommitToDB();


                // Reset root cache
                cows.clear();
                deletedNodes.clear();
                newNodes.clear();

                deletedNodeDbids.clear();
            }
        }
        catch (DatabaseException e)
        {
            // A database failure closes the root session, which also closes every child session,
            // then reports a fatal error and still throws so the caller's commit fails. close runs
            // after sessionLock has been released.
            String msg = "Catastrophic database exception during commit. Closing Root Session.";

            if (trace.general)
                trace.error(msg, e);

            logCriticalError(1004, msg + CJIO.traceToString(e));
            close();

            Core.fatalError(msg, e);
            throw new CoreIntegrityException("Catastrophic database exception during commit.");
        }

        if (trace.verbose)
            trace.info("Exiting commitRootToDB() method");
    }

    /**
     * checkHealth runs under the lock, so a lock cannot be recorded on a session that is being
     * torn down.
     */
    void addLockedNode(CoreNode rootSessionNode)
    {
        synchronized(sessionLock)
        {
            checkHealth();
            lockedNodes.add(rootSessionNode);
        }
    }

    /**
     * Walks every locked node and releases those held by sessionId, skipping any whose dbid
     * appears in dontReleaseLocks; matching is by dbid, so a child-session copy of a node keeps
     * the root lock. For example, session 5 holding A and B with B's child copy in the list
     * releases A and leaves B in lockedNodes. Locks are taken as sessionLock first, then the
     * node's monitor.
     */
    void releaseLocks(int sessionId, List dontReleaseLocks) throws CoreNodeLockedException
    {
        if (trace.verbose)
            trace.info("Entering releaseLocks for " + toString());

        synchronized(sessionLock)
        {
            for (Iterator it = lockedNodes.iterator(); it.hasNext();)
            {
                final RootNode node = (RootNode)it.next();
                // -1 marks an unlocked node; meeting one throws at once and leaves every later
                // entry in the list unprocessed.
                if (node.getLock() == -1)
                {
                    throw new CoreNodeLockedException("Node has not been Locked");
                }

                synchronized(node)
                {
                    if (node.getLock() == sessionId)
                    {
                        boolean shouldRelease = true;

                        if (dontReleaseLocks != null)
                        {
                            long nodeDbid = node.getDbid();
                            for (Iterator it2 = dontReleaseLocks.iterator(); it2.hasNext();)
                            {
                                final CoreNode coreNode = (CoreNode)it2.next();
                                if (coreNode.getDbid()==nodeDbid)
                                {
                                    shouldRelease = false;
                                    break;
                                }
                            }
                        }

                        if (shouldRelease)
                        {
                            // notifyAll on the node's monitor wakes threads waiting on that node;
                            // the list entry is removed only on release.
                            node.setLock(-1);
                            node.notifyAll();
                            it.remove();
                            if(trace.verbose)
                                trace.info("Lock released by "+toString()+" on node "+node.getReferenceName());
                        }
                        else
                            if(trace.verbose)
                                trace.info("Lock not released (as requested) by "
                                         +toString()+" on node "+node.getReferenceName());
                    }
                }

            }
        }
    }

    /**
     * The parent node is reported to the prune manager as used each time its children are read,
     * after the base class returns.
     */
    List getChildren(CoreNode node)
    {
        List<CoreNode> rv = super.getChildren(node);
        if(pruneManager != null)
            pruneManager.touch((RootNode)node);

        return rv;
    }

    List getUnfilteredChildren(CoreNode node)
    {
        List rv = super.getUnfilteredChildren(node);
        if(pruneManager != null)
            pruneManager.touch((RootNode)node);

        return rv;
    }

    /**
     * Mount points get their children from an XML file named by the MOUNT attribute under the
     * product's xmlfiles directory; the list is created and hasAllChildren set before reading.
     * Other nodes get children from the database, are registered for pruning, and blob masters
     * must have every loaded child pointing back at them. The caller receives a new list copied
     * from node.children.
     */
    protected List loadChildrenHelper(final BaseNode node)
    {

        if (node.getDbNodeData().getFlag(CoreNode.IS_MOUNT_POINT))
        {
            // Give the node a children list, even if it doesn't have mount file.  Simplifies life for other code.
            if (node.children == null)
                node.children = node.createNodeList(0);

            // Set the hasAllChildren flag
            node.setHasAllChildren(true);

            // Read in child nodes.
            String xmlFile = node.getAttribute(CoreNode.MOUNT);
            try
            {
                CoreXml.readXMLAlternateRoot(new File(CJProductDirectories.getXmlfilesDir(), xmlFile), this, node);
            }
            catch (Exception ex)
            {
                String msg = "Mount point " + node.toString() + " cannot load xml \"" + xmlFile + "\".";
                CJProduct.logFault(msg, ex);
                // The exception message is appended straight after the closing period of msg, with
                // no separator.
                throw new CoreIntegrityException(msg + ex.getMessage());
            }
        }
        else
        {
            // Load the children of the node from the db

            // New nodes won't be in the database, so getChildren will return null
            // NB: we can't just check 'newNodes.contains(node)' because we are in
            //     the middle of processing commits.

            List loadedChildren;
            try
            {
                // ask the database for new children
                loadedChildren = CoreDatabaseServer.getCoreDB().getChildren((RootNode)node);
            }
            catch(DatabaseException e)
            {
                String msg = "Database exception selecting children of " + node.toString();
                CJProduct.logFault(msg, e);
                throw new CoreIntegrityException(msg + ": " + e.getMessage());
            }

            if(pruneManager != null)
                pruneManager.add((RootNode)node);

            if (node.getIsBlobMaster() && loadedChildren != null)
            {
                // Make sure that parents of blob children are the correct blob master...
                long nodeDbid = node.getDbid();
                for (Iterator it = loadedChildren.iterator(); it.hasNext();)
                {
                    final CoreNode child = (CoreNode)it.next();
                    if (child.getParentDbid() != nodeDbid)
                        throw new CoreIntegrityException("Blob children loaded from database have wrong parent dbid");
                }
            }


            // Delta masters keep their current child list; the database result is only checked
            // above and then dropped.
            if(!node.getIsDeltaMaster())
                node.mergeChildren(loadedChildren);
        }

        return BaseNode.toArrayList(node.children);
    }


    /**
     * Mount-point and XML-only nodes return quietly; every other node throws.
     */
    void modifyCoreNode(CoreNode node, NodeAttribute paramName) throws CoreNodeModifyException
    {
        // Allowed calls...
        if (node.getIsMountPoint() || node.getIsXMLOnlyNode())
            return;


        // All other calls...
        throw new UnsupportedOperationException("Cannot call modifyCoreNode() on Root Session.");

    }


    // ***************************** Information Methods *****************************

    protected List selectNodesByTypeHelper(short nodeType)
    {
        // A database error is logged and the caller gets null instead of an exception.
        try
        {
            return CoreDatabaseServer.getCoreDB().selectNodesByType(nodeType);
        }
        catch(DatabaseException e)
        {
            CJProduct.logFault("Database exception selecting nodes by type " + nodeType, e);
        }
        return null;
    }

    protected List selectNodesByTypeHelper(short[] nodeType)
    {
        // Same contract as the single-type variant: a database error is logged and null is
        // returned.
        try
        {
            return CoreDatabaseServer.getCoreDB().selectNodesByType(nodeType);
        }
        catch(DatabaseException e)
        {
            CJProduct.logFault("Database exception selecting nodes by type " + nodeType, e);
        }
        return null;
    }
//**********************Copy data from child session******************************

    void copyNewNodes(List childSessionNewNodes)
    {
        // Each new child-session node gets a root counterpart built from its real data; a root
        // node replaces the session root, and any other is attached under the root counterpart of
        // its parent's real data. Every node is queued in newNodes for database insert, new blob
        // masters with real children get their tree copied, and the child node's newly-created
        // flag is cleared.
        synchronized(sessionLock)
        {
            if (trace.detail)
                trace.info("Copying (" + childSessionNewNodes.size() + ") new nodes to Root Session");

            for (Iterator it = childSessionNewNodes.iterator(); it.hasNext();)
            {
                BaseNode rootSessionParent;
                final BaseNode childSessionNode = (BaseNode)it.next();
                final BaseNode rootSessionNode = getCoreNodeFromData(childSessionNode.real);

                if (childSessionNode.isRootNode())
                {
                    setNewRoot(rootSessionNode);
                }
                else
                {
                    rootSessionParent = getCoreNodeFromData(((BaseNode)childSessionNode.getParent()).getRealNodeData());
                    rootSessionParent.addToListOfChildren(rootSessionNode, false);
                    rootSessionNode.parent = rootSessionParent;
                }
                newNodes.add(rootSessionNode);
                if (trace.verbose)
                    trace.info("Added " + rootSessionNode + " to root session for database insert");

                // Copy the blob tree of a new blob master so that its blob children get copied into the tree.
                if (childSessionNode.getIsBlobMaster() && !childSessionNode.getHasTempChildrenOnly())
                {
                    if (pruneManager != null)
                        pruneManager.add((RootNode)rootSessionNode);

                    refreshBlobTree(childSessionNode);
                }
                // A node just created has no database rows to load children from, so its child
                // list is already complete; delta masters and mount points are left to load
                // theirs.
                if (!childSessionNode.getIsDeltaMaster() && !childSessionNode.getIsMountPoint())
                {
                    rootSessionNode.setHasAllChildren(true);
                }
                childSessionNode.setNewlyCreated(false);
            }
        }
    }

    void copyCows(List childSessionCows)
    {
        // Changed nodes marked for delete are skipped here and left to copyDeletedNodes. A node
        // with a master is neither queued nor blob-refreshed in the root, though its data is still
        // copied below. The cows and newNodes checks keep a node that is both new and changed as a
        // single insert, and only blob masters are reported to the prune manager as modified.
        synchronized(sessionLock)
        {
            if (trace.detail)
                trace.info("Copying (" + childSessionCows.size() + ") changed nodes to Root Session");


            for (Iterator e = childSessionCows.iterator(); e.hasNext();)
            {

                final BaseNode node = (BaseNode)e.next();
                if (!node.getMarkedForDelete())
                {

                    //should insure that the node exists
                    final RootNode rootSessionNode = (RootNode)getExpectedNode(node.getDbidObject().longValue());
                    if (!node.hasMaster()) //if it has a master it must be updated in parent session
                    {
                        boolean isBlobMaster = node.getIsBlobMaster();
                        if (isBlobMaster)
                        {
                            if (trace.verbose)
                            {
                                trace.info("Refreshing " + node.toString()+ " blob tree in root session, children :"+node.children);
                            }
                            refreshBlobTree(node);
                        }
                        if (!cows.contains(rootSessionNode) && !newNodes.contains(rootSessionNode)) // no need to add twice
                        {
                            cows.add(rootSessionNode);
                            if(isBlobMaster && pruneManager != null) // we will ignore non-blob node
                                pruneManager.modified(rootSessionNode);

                            if(trace.verbose)
                                trace.info("Added " + rootSessionNode.toString() + " to root session for database update");

                        }
                    }

                    // The child holds its own data object only when it changed the node. A parent
                    // change moves the root node from the old parent's list to the new one's,
                    // ignoring an old parent that no longer exists, while the new parent must
                    // exist. For example, moving from parent 10 to 20 removes it from 10's list,
                    // adds it to 20's and sets parent to 20.
                    if (node.real != node.getDbNodeData())
                    // only do this if new data for root sesson
                    {
                        long realParent = node.real.getLong(CoreNode.PARENT_DBID, -1);
                        long activeParent = node.getDbNodeData().getLong(CoreNode.PARENT_DBID, -1);
                        if (realParent != activeParent)
                        {
                            try
                            {
                                BaseNode rootSessionOldParent = (BaseNode)getNode(realParent);
                                rootSessionOldParent.removeFromListOfChildren(rootSessionNode, false);
                            }
                            catch (CoreNotFoundException e1)
                            {
                                // Can't find original parent, so don't remove from there.
                            }
                            BaseNode rootSessionNewParent = (BaseNode)getExpectedNode(activeParent);
                            rootSessionNewParent.addToListOfChildren(rootSessionNode, false);
                            rootSessionNode.parent = rootSessionNewParent;
                        }
                        // A missing reference name reads as the empty string, so giving a node its
                        // first name also updates the global reference cache.
                        String realRefName = node.real.getString(CoreNode.REFERENCE_NAME, "");
                        String activeRefName = node.getDbNodeData().getString(CoreNode.REFERENCE_NAME, "");
                        if (!realRefName.equals(activeRefName))
                        {
                            refreshGlobalRefNodesCache(realRefName, activeRefName, rootSessionNode);
                        }
                        node.real.copy(node.getDbNodeData());
                    }
                    // Runs even when nothing changed, leaving the child's db data pointing at the
                    // shared real object.
                    node.setDbNodeData(node.real);
                }
            }

        }
    }

    void copyDeletedNodes(List<BaseNode> childSessionDeletedNodes)
    {
        // Each deleted node's root counterpart is marked for delete. A node still pending insert
        // is just dropped from newNodes, so no database delete is issued and its dbid is not
        // recorded; otherwise it leaves cows, is queued for delete and its dbid blocks reloading.
        // Pruning and serialized data are dropped, and blob masters leave the cache with their
        // whole tree.
        synchronized(sessionLock)
        {
            if (trace.detail)
                trace.info("Copying (" + childSessionDeletedNodes.size() + ") deleted nodes to Root Session");

            for (Iterator<BaseNode> it = childSessionDeletedNodes.iterator(); it.hasNext();)
            {
                BaseNode node = it.next();
                //should insure that the node exists
                final RootNode rootSessionNode = (RootNode)getExpectedNode(node.getDbidObject().longValue());
                rootSessionNode.setMarkedForDelete(true);

                if (newNodes.contains(rootSessionNode))
                {
                    if (trace.verbose)
                        trace.info("Removing " + rootSessionNode.getReferenceName() + " from newNodes in root session because of delete");
                    newNodes.remove(rootSessionNode);
                }
                else
                {
                    if (cows.contains(rootSessionNode))
                    {
                        if (trace.verbose)
                            trace.info("Removing " + rootSessionNode.getReferenceName() + " from cows in root session because of delete");
                        cows.remove(rootSessionNode);
                    }
                    if (trace.verbose)
                        trace.info("Adding " + rootSessionNode.getReferenceName() + " to root session for database delete");

                    deletedNodes.add(rootSessionNode);
                    deletedNodeDbids.add(rootSessionNode.getDbidObject());
                }

                if (pruneManager != null)
                    pruneManager.remove(rootSessionNode);

                // obviously deleted node will no longer need to be serialized
                serializeManager.removeSerializedData(rootSessionNode);

                if (rootSessionNode.getIsBlobMaster())
                {
                    //remove from list of children and cache

                    removeTreeFromSession(rootSessionNode, false);
                }
                else
                {
                    removeNodeFromSession(rootSessionNode, false);
                }
            }

        }
    }



    /**
     * This method will totally tear down this session. Any references to it from a
     * Node or from any other Green Server class will be pretty much totally
     * useless after this method is called.
     */
    public void close()
    {
        // Only the dead flag is set under sessionLock; the rest of the teardown runs outside that
        // lock.
        synchronized(sessionLock)
        {
            dead = true;
        }

        closeAllChildSessions();

        // Clearing the static field lets initialize create a new root later.
        rootSession = null;



        // With stack tracking on, every cached node is handed to addUndeadNode before the map is
        // dropped.
        if (trackStacks)
        {
            for (Iterator it = all.values(); it.hasNext();)
            {
                final CoreNode coreNode = (CoreNode)it.next();
                addUndeadNode(coreNode);
            }
        }

        root = null;
        all = null;
        cows = null;
        newNodes = null;
        deletedNodes = null;
        dirtyDataList = null;
        temporaryDirtyDataList = null;
        myListeners = null;
        fieldDataSession = null;
        globalRefNodes = null;
        onCommitList = null;
        auditLog = null;
        altLocationAuditListMap = null;
        sessionCount.set(0);
        lockedNodes = null;
        deletedNodeDbids = null;
        pruneManager = null;

    }

    /**
     * Children are closed from a copy taken under the lock, so the list may change while they
     * close without disturbing this loop. Any live child still listed afterwards is logged with
     * its lifecycle stack trace; cleared entries make the list non-empty but are not logged.
     */
    private void closeAllChildSessions()
    {
        List<WeakReference<CoreDataSession>> useChildrenSessions;
        synchronized(childrenSessions)
        {
            useChildrenSessions = new ArrayList<WeakReference<CoreDataSession>>(childrenSessions);
        }

        for (WeakReference<CoreDataSession> wr : useChildrenSessions)
        {
            CoreDataSession s = wr.get();
            if (s != null)
                s.close();
        }

        
        if (!childrenSessions.isEmpty())
        {
            CJProduct.logFault("Some sessions remain in children list after RootDataSession close:");
            synchronized(childrenSessions)
            {
                for (WeakReference<CoreDataSession> wr : childrenSessions)
                {
                    CoreDataSession s = wr.get();
                    if (s != null)
                    {
                        CJProduct.logFault("Session " + s + " left.  Lifecycle: ", s.getLifecycleStackTrace());
                    }
                }
            }
        }
    }

    /**
     * Lists the root and every live session ever registered, including children already removed
     * from childrenSessions but not yet collected; cleared references are removed during the scan.
     */
    public List getInMemorySessions()
    {
        List sessionList = new ArrayList();

        synchronized(sessionReferences)
        {
            for (Iterator<WeakReference<CoreDataSession>> it = sessionReferences.iterator(); it.hasNext();)
            {
                Reference<CoreDataSession> ref = it.next();
                Object session = ref.get();

                if (session == null)
                {
                    // Session has been claimed by the GC -- remove.
                    it.remove();
                    continue;
                }

                sessionList.add(session);
            }
        }

        return sessionList;
    }

    /**
     * Linear scan that returns the first live session with the id, or null when none matches;
     * cleared references are removed along the way.
     */
    public CoreDataSession getInMemorySession(int id)
    {
        synchronized(sessionReferences)
        {
            for (Iterator<WeakReference<CoreDataSession>> it = sessionReferences.iterator(); it.hasNext();)
            {
                Reference<CoreDataSession> ref = it.next();
                Object session = ref.get();

                if (session == null)
                {
                    // Session has been claimed by the GC -- remove.
                    it.remove();
                    continue;
                }

                if (((CoreDataSession)session).getSessionId() == id)
                    return (CoreDataSession)session;
            }
        }

        return null;
    }

    public String getSessionSizeDescription()
    {
        // Puts the prune manager's threshold and current candidate count in front of the base
        // description.
        return "Prune at size: " + pruneManager.getPruneSize() + " (currently has " + pruneManager.getCandidateSize() + " candidates)\n"
                + super.getSessionSizeDescription();
    }

    // ********************************* Helpers ************************************************

    private void removeNodeFromSession(BaseNode node, boolean createTransaction)
    {
        // The node is detached from its parent before it leaves the cache; only this node is
        // removed, not its descendants.
        removeChildFromParent(node, createTransaction);
        removeNodeFromCache(node);
    }

    private void removeTreeFromSession(BaseNode node, boolean createTransaction)
    {
        // Same order as removeNodeFromSession, but the node's descendants leave the cache with it.
        removeChildFromParent(node, createTransaction);
        removeTreeFromCache(node);
    }

    private void removeChildFromParent(BaseNode child, boolean createTransaction)
    {
        // The root node has no parent to detach from.
        if (!child.isRootNode()) // root will have no parent
        {
            BaseNode parent = child.parent;
            // Parent dbid 0 means no parent, so the cache lookup runs only for a non-zero dbid
            // when the parent pointer is unset.
            if (parent == null && child.getParentDbid() != 0L)
            {
                parent = (BaseNode)findInCache(child.getParentDbid());
            }
            if (parent != null)
            {
                // isRootSession is always true here, so a delta-master parent never has its child
                // list edited; a parent marked for delete is also left alone. After a removal the
                // parent's child categories are refreshed.
                if (!parent.getMarkedForDelete() && !(isRootSession() && parent.getIsDeltaMaster()))
                    //corner case: we got the parent from findInCache and it is marked for delete don't bother
                    //trying to remove this node from its children
                {
                    parent.removeFromListOfChildren(child, createTransaction);
                    parent.refreshChildrenCats(createTransaction);
                }
            }
        }
    }

    public void addToCows_For_Upgrade_To_30(CoreNode master)
    {
        // Appends without a duplicate check and registers the master for pruning.
        cows.add(master);

        if (pruneManager != null)
            pruneManager.add((RootNode)master);
    }

    public void adjustDbid_For_Upgrade_To_30(CoreNode node, long newDbid)
    {
        // The map is keyed by dbid, so the node must leave under its old dbid before the dbid
        // changes; removing after the change would miss the old entry and leave it behind.
        all.remove(node);

        node.getDbNodeData().setLong(CoreNode.DBID, newDbid);
        all.put(node);
    }


    // ************************************* Uncommitted Changes Information **************************

    public List<CoreNode> getNewNodes()
    {
        // These three getters return the live pending lists, not copies; callers see later
        // changes, and commitRootToDB clears them.
        return newNodes;
    }

    public List<CoreNode> getCows()
    {
        return cows;
    }

    public List<BaseNode> getDeletedNodes()
    {
        return deletedNodes;
    }

    public boolean hasUncommitedChanges()
    {
        // Pending changes include node inserts, updates and deletes plus whatever the link table
        // still holds.
        boolean hasNodeChanges = !newNodes.isEmpty()
                || !cows.isEmpty()
                || !deletedNodes.isEmpty();

        return hasNodeChanges || LinkTable.hasUncommitedChanges();
    }

    // ************************************* Deserialize (overrides)***********************************

    /**
     * Overrides deserialize() so that the master of the loaded nodes is tracked for pruning.
     */
    @Override
    public List<CoreNode> deserialize(BaseNode master) throws SerializationException
    {
        // The master is registered for pruning only when the base call returned a non-null result.
        List<CoreNode> results = super.deserialize(master);
        if(pruneManager != null && results != null)
            pruneManager.add((RootNode)master);

        return results;
    }

    @Override
    public List<CoreNode> deserialize(BaseNode master, byte[] data) throws SerializationException
    {
        // Goes straight to the serialize manager, so deserializing from given bytes registers
        // nothing with the prune manager.
        return serializeManager.deserialize(master, data);
    }

    @Override
    public byte[] serialize(BaseNode master) throws SerializationException
    {
        return serializeManager.serializeData(master);
    }

    // ************************************* Special methods for UnitTesting ******************************

    /**
     * Prune the given node.
     * ---NOT THREAD SAFE---
     *
     * @param node Node to prune.
     */
    public void ztest_pruneNode(CoreNode node)
    {
        // A node is treated as modified if it is pending as an update or an insert.
        boolean isModified = cows.contains(node) || newNodes.contains(node);
        if (pruneManager != null)
            pruneManager.prune((RootNode)node, isModified);
    }

    public void logInfo(int msgId, String longText)
    {
            // Logging from the root passes true as the extra flag to every user-session logging
            // call.
            userSession.logInfo(msgId, longText, true);
    }

    public void logError(int msgId, String longText, Object[] arguments)
    {
        userSession.logError(msgId, longText, true, arguments);
    }

    public void logCriticalError(int msgId, String longText)
    {
        userSession.logCriticalError(msgId, longText, true);
    }


    public CoreNodeFactory getNodeFactory()
    {
        // Builds a new factory on each call, bound to this session.
        return new RootNodeFactory(this);
    }

    /**
     * Dbid-keyed primitive long hash map, sized for 16000 entries and using CoreDbid's hash
     * strategy.
     */
    private static final class RootNodeMap
            implements NodeMap<RootNode>
    {
        private final TLongObjectHashMap delegate = new TLongObjectHashMap(16000, CoreDbid.hashStrategy);
        /**
         * Removals since the last compact, counting both map removes and iterator removes.
         */
        private int removeCount = 0;

        public void put(RootNode node)
        {
            delegate.put(node.getDbid(), node);
        }

        public RootNode get(long id)
        {
            return (RootNode)delegate.get(id);
        }

        public boolean remove(RootNode node)
        {
            boolean result = (delegate.remove(node.getDbid()) != null);
            // Compacts when the count before this removal reaches half the current size. With 1000
            // entries left, the 501st removal sees 500 >= 500, compacts and resets; an empty map
            // compacts on every call, since 0 >= 0. A remove of an absent node still counts, and
            // iterator removals count without triggering a compact themselves.
            if (removeCount++ >= delegate.size() * 0.5)
            {
                delegate.compact();
                removeCount = 0;
            }
            return result;
        }

        public int size()
        {
            return delegate.size();
        }

        public boolean isEmpty()
        {
            return delegate.isEmpty();
        }

        public Iterator<RootNode> values()
        {
            return new RootMapIterator(delegate.iterator());
        }

        /**
         * Adapts Trove's advance-then-value iteration to java.util.Iterator, forwarding removals
         * so the compaction count stays accurate.
         */
        private final class RootMapIterator
                implements Iterator
        {
            private final TLongObjectIterator iterDelegate;

            private RootMapIterator(TLongObjectIterator iterDelegate)
            {
                this.iterDelegate = iterDelegate;
            }

            public void remove()
            {
                removeCount++;  // Keep track so that we can occasionally compact
                iterDelegate.remove();
            }

            public boolean hasNext()
            {
                return iterDelegate.hasNext();
            }

            public Object next()
            {
                iterDelegate.advance();
                return iterDelegate.value();
            }
        }
    }

    private static final class RootGlobalRefMap
            implements GlobalRefMap<RootNode>
    {
        /**
         * Plain HashMap keyed by reference name, sized for 100 entries.
         */
        private final Map<String, RootNode> delegate = new HashMap<String, RootNode>(100);

        public void put(RootNode node)
        {
            // Stores under the node's reference name exactly as returned, with no case change.
            put(node.getReferenceName(), node);
        }

        public void put(String refName, RootNode node)
        {
            delegate.put(refName, node);
        }

        public RootNode get(String refName)
        {
            return delegate.get(refName);
        }

        public boolean remove(String refName)
        {
            return delegate.remove(refName) != null;
        }

        public boolean remove(RootNode node)
        {
            // Scans the values and removes only the first entry mapping to this node; a node
            // stored under two names keeps the other.
            return delegate.values().remove(node);
        }
    }
}
