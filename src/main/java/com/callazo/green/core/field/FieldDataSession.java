/*
 * Moves node values between one data session and the field devices, in both directions. Reads
 * start at makeFresh, which goes to makeFreshEx. freshnessPrecheck and the timestamp threshold
 * decide whether a node is stale. upload then either queues the node's access specifier on the
 * deferred list, once deferAccess has been called, or reads it at once through a FieldAccess from
 * the factory. getDeferredNodes later groups the queued specifiers and uploads them group by
 * group. Writes are driven by changedDbids: it writes changed values of attached equipment,
 * gathers bulk-capable nodes per device and WRITE_LAST nodes for later, and marks nodes for
 * parameter download when a write cannot be done. Failures are stored on nodes through
 * setErrorOnNode, and the deferred list and the proccessingDeferredNodes and recursing flags are
 * state shared across these calls.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.common.service.CJServiceRequester;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessMethodSpecifier;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DirtyData;
import com.callazo.green.core.data.ParSyncStatus;
import com.callazo.green.core.data.SessionChangeListener;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.data.walker.NodeWalkerRule;
import com.callazo.green.core.download.DeviceEquipmentStatus;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.NetworkStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** This class encapsulates the field access elements of a session. */
public class FieldDataSession implements SessionChangeListener, CJServiceRequester
{
    /**
     * One trace object shared by every instance; the private trace helpers check its general,
     * detail and verbose flags before building messages.
     */
    private final static CJTrace trace = new CJTrace(FieldDataSession.class);

    /**
     * Built once in the constructor from the session id, so a session with id 7 prefixes every
     * trace line with "FDS7: ".
     */
    private String traceIntro;   // constant trace intro
    private CoreDataSession session;
    private CJServiceRequestMonitor requestMonitor;
    /**
     * Swapped by setAutoMarkState, which hands back the previous value so a caller can restore it.
     */
    private boolean autoMarkState = true;
    /**
     * Age in seconds at which a node timestamp counts as stale. It starts at Integer.MAX_VALUE, so
     * in practice only a timestamp of zero or below is stale until setFreshnessLimits lowers it.
     */
    private int freshnessThreshold = Integer.MAX_VALUE;
    /**
     * Holds access specifiers queued by upload while deferral is initialized; getDeferredNodes
     * groups and uploads them, and resetDeferred empties it.
     */
    private DeferredAccess deferredList;
    /**
     * Compares nodes with the field for freshnessPrecheck and for the public
     * checkNodeAgainstField.
     */
    private ParSyncStatusChecker parSyncStatusChecker;

    /**
     * Set after the deferred list has been grouped, so later getDeferredNodes calls don't regroup
     * unless the list asks for it. While set (and alwaysDefer is off), upload reads nodes directly
     * instead of queueing them. Only resetDeferred clears it.
     */
    private boolean proccessingDeferredNodes = false; // true if processing deferred list.
    /**
     * When true, specifiers whose method spec is cached are read through the cache device
     * (uploadCache or uploadCacheDeferred) instead of the node's own device.
     */
    private boolean cacheAccess = false;
    /**
     * Passed to uploadCacheDeferred for cached groups; its first value comes from the
     * configuration tree in the constructor.
     */
    private boolean batchMode = false;   // batch mode for group CACHE reads
    /**
     * Enables the equipment-wide refresh in processPointlistReport.
     */
    private boolean autoFresh = false;
    /**
     * Set while processPointlistReport walks the equipment, so the makeFresh calls made by that
     * walk don't start the same walk again.
     */
    private boolean recursing = false;
    /**
     * Lets upload keep queueing to the deferred list even while proccessingDeferredNodes is set.
     */
    private boolean alwaysDefer = false;   // when this is true access will always be deferred instead of done synchronously.
    private boolean optimizeRefresh = false;
    private boolean doUrlTranslation = true;
    /**
     * This flag and usePrefresh are read each time getDeferredNodes builds a FieldAccessStrategy
     * for grouping.
     */
    private boolean useReadFileMultiple = true;
    private boolean usePrefresh = true;
    /**
     * When true, tryParameterDownload answers false at once, so changed values are written
     * directly whatever the equipment download status.
     */
    private boolean ignoreDownloadMarks = false;
    private boolean useReadFileMultipleOSpace = true;

    /**
     * A non-null type means a reference request is active (see isGen5ReferenceRequest); it is set
     * together with the two fields below.
     */
    private String gen5ReferenceRequestType = null;
    private boolean isSavedReferenceRequest = false;
    private int gen5ReferenceRequestVersion = 0;

    /**
     * downloadPriority is used by every write path. uploadPriority replaces a requested priority
     * of -1 on reads.
     */
    private FieldPriority downloadPriority = FieldPriority.DOWNLOAD;
    private FieldPriority uploadPriority = FieldPriority.DEFAULT;

    /**
     * Created last in the constructor because the factory is given this session.
     */
    private FieldAccessFactory fieldAccessFactory = null;

    /**
     * Plain monitor object, handed out by getLockObject so callers lock the session without
     * synchronizing on the FieldDataSession itself.
     */
    private final Object lockObject = new Object(); // synchronize on this to lock the FieldAccessSession

    Object getLockObject()
    {
        // synchronize on this object to lock the FieldAccessSession
        return lockObject;
    }

    /**
     * Creates a fresh deferred list and sync checker and reads batch mode from the configuration
     * tree. If that value can't be read as a boolean, batchMode stays false and the problem is
     * traced and logged to the session.
     */
    public FieldDataSession(CoreDataSession session)
    {
        traceIntro = "FDS" + session.getSessionId() + ": ";

        this.session = session;
        this.requestMonitor = null;

        deferredList = new DeferredAccess();
        parSyncStatusChecker = new ParSyncStatusChecker();

        try
        {
            batchMode = session.getExpectedNode("/trees/config/system/batch_mode").asBoolean().getValue();
        }
        catch (CJDataValueException e)
        {
            String msg = "Failed to set batch mode. Using default value - false";
            traceError(msg + e, null);
            // The exception text is appended directly to the message, so the log line reads
            // "...false" followed by the exception's string form.
            session.logError(0, msg + e);
        }

        fieldAccessFactory = new FieldAccessFactory(this);
    }

    // copies the optimization parameters of protoFDS into the new FieldDataSession
    public FieldDataSession(CoreDataSession session, FieldDataSession protoFDS)
    {
        // The base constructor runs first, so the batch mode just read from configuration is then
        // overwritten by the prototype's. Fields not listed below, such as the read-file-multiple
        // flags, usePrefresh, ignoreDownloadMarks, URL translation and the reference request, keep
        // their defaults.
        this(session);

        this.freshnessThreshold = protoFDS.freshnessThreshold;
        this.cacheAccess = protoFDS.cacheAccess;
        this.batchMode = protoFDS.batchMode;
        this.autoFresh = protoFDS.autoFresh;
        this.downloadPriority = protoFDS.downloadPriority;
        this.uploadPriority = protoFDS.uploadPriority;
        this.optimizeRefresh = protoFDS.optimizeRefresh;
        this.alwaysDefer = protoFDS.alwaysDefer;
    }

    public void setUploadPriority(FieldPriority newPriority)
    {
        uploadPriority = newPriority;
    }

    public void useCacheAccess(boolean useCache)
    {
        cacheAccess = useCache;
    }

