package com.callazo.green.core.proxy;

import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.ccn.SystemLimits;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeTypeSort;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.proxy.library.LibraryCreationException;
import com.callazo.green.core.proxy.library.LibraryExtractor;
import com.callazo.green.core.proxy.library.LibraryInserter;
import com.callazo.green.core.proxy.library.LibraryInvalidException;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jdom.Document;
import org.jetbrains.annotations.Nullable;

/**
 * Provides factory methods for building {@link CopyContext}, {@link PasteContext}, and {@link SyncContext}. Also provided are methods for manipulating proxy structures
 * created and managed outside of a context object.
 * <p>
 * Only 1 clipping operation can hold the clipping lock at any given time.
 * Use {@link #lockClippings()} to acquire this lock.<br>
 * <b>IMPORTANT:</b> if calling {@link #lockClippings()}, callers <b>must</b> <b>always</b> call
 * {@link ProxyManager#unlockClippings()} once the lock is no longer needed.
 * </p>
 *
 * @see CopyContext
 * @see PasteContext
 * @see SyncContext
 */
public class ProxyManager {
    private static final CJTrace trace = new CJTrace(ProxyManager.class);
    private static AtomicBoolean clippingActive = new AtomicBoolean(false);

    /**
     * Overrides the default constructor for {@link ProxyManager} and makes it unaccesable.
     */
    private ProxyManager() {
    }

    /**
     * Checks if the clipping lock is currently held. See {@link #lockClippings()}
     *
     * @return true if the clipping lock is held
     */
    public static boolean isClippingLocked() {
        return clippingActive.get();
    }

    /**
     * Acquires the clipping lock.
     * <p><b>IMPORTANT:</b> if calling {@link #lockClippings()}, callers <b>must</b> <b>always</b> call
     * {@link ProxyManager#unlockClippings()} once the lock is no longer needed.</p>
     *
     * @throws ProxyOperationInProgressException If the clipping lock is already held
     */
    public static void lockClippings() throws ProxyOperationInProgressException {
        // The flag changes from false to true atomically, so when two callers race only one of
        // them gets the lock and the other gets the exception. The lock is not reentrant, so a
        // second call from the same holder also fails.
        if (clippingActive.compareAndSet(false, true))
            return;

        throw new ProxyOperationInProgressException("Can't import this clipping, another clipping is already in progress");
    }

    /**
     * Releases the clipping lock. See {@link #lockClippings()}
     */
    public static void unlockClippings() {
        // Release is unconditional and does not check who holds the lock, so any caller can clear
        // a lock held by another operation.
        clippingActive.set(false);
    }

    /**
     * Creates a {@link PasteContext} and extracts its proxy structure from the provided {@link LibraryExtractor}.
     *
     * @param extractor       the extractor used by the paste context
     * @param rules           the rules by which the paste context will be configured
     * @param conflictHandler the conflict handler used in this paste context
     * @param feedback        feedback object used to give information about the paste operation
     * @return a valid {@link PasteContext}
     * @throws LibraryInvalidException if the structure cannot be extracted
     */
    public static PasteContext createPasteContext(LibraryExtractor extractor, PasteRules rules,
                                                  ProxyConflict conflictHandler, LongOperationInteractionInterface feedback) throws LibraryInvalidException {
        // The paste context owns the extractor, and the structure is extracted right away, so a
        // bad library shows up here as LibraryInvalidException instead of failing later during
        // paste.
        PasteContextImpl context = new PasteContextImpl(extractor, rules, conflictHandler, null, feedback);
        context.extractStructure();
        return context;
    }

    /**
     * Creates a {@link IntermediatePasteContext}. The proxy structure is not extracted.
     *
     * @param extractor       the extractor used by the paste context
     * @param rules           the rules by which the paste context will be configured
     * @param conflictHandler the conflict handler used in this paste context
     * @param feedback        feedback object used to give information about the paste operation
     * @return a valid {@link IntermediatePasteContext}
     * @throws LibraryInvalidException if the paste context cannot be created
     */
    public static IntermediatePasteContext createIntermediatePasteContext(LibraryExtractor extractor,
                                                                          PasteRules rules, ProxyConflict conflictHandler, LongOperationInteractionInterface feedback)
            throws LibraryInvalidException {
        // Unlike createPasteContext, the structure is not extracted here; that step is left to the
        // caller.
        PasteContextImpl context = new PasteContextImpl(extractor, rules,  conflictHandler, null, feedback);
        return context;
    }

    /**
     * Creates a new {@link PasteContext} with the given {@link ProxyHandle}.
     *
     * @param handle          handle
     * @param rules           the rules by which the paste context will be configured
     * @param conflictHandler the conflict handler used in this paste context
     * @param feedback        feedback object used to give information about the paste operation
     * @return a valid {@link PasteContext}
     */
    public static PasteContext createPasteContext(ProxyHandle handle, PasteRules rules,
                                                  ProxyConflict conflictHandler, LongOperationInteractionInterface feedback) {
        return new PasteContextImpl(rules, conflictHandler, (ProxyHandleImpl) handle, feedback);
    }

    /**
     * Creates a {@link PasteContext} and extracts its proxy structure from the given directory.
     *
     * @param structure       a temporary directory with files representing the proxies in a copy/paste operation
     * @param rules           the rules by which the paste context will be configured
     * @param conflictHandler the conflict handler used in this paste context
     * @param feedback        feedback object used to give information about the paste operation
     * @return a valid {@link PasteContext}
     * @throws LibraryInvalidException if the structure cannot be extracted
     */
    public static PasteContext createPasteContext(File structure, PasteRules rules,
                                                  ProxyConflict conflictHandler, LongOperationInteractionInterface feedback) throws LibraryInvalidException {
        PasteContextImpl context = new PasteContextImpl(structure, rules, conflictHandler, null, feedback);
        context.extractStructure();
        return context;
    }

    /**
     * Creates a {@link CopyContext}.
     *
     * @param rules            the rules by which the copy context will be configured
     * @param conflictReporter the conflict reporter used by this copy context
     * @param feedback         feedback object used to give information about the copy operation
     * @return a valid {@link CopyContext}
     */
    public static CopyContext createCopyContext(CopyRules rules, ProxyConflict conflictReporter,
                                                LongOperationInteractionInterface feedback) {
        return new CopyContextImpl(rules, conflictReporter, feedback);
    }

    /**
     * Creates a {@link CopyContext}.  All proxies will be inserted into the provided
     * {@link LibraryInserter} when {@link #copy(CopyContext, CoreDataSession)} is invoked.
     *
     * @param inserter         the output used during {@link #copy(CopyContext, CoreDataSession)}
     * @param rules            the rules by which this copy context will be configured
     * @param conflictReporter the reporter for copy conflicts
     * @param feedback         feedback object used to give information about the copy operation
     * @return a valid {@link CopyContext}
     */
    public static CopyContext createCopyContext(LibraryInserter inserter, CopyRules rules,
                                                ProxyConflict conflictReporter, LongOperationInteractionInterface feedback) {
        return new CopyContextImpl(inserter, rules, conflictReporter, feedback);
    }

    /**
     * Creates a {@link CopyContext} that stores the copy clipping in the provided directory.
     *
     * @param structureFile    an empty directory to be used to store the copy clipping
     * @param rules            the rules by which the copy context will be configured
     * @param conflictReporter the conflict reporter used by this copy context
     * @param feedback         feedback object used to give information about the copy operation
     * @return a valid {@link CopyContext}
     */
    public static CopyContext createCopyContext(File structureFile, CopyRules rules,
                                                ProxyConflict conflictReporter, LongOperationInteractionInterface feedback) {
        return new CopyContextImpl(structureFile, rules, conflictReporter, feedback);
    }

    /**
     * Creates a {@link SyncContext}.
     *
     * @param jDomDoc  the proxy structure in XML form
     * @param rules    the rules by which the sync context will be configured
     * @param conflictHandler the conflict handler used in this sync context
     * @param feedback feedback object used to give information about the sync operation
     * @return a valid {@link SyncContext}
     * @throws XMLInputException if the the supplied jdom document is missing required elements of information
     */
    public static SyncContext createSyncContext(Document jDomDoc, SyncRules rules, ProxyConflict conflictHandler,
                                                LongOperationInteractionInterface feedback) throws XMLInputException {
        return new SyncContextImpl(rules, conflictHandler, jDomDoc, feedback);
    }