    public void useBatchMode(boolean useBatch)
    {
        batchMode = useBatch;
    }

    public void useAutoFresh(boolean useAutoFreshTree)
    {
        autoFresh = useAutoFreshTree;
    }

    public void setOptimizeRefresh(boolean enable)
    {
        optimizeRefresh = enable;
    }

    public boolean getOptimizeRefresh() { return optimizeRefresh; }

    public void setAlwaysDefer(boolean alwaysDefer)
    {
        this.alwaysDefer = alwaysDefer;
    }

    public void setUseReadFileMultipleOSpace(boolean useRFM)
    {
        useReadFileMultipleOSpace = useRFM;
    }

    /**
     * Logic page mode only switches off read-file-multiple for OSpace; every other option is left
     * as it is.
     */
    public void setLogicPageMode()
    {
        setUseReadFileMultipleOSpace(false);
    }

    public boolean getUseReadFileMultipleOSpace()
    {
        return useReadFileMultipleOSpace;
    }

    public void setUseReadFileMultiple(boolean useRFM)
    {
        useReadFileMultiple = useRFM;
    }

    public boolean getUseReadFileMultiple()
    {
        return useReadFileMultiple;
    }

    public boolean getUsePrefresh() { return usePrefresh; }

    /**
     * Changes the usePrefresh value handed to FieldAccessStrategy on the next grouping.
     */
    public void setUseFrefresh(boolean usePrefresh) { this.usePrefresh = usePrefresh; }

    public void setIgnoreDownloadMarks(boolean ignoreDownloadMarks) { this.ignoreDownloadMarks = ignoreDownloadMarks; }

    public void close()
    {
    }

    /**
     * Refuses definition-tree nodes (tree type 0) unless they have one of the three node types
     * listed. Otherwise it climbs to the owning equipment and returns its attached flag. A node
     * with no equipment above it is traced and reported as not attached.
     */
    private boolean isAttached(CoreNode node)
    {
        if (node.getTreeType() == 0 && node.getNodeType() != 414 && node.getNodeType() != 415 && node.getNodeType() != 416)
        {
            traceError("Cannot perform field operations on a definition node (" + node.getPath() + ")", null);
            return false;
        }

        // Starts with the passed in node and looks up the tree until it finds equipment.
        try
        {
            // The cast expects findMyEquipment to return a CoreEquipmentNode; any other type would
            // raise ClassCastException, which is not caught here.
            CoreEquipmentNode equip = (CoreEquipmentNode) node.findMyEquipment();
            return equip.isAttached();
        }
        catch (CoreNotFoundException e)
        {
            traceError("Cannot perform field operations on this node (" + node.getPath() + ")", e);
            return false;
        }
    }

    /**
     * Session change callback for a batch of dirty data. Only entries whose VALUE or CHILD
     * attribute changed are handled, each mapped to its effective (non-sub-access) node. After the
     * loop, bulk-capable nodes are written per device, and WRITE_LAST nodes are written only after
     * the shared FieldUtility is closed.
     */
    public void changedDbids(List<DirtyData> dirtyDbids)
    {
        // delayedNodes groups bulk-write nodes by device. downloadedNodes stops the same node
        // being written twice in one batch. parTaskDownloadedNodes records equipment whose
        // parameter download was already resumed. lastNodes keeps WRITE_LAST nodes in arrival
        // order.
        Map<CoreHWDevice, ArrayList<CoreNode>> delayedNodes = new HashMap<CoreHWDevice, ArrayList<CoreNode>>();
        Set<CoreNode> downloadedNodes = new HashSet<CoreNode>();
        Set<CoreNode> parTaskDownloadedNodes = new HashSet<CoreNode>();
        List<CoreNode> lastNodes = new ArrayList<CoreNode>();

        // One FieldUtility serves the whole batch and is closed in the finally block even if a
        // write throws.
        FieldUtility fieldUtility = new FieldUtility();
        try
        {
            for (DirtyData dirty : dirtyDbids)
            {
                if ((dirty.hasAttrChanged(CoreNode.VALUE)) || (dirty.hasAttrChanged(CoreNode.CHILD)))
                {
                    CoreNode node;
                    try
                    {
                        node = session.getNode(dirty.getDbidObject().longValue());
                        // Several dirty sub-access children can map to the same parent here;
                        // downloadedNodes makes sure that parent is written only once.
                        node = getEffectiveNode(node);
                    }
                    catch (CoreNotFoundException ex)
                    {
                        traceError("changed dbid disappeared! " + ex, null);
                        continue;
                    }

                    // A child change under a Gen5 list parent walks the whole subtree, because the
                    // changed values may sit on any descendant.
                    if (dirty.hasAttrChanged(CoreNode.CHILD) && node.isParentGen5List())
                    {
                        downloadAllMarkedBelow(node, fieldUtility, delayedNodes, downloadedNodes, parTaskDownloadedNodes, lastNodes);
                    }
                    else
                    {
                        handleDownloadableNode(node, fieldUtility, delayedNodes, downloadedNodes, parTaskDownloadedNodes, lastNodes);
                    }
                }
            }

            // Each device's nodes go out in one bulk call; if one device fails, only its nodes are
            // marked and the remaining devices are still written.
            if (!delayedNodes.isEmpty())
            {
                Set<CoreHWDevice> devices = delayedNodes.keySet();
                for (CoreHWDevice device : devices)
                {
                    ArrayList<CoreNode> nodes = delayedNodes.get(device);
                    try
                    {
                        // forceWrite is false, so a device that cannot take writes gets its nodes
                        // marked for parameter download instead of written.
                        downloadWithStatusCheck(device, nodes, false);
                    }
                    catch (CJException ex)
                    {
                        markNodesForParameterDownload(nodes, ex.getMessage());
                    }
                }
            }
        }
        finally
        {
            fieldUtility.close();
        }
        // These writes run after fieldUtility is closed; downloadLastNodes opens a separate
        // FieldUtility for each node it writes.
        if (!lastNodes.isEmpty())
            downloadLastNodes(lastNodes);
    }

    /**
     * Marks each node for a PARAM_DOWN task through its own FieldUtility, which is closed even if
     * marking throws, and traces the reason at general level.
     */
    private void markNodesForParameterDownload(List<CoreNode> nodes, String message)
    {
        FieldUtility localFieldUtility = null;
        try
        {
            localFieldUtility = new FieldUtility();
            for (CoreNode node : nodes)
            {
                String msg = "Problem downloading changes to " + node.getPath() + ". Marking for download. ";
                if (trace.general)
                    trace.info(traceIntro + msg + message);
                localFieldUtility.markForDownload(node, TaskSet.PARAM_DOWN, false);
            }
        }
        finally
        {
            if (localFieldUtility != null)
                localFieldUtility.close();
        }
    }

    /**
     * Depth-first and pre-order: a node is handled before its children, but only nodes whose
     * getParNeedsWriting is true are handled. Every descendant is visited either way.
     */
    private void downloadAllMarkedBelow(CoreNode node, FieldUtility fieldUtility, Map<CoreHWDevice, ArrayList<CoreNode>> delayedNodes, Set<CoreNode> downloadedNodes, Set<CoreNode> parTaskDownloadedNodes, List<CoreNode> lastNodes)
    {
        if (node.getParNeedsWriting())
            handleDownloadableNode(node, fieldUtility, delayedNodes, downloadedNodes, parTaskDownloadedNodes, lastNodes);

        for (CoreNode child : node.getChildren())
        {
            downloadAllMarkedBelow(child, fieldUtility, delayedNodes, downloadedNodes, parTaskDownloadedNodes, lastNodes);
        }
    }