    /**
     * Copies nodes specified by the {@link CopyContext} configuration, using the given data session
     *
     * @param context       the copy context used to copy the desired nodes
     * @param session       the data session used to read the copied nodes, or null to use a temporary one
     * @return the resulting proxy handle, or null if the operation was cancelled
     * @throws LibraryCreationException
     * @throws CopyException
     */
    public static ProxyHandle copy(CopyContext context, @Nullable CoreDataSession session)
            throws LibraryCreationException, CopyException {
        CopyContextImpl contextImpl = (CopyContextImpl) context;

        // Handle session reuse. If there is one provided, it must be used by all the called methods in context.
        // If there is none provided, open a session and close it when done.
        CoreDataSession workSession = session;
        try {
            if (workSession == null)
                workSession = CoreDataSession.open();

            // The top level nodes are read from the session that is in use here, either the
            // caller's or the temporary one, so every later call must use that same session.
            List<CoreNode> topLevelObjects = contextImpl.getTopLevelNodes(workSession);

            // for merge operations, links to other nodes are handled slightly differently, so check for that.
            if (contextImpl.hasSpecialMergeRule()) {
                // This is particularly for merge operations...
                // we need to modify the lists of base Paths to match the trimmed tree on the destination side.
                contextImpl.fixContextPathsForMerge(workSession);

                // In a merge copy each top level node counts as exactly one progress step, unlike
                // the tree walk used for a normal copy.
                contextImpl.addSteps(topLevelObjects.size());
                for (CoreNode targetNode : topLevelObjects) {
                    // A delta child of node type 35 is not copied on its own; it is copied through
                    // a proxy built from its master equipment node, which copies just this one
                    // trend graph. The master is expected to be an equipment node, otherwise the
                    // cast fails.
                    if (targetNode.getNodeType() == 35 && targetNode.getIsDeltaChild()) {
                        CoreNode eqNode = ((BaseNode)targetNode).getMaster();
                        ProxyEquipmentNode eqProxy = new ProxyEquipmentNode((CoreEquipmentNode)eqNode);
                        eqProxy.copySingleTrendGraph(contextImpl, eqNode, targetNode);
                        contextImpl.addProxy(targetNode, eqProxy);
                    } else {
                        ProxyObject node = ProxyFactory.createProxy(targetNode);
                        node.copy(contextImpl, targetNode);
                        contextImpl.addProxy(targetNode, node);
                    }
                }
            }
            else {

                // Count the copy steps of the top level objects
                for (CoreNode topLevelObject : topLevelObjects)
                    contextImpl.addSteps(getCopySteps(topLevelObject));

                // Now select other "general" objects.
                List<CoreNode> generalObjects = contextImpl.selectGeneralObjects(workSession);
                for (CoreNode targetNode : generalObjects) {
                    ProxyObject proxy = ProxyFactory.createProxy(targetNode);
                    proxy.copy(contextImpl, targetNode);
                    contextImpl.addProxy(targetNode, proxy);
                }

                // Now actually make the proxy objects from the top level objects
                for (CoreNode targetNode : topLevelObjects) {
                    ProxyObject proxy = ProxyFactory.createProxy(targetNode);
                    proxy.copy(contextImpl, targetNode);
                    contextImpl.addProxy(targetNode, proxy);
                }
            }

            contextImpl.insertStructure();

            return contextImpl.getProxyHandle();
        } catch (CoreNotFoundException e) {
            if (trace.general)
                trace.error("Exception: ", e);
            throw new CopyException("Cannot find target for copy in root session: " + e.getMessage());
        } catch (CoreDatabaseException e) {
            if (trace.general)
                trace.error("Exception: ", e);
            throw new CopyException("Error creating data session: " + e.getMessage());
        } catch (ProxyOperationCancelledException e) {
            // If the copy operation was canceled, we don't want to do anything else. Just leave the rest to the caller
            return null;
        } finally {
            // The session is closed only when this method opened it; a session passed in by the
            // caller stays open and stays owned by the caller.
            if (session == null && workSession != null)
                workSession.close();

            // endingOperation runs on every exit path, including cancellation and errors, so the
            // context is always told that the operation has finished.
            contextImpl.endingOperation();
        }
    }

    /**
     * Copies nodes specified by the {@link CopyContext} configuration
     *
     * @param context         the copy context used to copy the desired nodes
     * @return the resulting proxy handle
     * @throws LibraryCreationException
     * @throws CopyException
     */
    public static ProxyHandle copy(CopyContext context)
            throws LibraryCreationException, CopyException {
        return copy(context, null);
    }