    /**
     * The order of the checks matters. First come downloadable, attached nodes only; then a
     * resumed parameter download takes over the write; then duplicates in this batch are skipped.
     * Finally the node is kept for the end (WRITE_LAST), queued for a bulk write, or written at
     * once.
     */
    private void handleDownloadableNode(CoreNode node, FieldUtility fieldUtility, Map<CoreHWDevice, ArrayList<CoreNode>> delayedNodes, Set<CoreNode> downloadedNodes, Set<CoreNode> parTaskDownloadedNodes, List<CoreNode> lastNodes)
    {
        //Only downloadable nodes of attached equipment are written.
        if (!node.getIsDownloaded() || !isAttached(node))
            return;

        //Don't write the node if a parameter download was resumed for its equipment.
        if (tryParameterDownload(parTaskDownloadedNodes, node))
            return;

        //Skip if we are already processing this node for download.
        if (downloadedNodes.contains(node))
            return;
        // Recorded before the write is tried, so a second dirty entry for the same node is skipped
        // even if the first write failed and marked the node.
        downloadedNodes.add(node);

        traceVerbose("writing parameters " + node.getPath());

        if (node.getWriteLast())
        {
            traceDetail("Found a WRITE_LAST node saving to process at end " + node);
            lastNodes.add(node);
        }
        else
        {
            try
            {
                // handleDelayedNode throws CommException when the device is out of service or not
                // connected. That error, like any CJException from the write, ends in the catch
                // below, which marks the node for parameter download.
                if (!handleDelayedNode(node, delayedNodes))
                    download(node, false, fieldUtility);
            }
            catch (CJException ex)
            {
                traceGeneral("Problem downloading changes to " + node.getPath() + ". Marking for download. " + ex.getMessage());
                fieldUtility.markForDownload(node, TaskSet.PARAM_DOWN, false);
            }
        }
    }

    /**
     * Returns true when the node was queued for a per-device bulk write. BACnet object and
     * property nodes qualify only if the device supports WritePropertyMultiple and the node type
     * is one of those listed. Gen5 nodes always qualify. Anything else returns false, and the
     * caller writes it on its own. The device is validated first and throws if it is unusable.
     */
    private boolean handleDelayedNode(CoreNode node, Map<CoreHWDevice, ArrayList<CoreNode>> delayedNodes) throws CoreNotFoundException, CommException
    {
        CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
        // With doThrow true, an unusable device sets the error on the node, notifies the session
        // and throws, so nothing is queued.
        validateDeviceInService(device, node, true); // throws CommException if out of service

        AccessSpecifier method = node.getAccess();

        if (method.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BOBJ || method.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BPROP)
        {
            // check the devices...
            short nodetype = node.getNodeType();
            // The cast assumes a node with BACnet object or property access belongs to a
            // CoreBACnetHWDevice.
            boolean doesWPM = ((CoreBACnetHWDevice) device).supportsService(BACnetServicesSupported.WRITE_PROPERTY_MULTIPLE);
            if (doesWPM && (nodetype == 400 || nodetype == 401 ||
                    nodetype == 402 || nodetype == 403 ||
                    nodetype == 404 || nodetype == 405 ||
                    nodetype == 409 || nodetype == 407))
            {
                addToDelayedNodes(delayedNodes, node, device);
                return true;
            }
        }
        else if (method.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_GEN5)
        {
            addToDelayedNodes(delayedNodes, node, device);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the caller should skip writing this node. Equipment in category 524288 and
     * equipment not in READ_EDIT_P status give false. Otherwise the equipment's PARAM_DOWN task is
     * resumed once per batch, and the answer is true for non-momentary nodes. Example: two
     * non-momentary nodes of one READ_EDIT_P equipment both return true, but only the first
     * resumes the task. A missing equipment returns true, so the node is skipped.
     */
    private boolean tryParameterDownload(Set<CoreNode> parTaskDownloadedNodes, CoreNode parNode)
    {
        if (ignoreDownloadMarks)
            return false;

        try
        {
            // This just changes the state of the equipment node for read_edit_p to edit
            boolean parDownloadResult = !parNode.getIsMomentary();
            CoreNode eqNode = parNode.findMyEquipment();
            if (eqNode.isInCategory(524288))
                return false;
            if (parTaskDownloadedNodes.contains(eqNode))
                return parDownloadResult;

            DeviceEquipmentStatus status = DeviceEquipmentStatusList.getStatus(eqNode);
            if (status != DeviceEquipmentStatus.READ_EDIT_P)
                return false;

            // Recorded before the resume is tried, so a resume that fails is not retried for other
            // nodes of the same equipment in this batch.
            parTaskDownloadedNodes.add(eqNode); // to avoid if there are more triggers on the same node
            Downloader downloader = new Downloader(parNode.getSession().getUserSession());
            try
            {
                // Whether the equipment is in category 1048576 chooses the DRIVERS walker rule
                // over EQUIPMENT for the resumed download.
                NodeWalkerRule rule = eqNode.isInCategory(1048576) ? Downloader.DRIVERS : Downloader.EQUIPMENT;
                downloader.getResumeAction(TaskSet.PARAM_DOWN).performActionSingly(eqNode, rule);
            }
            catch (IllegalNetworkTaskException ex)
            {
                traceError("tryParameterDownload() - resume PARAM download failed! ", ex);
            }
            // A failed resume is only traced; the node is still reported as handled, so it is not
            // written directly.
            return parDownloadResult;
        }
        catch (CoreNotFoundException ex)
        {
            traceError("tryParameterDownload() - findMyEquipment failed! ", ex);
            return true;
        }
    }

    /**
     * Keeps one list per device in the order nodes were first seen; a node already in its device's
     * list is not added again.
     */
    private void addToDelayedNodes(Map<CoreHWDevice, ArrayList<CoreNode>> delayedNodes, CoreNode node, CoreHWDevice device)
    {
        if (delayedNodes.containsKey(device))
        {
            List<CoreNode> nodes = delayedNodes.get(device);
            if (!nodes.contains(node))
                nodes.add(node);
        }
        else
        {
            ArrayList<CoreNode> nodes = new ArrayList<CoreNode>();
            nodes.add(node);
            delayedNodes.put(device, nodes);
        }
    }

    /**
     * Writes each WRITE_LAST node one at a time without bulk grouping. A failure marks only that
     * node for parameter download through the static helper, and the loop goes on with the rest.
     */
    private void downloadLastNodes(List<CoreNode> lastNodes)
    {
        for (CoreNode node : lastNodes)
        {
            traceDetail("writing LAST parameters " + node.getPath());
            try
            {
                // forceWrite is false, so a node that can't be written to the field is marked for
                // download inside download instead of written.
                download(node, false);
            }
            catch (CJException ex)
            {
                traceGeneral("Problem downloading changes to " + node.getPath() + ". Marking for download. " + ex);
                FieldUtility.markForParamDownload(node);
            }
        }
    }

    /**
     * Turns visual feedback based on marking ops on or off.
     *
     * @return  boolean - the value of the state prior to the call
     */
    public boolean setAutoMarkState(boolean value)
    {
        boolean saved = autoMarkState;
        autoMarkState = value;
        return saved;
    }

    public boolean getAutoMarkState()
    {
        return autoMarkState;
    }

    /**
     * Set the request monitor for this transaction. The CJServiceRequestMonitor is used to
     * handle completed service requests asynchronously.
     * @param requestMonitor              CJServiceRequestMonitor to be used for processing callbacks.
     */
    public void setRequestMonitor(CJServiceRequestMonitor requestMonitor)
    {
        this.requestMonitor = requestMonitor;
    }

    protected CJServiceRequestMonitor getRequestMonitor()
    {
        return requestMonitor;
    }

    public CoreDataSession getSession()
    {
        return session;
    }

    protected FieldAccessFactory getFactory()
    {
        return fieldAccessFactory;
    }

    /**
     * Stores the error on the node unless the very same exception instance is already there (an
     * identity check) or the node is marked for delete. It clears temp value 0 and sets the old
     * timestamp to -1. The same error is then pushed into sub-access children only. It sends no
     * notification; callers call doTemporaryDirtyDataNotification themselves.
     */
    public static void setErrorOnNode(CoreNode node, CJException ej)
    {
        if (node.getError() == ej)
            return; // no need to keep setting it over and over.

        if (node.getMarkedForDelete())
            return; // don't bother to mark it if we are deleting it.

        node.setError(ej);
        node.clearTempValueString(0);
        // An old timestamp of -1 no longer equals the node's timestamp, so the next non-waiting
        // makeFreshEx call considers uploading the node again instead of skipping it.
        node.setOldTimestamp(-1);

        if (trace.verbose)
            trace.info("Setting error on node " + node.getReferenceName() + " Error=" + ej.getMessage());

        if (node.hasChildren())
        {
            List<CoreNode> children = node.getChildren();
            for (CoreNode child : children)
            {
                if (child.isSubAccess())
                    setErrorOnNode(child, ej);
            }
        }
    }

    /**
     * The list is raw, and each element is cast to AccessSpecifier; the error goes to the node
     * that owns each one.
     */
    static void setErrorOnList(List myList, CJException error)
    {
        for (int i = 0; i < myList.size(); i++)
        {
            AccessSpecifier access = (AccessSpecifier) myList.get(i);
            CoreNode node = access.getOwner();
            setErrorOnNode(node, error);
        }
    }

    /**
     * Set the max range of freshness allowed before data is updated from the field.
     *
     * @param notUsed      int - ignored
     * @param threshold    int - if set, make is fresh call won't upload data unless older then the threshhold value.
     */
    public void setFreshnessLimits(int notUsed, int threshold)
    {
        // The first argument is ignored. A threshold of 0 or 1 becomes 2, so setFreshnessLimits(0,
        // 1) stores 2.
        if (threshold < 2) threshold = 2;  // this can't be less then 2.
        this.freshnessThreshold = threshold;
    }

    public int getFreshnessThreshold()
    {
        return freshnessThreshold;
    }

    /**
     * Decide whether node is fresh without querying the field.
     * @param node       CoreNode to check
     * @return              boolean - true if node is fresh
     */
    public boolean freshnessPrecheck(CoreNode node)
    {
        // True means "treat as fresh, do not contact the field"; false sends the node on to
        // timestamp checks. The tests run in order. Nodes with no access or "db" access, detached
        // nodes, sessions without comms, and user-changed values are fresh. Uploaded nodes always
        // go on to the field check before any device test. Downloadable nodes are fresh unless the
        // sync check reports a version mismatch.
        String accessString = node.getAccessString();
        if (accessString.length() == 0 || accessString.equals("db")) return true;  // if there is no access mode, then it is either fresh or it is broken the same as always.

        if (!isAttached(node))
        {
            return true;  // not in DE yet, so consider it always fresh.
        }

        if (!areCommsPossible() || node.getHasUserChangedValue())
            return true;  // comms aren't possible or the user has changed the value.

        // uploaded values have to be checked against the field.
        if (node.getIsUploaded())
        {
            return false;
        }

        // A node that is neither uploaded nor downloaded has nothing to compare with the field.
        if (!node.getIsDownloaded())
        {
            return true;
        }

        try
        {
            // Any CJException from finding the device or checking the connection is reported as
            // fresh; the fault is expected to come out later in the read path.
            CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
            if (device.isOutOfService())
            {
                return true;
            }

            if (!isConnectionStateValid(node))
            {
                return true;
            }
        }
        catch (CJException e)
        {
            // if we can't find my device, then throw an appropriate exception later.
            return true;
        }

        if (node.getIsMomentary())
            return true; // time methods are special - always consider fresh.

        // The sync check runs before the CMnet test, so CMnet nodes are checked too even though
        // they are then always reported fresh.
        ParSyncStatus status = parSyncStatusChecker.checkNodeAgainstField(node);

        if (accessString.contains(AccessMethod.ACCESS_METHOD_CMNET.toString()))
        {
            return true;  // always assume CMnet PARs are fresh.
        }

        if (CoreNode.getParOrPropGroupNeedsWriting(node))
            return true;  // we are in communication with the field, but we have a PAR/property that hasn't synched itself.

        if (status == ParSyncStatus.VERSION_MISMATCH)
        {
            return false;
        }

        // The node agrees with the field here, so any leftover error or temp value is cleared and
        // listeners are told with a temporary dirty-data notification.
        if (node.hasTempValue() || node.isInError())
        {
            node.setError(null);
            node.clearTempValueString(0);
            node.getSession().doTemporaryDirtyDataNotification();
        }
        return true;
    }

    public boolean areCommsPossible()
    {
        return ConnectionManager.isInitialized();
    }

    public void checkNodeAgainstField(CoreEquipmentNode eq)
    {
        parSyncStatusChecker.checkNodeAgainstField(eq);
    }

    /**
     * @param node           - is node to check
     * @param waitForReturn  - true if we need to wait for return.
     * @return               - true if node is or has been made fresh.
     * @throws CJException   - Thrown if problem occurs while trying to make the data fresh.
     */
    public boolean makeFresh(CoreNode node, boolean waitForReturn, boolean ignoreBusy, int nPriority) throws CJException
    {
        return makeFreshEx(node, waitForReturn, ignoreBusy, nPriority);
    }

    /**
     * Turns on deferral, lets the walker queue matching stale nodes, then forces a grouped upload
     * and waits, using the default upload priority (-1). A walker failure is only traced; a
     * CJException from the upload itself propagates.
     */
    private void makeSelectedNodesFreshAndWait(CoreNode node, boolean ignoreBusy, TreeWalker walker) throws CJException
    {
        deferAccess();
        try
        {
            walker.start(node);
            getDeferredNodes(true, true, -1, ignoreBusy);
        }
        catch (TreeWalkerException ex)
        {
            // don't bother to throw. The method either worked or it didn't.
            traceError("makeSelectedNodesFreshAndWait: TreeWalker failed", ex);
        }
    }

    /**
     * Walks the whole subtree and calls makeFresh without waiting on nodes whose valid access has
     * the same method and type as the seed node. With deferral on, their uploads are queued.
     * Children are walked whether or not the node matched. A makeFresh error is wrapped in
     * TreeWalkerException and ends the walk.
     */
    class SelectedNodesFinder extends TreeWalker
    {
        private AccessMethod myMethod;
        private AccessType myType;

        public SelectedNodesFinder(CoreNode node)
        {
            super(true);
            AccessSpecifier acc = node.getAccess();
            myMethod = acc.getMethodAsEnum();
            myType = acc.getTypeAsEnum();
        }

        @Override
        public void start(CoreNode node) throws TreeWalkerException
        {
            super.start(node);
        }

        @Override
        protected void process(CoreNode node) throws TreeWalkerException
        {
            AccessSpecifier access = node.getAccess();
            if (!access.isInvalid() && access.getMethodAsEnum() == myMethod && access.getTypeAsEnum() == myType)
            {
                try
                {
                    makeFresh(node, false, false, -1);
                }
                catch (CJException e)
                {
                    throw new TreeWalkerException(e);
                }
            }
            walkChildrenList(node.getChildren());
        }
    }

    /**
     * Causes nodes in the given branch of the tree to be made fresh.
     *
     * @param node - root of the branch to make fresh.
     * @param waitForReturn <br>
     * <i>When set to true, the makeTreeFresh does not return until the deferred nodes have been uploaded.
     * When waitForReturn is false, the deferred nodes are only uploaded if any of them are stale.</i>
     *
     * @return   true if data is or was fresh, false otherwise.
     * @throws CJException - Thrown if problem occurs while trying to make the tree fresh.
     */
    public boolean makeTreeFresh(CoreNode node, boolean waitForReturn, boolean ignoreBusy, int nPriority) throws CJException
    {
        // Deferral is switched on before the walk, so stale nodes in the branch are queued and
        // read in groups instead of one by one.
        deferAccess();

        // A local class, so process can read nPriority; its own ignoreBusy field is filled by
        // start from the caller's argument.
        class myTreeWalker extends TreeWalker
        {
            boolean ignoreBusy = false;
            boolean allNodesFresh = true;

            public void start(CoreNode node, boolean ignoreBusy) throws TreeWalkerException
            {
                this.ignoreBusy = ignoreBusy;
                super.start(node);
            }

            @Override
            protected void process(CoreNode node) throws TreeWalkerException
            {
                try
                {
                    // A stale node whose upload was only queued returns false, because its
                    // timestamp has not moved yet. The result therefore describes the branch
                    // before the deferred upload below runs.
                    boolean nodeFresh = makeFresh(node, false, ignoreBusy, nPriority);
                    // Once a node reports stale, allNodesFresh stays false for the rest of the
                    // walk.
                    if (allNodesFresh)
                        allNodesFresh = nodeFresh;
                }
                catch (CJException e)
                {
                    allNodesFresh = false;
                    throw new TreeWalkerException(e);
                }
                walkChildrenList(node.getChildren());
            }
        }

        myTreeWalker walker = new myTreeWalker();

        try
        {
            walker.start(node, ignoreBusy);

            // Waiting forces the deferred upload and blocks; not waiting uploads only if some
            // deferred node is already stale, and does not block.
            if (waitForReturn)
            {
                getDeferredNodes(true, true, nPriority, ignoreBusy);
            }
            else
            {
                getDeferredNodes(false, false, nPriority, ignoreBusy);
            }
            return walker.allNodesFresh;
        }
        catch (TreeWalkerException ex)
        {
            // Unwraps the walker failure. A CJException cause is rethrown unchanged, any other
            // cause is wrapped using its text, and an exception with no cause is rethrown as it
            // is.
            Throwable orgEx = ex.getCause();
            if (orgEx != null)
            {
                if (orgEx instanceof CJException)
                    throw (CJException) orgEx;
                throw new CJException("" + orgEx);
            }
            throw ex;
        }
    }

    /**
     * wraps around the {@link ConnectionManager} method checking for the current connection status of the node.
     *
     * @param node <code>CoreNode</code> whose connection point is checked
     *
     * @return <b>TRUE</b> if the connection status is valid; returns <b>FALSE</b> otherwise.
     * <br>
     */
    private boolean isConnectionStateValid(CoreNode node) throws CoreNotFoundException
    {

        // True only when a connection exists for the node's connection point, is not a
        // NoConnectConnection and is CONNECTED. A ConnectionException counts as invalid; a
        // CoreNotFoundException from findMyConnectionPoint propagates.
        try
        {
            // BUGBUG: We should probably check to see if the equipment or device is
            // out of service.
            Connection conn = ConnectionManager.getConnection(node.findMyConnectionPoint());
            if (conn == null)
                return false;
            if (conn instanceof NoConnectConnection)
                return false;
            if (conn.getState() == Connection.CONNECTED)
                return true;

            return false;
        }
        catch (ConnectionException e)
        {
            return false;
        }
    }

    /**
     * Checks out-of-service before the connection. With doThrow false, an unusable device just
     * returns false. With doThrow true it throws CommException with reason 108 (out of service) or
     * 106 (connection), after the error is set on the node.
     */
    private boolean validateDeviceInService(CoreHWDevice device, CoreNode node, boolean doThrow) throws CommException, CoreNotFoundException
    {
        if (device.isOutOfService())
        {
            if (!doThrow)
                return false;
            throwOutOfService((short) 108, node);
        }

        if (!isConnectionStateValid(node))
        {
            if (!doThrow)
                return false;
            throwOutOfService((short) 106, node);
        }
        return true;
    }

    /**
     * The error is stored on the node and its sub-access children, and listeners are notified
     * before the throw, so the failure shows even if the caller swallows it.
     */
    private void throwOutOfService(short reason, CoreNode node) throws CommException
    {
        CommException e = new CommException(reason);
        setErrorOnNode(node, e);
        node.getSession().doTemporaryDirtyDataNotification();
        throw e;
    }

    /**
     * Works on the effective node but reports the error and known state of the source node.
     * Example with threshold 60 and timestamp 1000: at now=1030 the age is 30, which is not stale,
     * so it returns true or throws a stored error. At now=1060 the age reaches 60, so the device
     * is checked and the node is uploaded or queued.
     */
    private boolean makeFreshEx(CoreNode sourceNode, boolean waitForReturn, boolean ignoreBusy, int priority) throws CJException
    {

        CoreNode node = getEffectiveNode(sourceNode);
        if (freshnessPrecheck(node))
            return true;  // it is either not yet attached, not a field value, or not connected to an
        // active field device, or is otherwise considered fresh.

        traceVerbose("makeFresh: wait=" + waitForReturn + " threshold=" + freshnessThreshold + " " + node.getPath() + "  oldts=" + node.getOldTimestamp() + " ts=" + node.getTimestamp() + " cur=" + System.currentTimeMillis() / 1000);

        int timestamp = node.getTimestamp();

        // check the timestamp. Without waiting for a return, a value that was already updated is not uploaded again.
        if (waitForReturn || node.getOldTimestamp() != timestamp)
        {
            if (!isTimestampStale(node))
            {
                traceDetail("makeFresh: not stale yet: " + node.getPath());

                // not stale, so if an error exists, throw it...
                if (sourceNode.isInError())
                    throw sourceNode.getError();
                return true;
            }

            // ok - it is ready to be updated...
            if (!validateDeviceState(ignoreBusy, node))
                return true;  // return "true" because we don't know what else it will be.
            // True means the equipment-wide refresh already read this node, so no single upload is
            // made.
            if (!processPointlistReport(node, ignoreBusy))
            {
                // Set before the upload. If the upload fails, setErrorOnNode puts it back to -1,
                // so the next call tries again.
                node.setOldTimestamp(node.getTimestamp());   // the value that is just updated is now fresh.

                // now go ahead and actually upload the value.
                traceDetail("makeFresh: stale value - uploading " + node.getPath());
                try
                {
                    upload(node, waitForReturn, ignoreBusy, priority);

                    // now check to see if has stamp...
                    return !isTimestampStale(node);
                }
                catch (CJException e)
                {
                    traceError("makeFresh: uploading " + node.getPath() + " had problem: ", e);

                    e.addInfo("Can not make " + node + " fresh. ");
                    setErrorOnNode(node, e);
                    node.getSession().doTemporaryDirtyDataNotification();

                    throw e;
                }
            }
        }

        // A source node that has never held a value reports not fresh even when no upload was
        // started.
        if (!sourceNode.isKnown())
        {
            // the node isn't known yet, so it can never be compared with old values.
            return false;
        }

        // if there's an error, then get out the error.
        if (sourceNode.isInError())
        {
            throw sourceNode.getError();
        }

        return !isTimestampStale(node);
    }

    /**
     * Only uploaded nodes throw on an unusable device; others just get false. The busy (download
     * in progress) check is skipped when ignoreBusy is set.
     */
    private boolean validateDeviceState(boolean ignoreBusy, CoreNode node) throws CoreNotFoundException, CommException
    {
        CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
        boolean doThrowException = node.getIsUploaded();

        if (!validateDeviceInService(device, node, doThrowException))
            return false;
        if (!ignoreBusy)
        {
            if (!validateDeviceNotDownloading(device, node, doThrowException))
                return false;
        }
        return true;
    }

    /**
     * Asks NetworkStatus whether a network task affects the device. If one does, it either throws
     * CommException 106 after setting the node error and notifying, or returns false.
     */
    private boolean validateDeviceNotDownloading(CoreHWDevice device, CoreNode node, boolean doThrow) throws CommException
    {
        NetworkStatus networkStatus = new NetworkStatus();
        if (networkStatus.isDeviceAffected(device))
        {
            if (doThrow)
            {
                CommException e = new CommException("Device not accessible - download in progress", 106);
                setErrorOnNode(node, e);
                node.getSession().doTemporaryDirtyDataNotification();
                throw e;
            }
            return false;
        }
        return true;
    }


    /**
     * Only with autoFresh on, outside a recursive call, for nodes in tree 1 whose method is BFILE
     * or CMnet. The equipment's own par stamp node returns false and is uploaded normally.
     * Otherwise every matching node under the equipment is read in one waited, deferred batch, and
     * true is returned.
     */
    private boolean processPointlistReport(CoreNode node, boolean ignoreBusy) throws CJException
    {
        if (autoFresh && !recursing && node.isInTree(1))
        {
            AccessMethod method = node.getAccess().getMethodAsEnum();
            if (method == AccessMethod.ACCESS_METHOD_BFILE || method == AccessMethod.ACCESS_METHOD_CMNET)
            {
                try
                {
                    CoreNode eqNode = node.findMyEquipment();
                    if (((CoreEquipmentNode) eqNode).isMyParStamp(node))
                        return false;

                    TreeWalker walker = new SelectedNodesFinder(node);
                    // The recursing flag stops the makeFresh calls made by the walker from
                    // re-entering this pointlist path for every node they touch. It is reset
                    // even when makeSelectedNodesFreshAndWait throws.
                    recursing = true;
                    try
                    {
                        makeSelectedNodesFreshAndWait(eqNode, ignoreBusy, walker);
                    }
                    finally
                    {
                        // resetDeferred empties the whole deferred list, including anything the
                        // caller queued before this refresh, and clears proccessingDeferredNodes
                        // even if the refresh threw.
                        resetDeferred();
                        recursing = false;
                    }
                    return true;
                }
                catch (CoreNotFoundException e)
                {
                    // Without equipment the refresh is skipped and false is returned, so
                    // makeFreshEx goes on to upload the node by itself.
                    traceError("makeFresh: couldn't find equipment for " + node.getPath() + " had problem: ", e);
                }
            }
        }
        return false;
    }

    /**
     * Empties the queue and clears proccessingDeferredNodes, so the next getDeferredNodes regroups
     * from scratch.
     */
    public void resetDeferred()
    {
        proccessingDeferredNodes = false;
        deferredList.clear();
    }

    private boolean isTimestampStale(CoreNode node)
    {
        return isTimestampStale(node, freshnessThreshold);
    }

    /**
     * Stale when the timestamp is zero or below, or when its age in seconds is at least the
     * threshold. With threshold 2 and timestamp 100, now=101 is fresh and now=102 is stale.
     */
    static boolean isTimestampStale(CoreNode node, int freshnessThreshold)
    {
        int timestamp = node.getTimestamp();

        // it is always stale if it never was updated.
        return (timestamp <= 0 || (int) (System.currentTimeMillis() / 1000) - timestamp >= freshnessThreshold);
    }

    public void deferAccess()
    {
        // this method defers upload actions until all the needed uploads are queued.
        traceGeneral("Deferring access");

        // Once initialized, upload queues non-waiting reads instead of doing them, until grouping
        // starts or the list is reset.
        deferredList.initialize();  // this will cause uploads to be deferred.
    }

    public boolean isDeferred()
    {
        return deferredList.isInitialized();
    }

    /**
     * Does nothing for an empty list, and unless forced does nothing when no deferred node is
     * stale. Grouping runs once per processing run, or again when the list reports new items that
     * need grouping. Then every group that should upload is uploaded.
     */
    public void getDeferredNodes(boolean forceUpload, boolean waitForReturn, int priority, boolean ignoreBusy) throws CJException
    {
        traceDetail("checking deferred nodes force=" + forceUpload + " wait=" + waitForReturn);

        // if no nodes are deferred, then don't bother processing the deferred nodes.
        if (deferredList.hasItems())
        {
            // skip this if not forced and no deferred node is stale.
            if (forceUpload || deferredList.anyStale(freshnessThreshold))  // true if any deferred nodes need an upload attempt.
            {
                // Note that the deferred list can get new nodes appended to tail. Must deal with this whenever it arises.
                if (!proccessingDeferredNodes || deferredList.isNeedsGrouping())
                {
                    // group sections of the deferred list together.
                    deferredList.groupDeferredNodes(new FieldAccessStrategy(cacheAccess, useReadFileMultiple, usePrefresh));
                    // Left set after the upload, so later upload calls read directly rather than
                    // appending to a list already grouped.
                    proccessingDeferredNodes = true;  // this keeps us from calling groupDeferredNodes multiple times unnecessarily.
                }
                uploadAllDeferredNodes(waitForReturn, priority, ignoreBusy);
            }
        }
        else
        {
            traceDetail(" nothing deferred");
        }
    }

    public void doUpload(CoreNode node, boolean waitForReturn, boolean ignoreBusy, int priority) throws CJException
    {
        upload(node, waitForReturn, ignoreBusy, priority);
    }

    /**
     * A priority of -1 means the session's upload priority. Each group is tried even after another
     * fails; the first error is kept and thrown after a single notification once all groups are
     * done.
     */
    private void uploadAllDeferredNodes(boolean waitForReturn, int priority, boolean ignoreBusy) throws CJException
    {
        CJException error = null;

        if (priority == -1)
            priority = uploadPriority.intValue();

        List<DeferredAccessGroup> groupsList = deferredList.getGroupsList();

        for (DeferredAccessGroup group : groupsList)
        {
            if (group.shouldUpload())
            {
                error = uploadGroup(group, ignoreBusy, waitForReturn, priority, error);
            }
        }
        if (error != null)
        {
            session.doTemporaryDirtyDataNotification();
            throw error;
        }
    }

    /**
     * The first specifier's device is validated for the whole group. A device failure sets the
     * error on every node and falls into the outer catch, and so does any read failure. Because it
     * is the same exception instance, nodes that already carry it are skipped there. The first
     * error of the run is returned.
     */
    private CJException uploadGroup(DeferredAccessGroup group, boolean ignoreBusy, boolean waitForReturn, int priority, CJException error)
    {
        List<AccessSpecifier> accessSpecifierList = group.getAccessSpecifierList();

        try
        {
            AccessSpecifier access = group.first();

            try
            {
                validateDevice(access, ignoreBusy);
            }
            catch (CommException e)
            {
                setErrorOnList(accessSpecifierList, e);   // give feedback on every node of the group.
                throw e;
            }

            // A one-item group is read directly; larger groups use the grouped deferred paths.
            if (accessSpecifierList.size() == 1)
            {
                uploadOneNodeImmediately(access, waitForReturn, priority);
            }
            else
            {
                getDeferredNodesHelper(group, waitForReturn, priority);
            }
        }
        catch (CJException e)
        {
            // This is a problem, but the other devices are still probably ok...
            String msg = "Attempt to get " + accessSpecifierList.size() + " deferred nodes failed. ";
            traceError(msg, e);
            e.addInfo(msg);

            setErrorOnFailedNodes(accessSpecifierList, e);

            if (error == null)
                error = e;
        }
        // Marked even after a failure, so the same group is not tried again.
        group.setAlreadyTriedToUpload(true);

        return error;
    }

    /**
     * Uses the cache path only when cache access is on and the specifier's method spec is cached;
     * otherwise it calls a plain upload with a null argument.
     */
    private void uploadOneNodeImmediately(AccessSpecifier access, boolean waitForReturn, int priority) throws CJException
    {
        FieldAccess fieldAccess = fieldAccessFactory.getFieldAccess(access);

        if (cacheAccess && access.getAccessMethodSpec().isCached())
        {
            fieldAccess.uploadCache(access, waitForReturn, priority);
        }
        else
        {
            fieldAccess.upload(access, waitForReturn, null, priority);
        }
    }

    private void setErrorOnFailedNodes(List<AccessSpecifier> accessSpecifierList, CJException e)
    {
        for (AccessSpecifier accessSpecifier : accessSpecifierList)
        {
            CoreNode node = accessSpecifier.getOwner();
            setErrorOnNode(node, e);
        }
    }

    /**
     * Uses the cache device for cached specifiers when cache access is on, and falls back to the
     * node's own device if there is none. It checks in-service and connection, then
     * download-in-progress unless ignoreBusy, then whether the device can be read.
     */
    private void validateDevice(AccessSpecifier access, boolean ignoreBusy) throws CoreNotFoundException, CommException
    {
        CoreNode node = access.getOwner();
        AccessMethodSpecifier spec = access.getAccessMethodSpec();

        CoreHWDevice deviceNode = spec.isCached() && cacheAccess ?
                spec.getMyCacheDevice() : (CoreHWDevice) node.findMyDevice();
        if (deviceNode == null)
            deviceNode = (CoreHWDevice) node.findMyDevice();

        validateDeviceInService(deviceNode, node, true);
        if (!ignoreBusy)
            validateDeviceNotDownloading(deviceNode, node, true);
        canReadFromField(access.getAccessMethodSpec(), deviceNode);
    }

    /**
     * The FieldAccess is chosen from the first specifier. Cached groups go through
     * uploadCacheDeferred with the batchMode flag; all others go through uploadFileDeferred.
     */
    private void getDeferredNodesHelper(DeferredAccessGroup group, boolean waitForReturn, int priority) throws CJException
    {
        AccessSpecifier acc = group.first();
        AccessMethodSpecifier method = acc.getAccessMethodSpec();

        if (priority == -1)
            priority = uploadPriority.intValue();

        FieldAccess fieldAccess = fieldAccessFactory.getFieldAccess(acc);
        if (cacheAccess && method.isCached())
        {
            traceDetail("getting cached deferred nodes for " + acc.toString());
            fieldAccess.uploadCacheDeferred(group, batchMode, waitForReturn, priority);
        }
        else
        {
            traceDetail("getting deferred nodes for " + acc.toString());
            fieldAccess.uploadFileDeferred(group, waitForReturn, null, priority);
        }
    }

    /**
     * For cached access with a cache device, the read check uses that device instead; an
     * unreadable device throws CommException 110.
     */
    private void canReadFromField(AccessMethodSpecifier method, CoreHWDevice device) throws CoreNotFoundException, CommException
    {
        if (cacheAccess && method.isCached())
        {
            // cached access only checks the cache device.
            CoreHWDevice cacheDevice = method.getMyCacheDevice();
            if (cacheDevice != null)
                device = cacheDevice;
        }

        if (!device.canReadFromField())
            throw new CommException(110, "Cannot read - device needs download.");
    }

    /**
     * The first node's device decides for the whole list. Gen5 devices and devices supporting
     * WritePropertyMultiple get one forced bulk write. Otherwise each node that has an ACCESS
     * attribute is written with force, and the first failure ends the loop. Errors are traced and
     * logged, never thrown.
     */
    public void downloadNow(List<CoreNode> nodelist)
    {
        if (nodelist.size() == 0) return;
        CoreNode node = nodelist.get(0);

        try
        {
            CoreHWDevice device = (CoreHWDevice) node.findMyDevice();

            // Short-circuit evaluation means the BACnet cast is only made for devices that are not
            // Gen5.
            boolean doesBulkWrite = device.isAccessTypeGen5() || ((CoreBACnetHWDevice) device).supportsService(BACnetServicesSupported.WRITE_PROPERTY_MULTIPLE);

            if (doesBulkWrite)
            {
                downloadWithStatusCheck(device, nodelist, true);
            }
            else
            {
                for (CoreNode n : nodelist)
                {
                    if (n.hasAttribute(CoreNode.ACCESS))
                        download(n, true);
                }
            }
        }
        catch (ConnectionException e)
        {
            String msg = "Download failed for node list of size: " + nodelist.size() + " Sample: " + node + ": ";
            traceError(msg, e);
            node.getSession().logError(4024, msg + e);
        }
        catch (CJException ex)
        {
            String msg = "Download failed for node list of size: " + nodelist.size() + " Sample: " + node + ": ";
            traceError(msg, ex);
            node.getSession().logError(4901, msg + ex);
        }
    }

    /**
     * Only downloadable nodes of attached equipment are written, with force. A ConnectionException
     * is only traced; other CJExceptions are also logged to the session with code 4901.
     */
    public void downloadNow(CoreNode node)
    {
        if (!node.getIsDownloaded() || !isAttached(node))
            return;

        try
        {
            download(node, true);
        }
        catch (ConnectionException e)
        {
            traceError("Download failed for node " + node.toString() + ": ", e);
        }
        catch (CJException ex)
        {
            String msg = "Download failed for node " + node.toString() + ": ";
            traceError(msg, ex);
            node.getSession().logError(4901, msg + ex);
        }
    }

    /**
     * Without force, a node that cannot be written is only marked for a PARAM_DOWN task. Otherwise
     * its effective access specifier is written at download priority.
     */
    private void download(CoreNode node, boolean forceWrite, FieldUtility fieldUtility) throws CJException
    {
        if (!forceWrite && !node.canWriteToField())
        {
            fieldUtility.markForDownload(node, TaskSet.PARAM_DOWN, false);
            return;
        }

        AccessSpecifier access = getEffectiveAccessFor(node);
        FieldAccess fieldAccess = fieldAccessFactory.getFieldAccess(access);
        fieldAccess.download(access, downloadPriority.intValue());
    }

    /**
     * Gives download its own FieldUtility for callers that have none, and closes it even if the
     * write throws.
     */
    private void download(CoreNode node, boolean forceWrite) throws CJException
    {
        FieldUtility localFieldUtility = null;
        try
        {
            localFieldUtility = new FieldUtility();
            download(node, forceWrite, localFieldUtility);
        }
        finally
        {
            if (localFieldUtility != null)
                localFieldUtility.close();
        }
    }

    /**
     * The device gate uses canWriteToField on the device node. The whole list is written through
     * the FieldAccess of the first node's effective access, cast to BACnetFieldAccess.
     */
    private void downloadWithStatusCheck(CoreNode device, List<CoreNode> nodes, boolean forceWrite) throws CJException
    {
        if (!forceWrite && !device.canWriteToField())
        {
            markNodesForParameterDownload(nodes, " Device marked for Memory Download.");
            return;
        }

        BACnetFieldAccess fieldAccess = (BACnetFieldAccess) fieldAccessFactory.getFieldAccess(getEffectiveAccessFor(nodes.get(0)));
        fieldAccess.download(nodes, downloadPriority.intValue());

    }

    /**
     * Reads the effective node's access. Empty access does nothing, and so does a non-Gen5 node
     * with an empty access string. Invalid access throws. A non-waiting read is queued when
     * deferral is initialized and not locked by an upload in progress; otherwise the node is read
     * now.
     */
    private void upload(CoreNode node, boolean waitForReturn, boolean ignoreBusy, int priority) throws CJException
    {
        AccessSpecifier access = getEffectiveAccessFor(node);

        // nodes without an access specifier have nothing to upload.
        if (access.isEmpty())
            return;

        if (!access.isGen5AccessType())
        {
            // we know this node has no access, so it is unconfigured. It is therefore, best considered to already be fresh.
            if (node.getAccessString().isEmpty())
                return;
        }

        if (access.isInvalid())
            throw new CJException("Access specifier is invalid for " + node);

        if (priority == -1)
            priority = uploadPriority.intValue();


        if (trace.verbose)
            traceVerbose("Upload for node " + access.getOwner() + " waitForReturn=" + waitForReturn);

        // Example: after deferAccess with wait=false the access is queued. Once groups are being
        // processed and alwaysDefer is off, the same call reads at once unless the specifier is
        // already on the list.
        boolean deferLockedDown = proccessingDeferredNodes && !alwaysDefer;
        boolean cannotDefer = deferLockedDown || !deferredList.isInitialized();

        if (!waitForReturn && !cannotDefer)
        {
            boolean added = deferredList.add(access);
            if (added && (trace.detail))
                traceDetail(node + " added to deferred access list");
        }
        else
        {
            // During processing a specifier already on the deferred list is left to its group, so
            // it is not read twice.
            if (!proccessingDeferredNodes || !deferredList.contains(access))
            {
                // Without ignoreBusy, a device that needs a download stops the read before any
                // field request is made.
                if (!ignoreBusy && !node.canReadFromField())
                    throw new CJException("Cannot read - device needs download.");
                uploadOneNodeImmediately(access, waitForReturn, priority);
            }
        }
    }

    /**
     * Climbs parents while the node is a sub-access node, so sub-access values are always read and
     * written through their nearest non-sub-access ancestor.
     */
    private CoreNode getEffectiveNode(CoreNode sourceNode)
    {
        CoreNode node = sourceNode;
        while (node.isSubAccess())
        {
            node = node.getParent();
        }
        return node;
    }

    private AccessSpecifier getEffectiveAccessFor(CoreNode node)
    {
        node = getEffectiveNode(node);
        return node.getAccess();
    }


    public List getUnmodList()
    {
        return deferredList.getUnmodList();
    }

    /**
     * Returns an unmodifiable view of the list of grouped AccessSpecifiers.
     *
     * @return a List of grouped AccessSpecifiers; an empty list is returned if there are no groups.
     */
    public List<DeferredAccessGroup> getGroupListView()
    {
        // The groups list may be null before any grouping, and an empty list is returned in that
        // case.
        List<DeferredAccessGroup> groups = deferredList.getGroupsList();

        if (groups == null)
            return Collections.emptyList();

        return Collections.unmodifiableList(groups);
    }

    /**
     * Requests that are not uploads always run. A BACnet request marked always-execute counts as
     * not an upload, and any request that is neither BACnet nor CMnet is treated the same way.
     * Upload requests run only while the session exists and reports itself healthy.
     */
    public boolean shouldExecute(CJServiceRequest request)
    {
        boolean isUploadRequest = false;

        if (request instanceof BACnetServiceRequest)
        {
            BACnetServiceRequest bacnetRequest = (BACnetServiceRequest) request;

            if (!bacnetRequest.isAlwaysExecute())
                isUploadRequest = bacnetRequest.isUploadRequest();
        }
        else if (request instanceof CMnetServiceRequest)
        {
            CMnetServiceRequest cmnetRequest = (CMnetServiceRequest) request;
            isUploadRequest = cmnetRequest.isUploadRequest();
        }

        if (!isUploadRequest)
            return true;

        if (session != null && session.isHealthy())
            return true;

        return false;
    }

    /**
     * Errors are written only when the general trace level is on; the exception is attached when
     * one is given.
     */
    private void traceError(String msg, Exception e)
    {
        if (trace.general)
        {
            if (e == null)
                trace.error(traceIntro + msg);
            else
                trace.error(traceIntro + msg, e);
        }
    }

    private void traceGeneral(String msg)
    {
        if (trace.general)
            trace.info(traceIntro + msg);
    }

    private void traceDetail(String msg)
    {
        if (trace.detail)
            trace.info(traceIntro + msg);
    }

    private void traceVerbose(String msg)
    {
        if (trace.verbose)
            trace.info(traceIntro + msg);
    }

    public void setDoUrlTranslation(boolean value)
    {
        doUrlTranslation = value;
    }

    public boolean doesUrlTranslation()
    {
        return doUrlTranslation;
    }

    public boolean isGen5ReferenceRequest()
    {
        return gen5ReferenceRequestType != null;
    }

    public String getGen5ReferenceRequestType()
    {
        return gen5ReferenceRequestType;
    }

    /**
     * All three values are replaced together; passing a null type makes isGen5ReferenceRequest
     * return false.
     */
    public void setGen5ReferenceRequestType(String requestType, boolean isSaved, int version)
    {
        this.gen5ReferenceRequestType = requestType;
        this.isSavedReferenceRequest = isSaved;
        this.gen5ReferenceRequestVersion = version;
    }

    public boolean isSavedReferenceRequest()
    {
        return isSavedReferenceRequest;
    }

    public int getGen5ReferenceRequestVersion()
    {
        return gen5ReferenceRequestVersion;
    }
}