    /**
     * Creates the nodes and TrendData items represented by a proxy object structure using the given PasteContext,
     * with the first explicit top level proxy placed under the given parent node.
     * This method leaves the caller responsible for committing the session at the appropriate time.
     *
     * @param context           the paste context whose nodes will be created
     * @param parentNode        the node under which the top level proxy will be created
     * @throws PasteException
     */
    public static void create(PasteContext context, CoreNode parentNode)
            throws PasteException {
        PasteContextImpl contextImpl = (PasteContextImpl) context;
        // Only the first explicit top level proxy is tied to parentNode. If there are no explicit
        // top level proxies, get(0) throws.
        List<ProxyObject> topLevelProxies = contextImpl.getProxyHandle().findExplictTopLevelProxies();
        contextImpl.getRules().addTopLevelProxy(topLevelProxies.get(0), parentNode);

        // The nodes are created in the session of the parent node, so committing them is up to the
        // owner of that session.
        create(context, parentNode.getSession());
    }


    /**
     * Creates the nodes and TrendData items represented by a proxy object structure using the given PasteContext.
     *
     * This version of the method will create nodes using a given CoreDataSession. The caller is responsible for handling that
     * data session, such as deciding if it should be stacked or not.
     *
     * @param context           the paste context whose nodes will be created
     * @param parentSession     the edit session used to create the nodes
     * @throws PasteException
     */
    public static void create(PasteContext context, CoreDataSession parentSession)
            throws PasteException {
        PasteContextImpl contextImpl = (PasteContextImpl) context;

        try {
            createNodes(contextImpl, parentSession);

            // check the controller count against the system limit before creating trends
            if (context.getRules().hasRule(PasteRules.CHECK_DEVICE_COUNT_LIMIT)) {
                // The device count is checked after the nodes exist in the session but before
                // trends are made, so the new controllers are part of the count. When the limit is
                // exceeded the session is left uncommitted.
                SystemLimitsCheckResult.LimitCheck results = SystemLimits.countDevicesInSystem(parentSession);
                if (results.isLimitExceeded()) {
                    throw new PasteException("Cannot import clipping because the number of controllers in the system ("
                            + results.getCount() + ") will exceed the system limit (" + results.getLimit() + ")");
                }
            }

            // Trends are created only after the nodes, because createTrends refuses to run until
            // the nodes-created flag has been set.
            createTrends(contextImpl, parentSession);

            contextImpl.extractKeyFiles();
        } catch (ProxyOperationCancelledException e) {
            // a user cancelled condition. Don't commit, and don't close the session.
        }
        finally {
            contextImpl.endingOperation();
        }
    }

    /**
     * Creates the nodes from a proxy object structure using the given PasteContext. The trend data items will not be
     * created in this method. To create those, use the {@link #createTrends} method.
     *
     * @param context           the paste context whose nodes will be created
     * @param parentSession     the edit session used to create the nodes
     * @throws PasteException
     */
    public static void createNodes(PasteContext context, CoreDataSession parentSession)
            throws PasteException {

        PasteContextImpl contextImpl = (PasteContextImpl) context;

        // This adds a selection rule to the context's rules every time it is called, so calling
        // createNodes twice on one context adds the rule twice.
        contextImpl.getRules().addRule(new PasteRules.GeneralRule() {
            public void select(ProxyHandleImpl handle, List<ProxyObject> results) {
                    // Select proxies with a reference id, excluding event templates
                    for (ProxyObject proxy : handle.proxies)
                        if (proxy.getRefId() != null && !(proxy instanceof ProxyEventTemplate))
                            results.add(proxy);
            }
        });

        for (ProxyObject proxy : contextImpl.handle.proxies)
            contextImpl.addSteps(getPasteSteps(proxy));

        // References are resolved against the target session before any proxy is pasted.
        contextImpl.resolveAll(parentSession);

        // Force all independent proxies to paste to the root of the tree
        List independentProxies = contextImpl.selectIndependantProxies();
        // Independent proxies are always pasted under the session root, whatever the rules give as
        // the parent for top level proxies.
        for (Object independentProxy : independentProxies) {
            ProxyObject proxy = (ProxyObject) independentProxy;
            proxy.paste(contextImpl, parentSession.getRoot());
        }

        contextImpl.setPasteDeviceEnumerator(new DeviceEnumerator(parentSession));
        contextImpl.setWorkingSession(parentSession);

        // Sorting here reorders the handle's own proxy list in place, so the trend pass in
        // createTrends later walks the proxies in this same order.
        sortForPaste(contextImpl.handle.proxies);

        for (ProxyObject proxy : contextImpl.handle.proxies) {
            // Proxies for which the rules give no parent are skipped here; they are pasted only as
            // children of other proxies or as independent proxies.
            CoreNode parentNode = contextImpl.getRules().getParentForTopLevelProxy(proxy, parentSession);
            if (parentNode != null) {
                proxy.paste(contextImpl, parentNode);
                // The parent's children are sorted again after each paste, for parents that keep
                // their children sorted.
                if (NodeTypeSort.parentHasSorting(parentNode))
                    NodeTypeSort.sortMyChildren(parentNode);
            }
        }

        contextImpl.applySourceAssociations(parentSession);

        // Set flag to allow trend pasting.
        contextImpl.setNodesCreated(true);
    }


    /**
     * Creates the trend data items from a proxy object structure using the given PasteContext. Requires one of
     * the {@link #createNodes} or {@link #create} methods to have been called on the same proxy structure.
     *
     * @param context           the paste context whose trends will be created
     * @param parentSession     the edit session used to create the trends
     * @throws PasteException
     */
    public static void createTrends(PasteContext context, CoreDataSession parentSession)
            throws PasteException {
        PasteContextImpl contextImpl = (PasteContextImpl) context;
        if (!contextImpl.getNodesCreated().get())
            throw new PasteException("The proxy CoreNodes must first be created/imported before creating/importing trend data. Invoke createNodes first.");

        for (ProxyObject proxy : contextImpl.handle.proxies) {
            CoreNode parentNode = contextImpl.getRules().getParentForTopLevelProxy(proxy, parentSession);
            if (parentNode != null) {
                proxy.pasteTrends(contextImpl, parentNode);
                if (NodeTypeSort.parentHasSorting(parentNode))
                    NodeTypeSort.sortMyChildren(parentNode);
            }
        }
    }

    private static void sortForPaste(List<ProxyObject> proxies) {
        Collections.sort(proxies, new Comparator<ProxyObject>() {
            public int compare(ProxyObject po1, ProxyObject po2) {
                // Orders proxies by ascending tree type before pasting; the subtraction is only
                // correct while tree type values are small enough that their difference cannot
                // overflow an int.
                return po1.getTreeType() - po2.getTreeType(); 
            }
        });
    }

    /**
     * Merges the proxy object structure into given CoreNode using the given PasteContext.
     * The merge is done in a new data session opened from the target node's session, which is committed on success.
     *
     * @param context   the paste context whose nodes will be merged
     * @param targetNode  the node into which the paste context's root nodes will be merged
     * @throws PasteException
     */
    public static void merge(PasteContext context, CoreNode targetNode)
            throws PasteException {
        PasteContextImpl contextImpl = (PasteContextImpl) context;
        CoreDataSession workSession = null;
        try {
            // Work on the target node in a new data session opened from the target node's session.
            workSession = CoreDataSession.open(targetNode.getSession());
            // All changes go through this new session's copy of the target node, so nothing
            // reaches the caller's session until the commit.
            CoreNode workTargetNode = workSession.getCorrespondingCoreNode(targetNode);

            // Merge adds no progress steps of its own.
            contextImpl.addSteps(0);

            contextImpl.setNewRootName(workTargetNode.getReferenceName());

            List<ProxyObject> proxies = contextImpl.handle.proxies;
            for (ProxyObject proxy : proxies) {
                // Every proxy gets the target path as its base path before it is merged, so
                // references inside the proxy resolve relative to the merge target.
                contextImpl.addContextBasePath(proxy.getProxyId(), workTargetNode.getPath());
                proxy.merge(contextImpl, workTargetNode);
            }

            workSession.commit();

        } catch (CoreNotFoundException e) {
            if (trace.general)
                trace.error("Exception: ", e);
            throw new PasteException("Cannot find parent for create in root session: " + e.getMessage());
        } catch (CoreDatabaseException e) {
            if (trace.general)
                trace.error("Exception: ", e);
            throw new PasteException("Error creating data session: " + e.getMessage());
        } catch (ProxyOperationCancelledException e) {
            // Cancelled by the user; nothing is committed.
        } finally {
            // The merge session is always closed. After an error or a cancellation it is closed
            // without a commit, so those changes are thrown away.
            if (workSession != null)
                workSession.close();

            contextImpl.endingOperation();
        }
    }

    /**
     * Synchronizes the independent proxy objects with their associated CoreNodes using the given SyncContext.
     * General objects selected by the sync rules that have no associated independent proxy are deleted.
     * @param session   the edit session used for the sync
     * @param context   the sync context used to configure the sync
     * @throws PasteException
     */
    public static void syncAll(CoreDataSession session, SyncContextImpl context) throws PasteException {
        try {
            SyncRules rules = context.getSyncRules();
            ProxyHandle handle = context.getProxyHandle();
            // This list begins as every general object selected by the rules. Nodes that still
            // have an independent proxy are taken out of it, and whatever remains is deleted.
            List<CoreNode> nodes = rules.selectGeneralObjects(session);
            for (ProxyObject proxyObject : rules.selectIndependentProxies(handle)) {
                proxyObject.sync(context, session.getRoot());
                CoreNode myNode = proxyObject.getAssociatedCoreNode(session);
                // remove takes out only the first matching entry; if no node is associated,
                // nothing is removed.
                nodes.remove(myNode);
                // do not delete top level or independent nodes
            }
            //delete any that are left
            for (CoreNode node : nodes) {
                // The deletion is audited against the parent before the node is deleted.
                context.auditChange("Deleted " + node.getReferenceName(), node.getParent());
                node.delete();
            }
        } catch (CJException e) {
            trace.error("Exception: ", e);
            throw new PasteException("Error synchronizing data: " + e.getMessage());
        }
    }

    /**
     * Synchronizes the first independent proxy object with its associated CoreNode using the given SyncContext.
     *
     * @param session   the edit session used for the sync
     * @param context   the sync context used to configure the sync
     * @throws PasteException
     */
    public static void syncOne(CoreDataSession session, SyncContextImpl context) throws PasteException {
        // prefer independent proxies
        // if only a single proxy is sync'd then it should always be independent
        ProxyHandle handle = context.getProxyHandle();
        SyncRules rules = context.getSyncRules();
        List<ProxyObject> proxyObjects = rules.selectIndependentProxies(handle);
        // Only the first independent proxy is synced. When the rules select none, get(0) throws
        // IndexOutOfBoundsException.
        ProxyObject myProxy = proxyObjects.get(0);
        myProxy.sync(context, session.getRoot());
    }

    /**
     * Converts a {@link ProxyHandle} into an {@link Document}.
     *
     * @param handle  the proxy handle to convert
     * @param minServerRevision the minimum server version required
     * @return a valid {@link Document} containing the proxy information
     */
    public static Document convertHandleToDocument(ProxyHandle handle, int minServerRevision) {
        return ((ProxyHandleImpl) handle).toXmlDocument(minServerRevision);
    }

    /**
     * Converts an {@link Document} into a {@link ProxyHandle}.
     *
     * @param proxyDoc {@link Document} containing the proxy information to be used for the new handle
     * @return a valid {@link ProxyHandle}
     * @throws XMLInputException if the supplied jdom document is missing required elements of information
     */
    public static ProxyHandle convertDocumentToHandle(Document proxyDoc) throws XMLInputException {
        ProxyHandleImpl handle = new ProxyHandleImpl();
        handle.fromXmlDocument(proxyDoc);
        return handle;
    }

    /**
     * Counts progress steps for a copy by walking the tree from a top level node.
     */
    private static class CopyStepCounter extends TreeWalker {
        public int steps = 0;

        CopyStepCounter() {
            // This walker is started through start in getCopySteps.
            super(true);
        }

        /**
         * Category mask passed to getChildrenByCategory when walking into non-equipment nodes.
         */
        private int walkCats = 6;

        protected void process(CoreNode node) throws Exception {
            // equipment nodes count as one step each (except autodiscovered drivers); other nodes are walked into
            if (node.isInCategory(2105344) || node.isInCategory(3145728)) {
                // The definition name is compared in lower case, so the prefix match ignores case.
                if (!((CoreEquipmentNode) node).getDefinitionName().toLowerCase().startsWith("drv_autodiscovered"))
                    steps++;
            } else
                walkChildrenList(node.getChildrenByCategory(walkCats, true));
        }
    }

    private static int getCopySteps(CoreNode node) throws CopyException {
        CopyStepCounter walker = new CopyStepCounter();
        try {
            walker.start(node);
        } catch (TreeWalkerException ex) {
            // Only the message is kept; the original exception is not passed on as a cause.
            throw new CopyException("Unexpected exception:  " + ex.getMessage());
        }

        return walker.steps; 
    }

    private static int getPasteSteps(ProxyObject proxy) {
        // The step count for a proxy is its own steps plus, recursively, the steps of all its
        // children.
        int count = proxy.getPasteSteps();
        for (ProxyObject proxyObject : proxy.getChildren())
            count += getPasteSteps(proxyObject);

        return count;
    }
}
