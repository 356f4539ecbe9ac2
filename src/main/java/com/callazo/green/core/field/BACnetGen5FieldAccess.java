/*
 * Reads and writes Gen5 property groups on BACnet devices by turning node lists into property
 * group sets and sending them as service requests built from private-transfer containers.
 * Downloads group nodes by object number into one set per object and send one asynchronous write
 * request per set. When the driver reports advanced-list support, list synchronization runs first
 * and the write happens in its completion callback. Uploads build one set from a deferred access
 * group. They then either send a reference request for large binary-path sets, passing the chunked
 * upload as fallback, or split the set into chunks and send one read request per chunk. Every
 * property path is built with a path type taken from a static per-device override map or from the
 * device's driver info.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.comm.gen5.Gen5Child;
import com.callazo.green.core.comm.gen5.Gen5Property;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroup;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupSet;
import com.callazo.green.core.comm.gen5.Gen5Type;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.ParSyncStatus;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.field.gen5.DefaultGen5WriteResponseProcessor;
import com.callazo.green.core.field.gen5.FallbackRequest;
import com.callazo.green.core.field.gen5.list.ListCompletionCallback;
import com.callazo.green.core.field.gen5.list.ListSynchronizerTransferHandlerFactory;
import com.callazo.green.core.field.gen5.reference.ReferenceRequestValueTransferFactory;
import com.callazo.green.core.field.gen5.transfer.RequestFactory;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class BACnetGen5FieldAccess extends BACnetFieldAccess
{
    private static final CJTrace trace = new CJTrace(BACnetGen5FieldAccess.class);

    /**
     * Value encoded inside the location block by createLocationRequestBuffer, just before the
     * caller's reference request type.
     */
    private static final int REQUESTS_LOCATION_ID = 262;
    /**
     * Context tag number that opens and closes the outer location block in
     * createLocationRequestBuffer.
     */
    private static final int LOCATION_READ = 101;

    public BACnetGen5FieldAccess(FieldDataSession fds)
    {
        super(fds);
    }

    public FieldDataSession getFieldDataSession() {
        return fds;
    }

    /**
     * An override set through forceGen5PathTypeForDevice wins over driver info. Otherwise only the
     * exact, case-sensitive string "binary" in firmware/gen5_path_type gives Binary, so "Binary"
     * or any other value gives String. A device with no such driver info node also falls back to
     * String.
     */
    public static Gen5Type getGen5PathTypeForDevice(CoreHWDevice device) {
        Gen5Type pathType = forcedPathTypesByDeviceDbid.get(device.getDbidObject());
        if (pathType != null) {
            return pathType;
        }

        try {
            DriverInfo driverInfo = DriverInfo.create(device);
            String typeString = driverInfo.locateInfoNode("firmware/gen5_path_type").getValueString();

            return typeString.equals("binary") ? Gen5Type.Binary : Gen5Type.String;
        } catch (CoreNotFoundException e) {
            // couldn't find driver info so we'll default to string type
        }
        return Gen5Type.String;
    }


    /**
     * Static, so overrides are shared by every instance in the process and keyed by the device's
     * dbid. Since the map is private and nothing here removes entries, an override lasts until
     * another call replaces it.
     */
    private static final Map<Long, Gen5Type> forcedPathTypesByDeviceDbid = new HashMap<>();

    /**
     * A later call for the same device replaces the earlier path type.
     */
    public static void forceGen5PathTypeForDevice(CoreHWDevice device, Gen5Type pathType) {
        forcedPathTypesByDeviceDbid.put(device.getDbidObject(), pathType);
    }

    /**
     * Builds one write request without sending it, so the caller decides when and where it goes.
     * The object number and owner come from the first node only, so nodes is expected to be
     * non-empty and to share one object. An empty list fails at get(0). Unlike downloadParameters,
     * nodes are not grouped by object. The device address is formed as "8:" plus the instance, so
     * instance 1200 gives "8:1200".
     */
    public BACnetServiceRequest createWriteRequest(int deviceInstance, List<CoreNode> nodes, int downloadPriority) throws CJException
    {
        AccessSpecifier spec = nodes.get(0).getAccess();
        String device = "8:" + deviceInstance;
        CoreNode owner = spec.getOwner();

        String objectNumber = spec.getObject();

        Gen5PropertyGroupSet gen5PropertyGroupSet = new Gen5PropertyGroupSet(
            Integer.parseInt(objectNumber), owner);

        // Shared across all nodes so a Gen5 list parent reached through several of its properties
        // is added only once.
        Set<CoreNode> alreadyProcessedNodes = new HashSet<>();

        for (CoreNode node : nodes) {
            Gen5Type pathType = getGen5Type(node);

            addNextProperty(gen5PropertyGroupSet, node, node.getAccess(), pathType, alreadyProcessedNodes, false);
        }

        BACnetPTContainer ptContainer = Gen5FieldFactory.createBACnetPTWriteContainer(device, gen5PropertyGroupSet, false, null);

        DefaultGen5WriteResponseProcessor responseProcessor = new DefaultGen5WriteResponseProcessor(gen5PropertyGroupSet, true);
        Gen5DownloadCallback gen5DownloadCallback = new Gen5DownloadCallback(responseProcessor, true);
        BACnetServiceRequest request = Gen5FieldFactory.createBACnetServiceRequest(downloadPriority, ptContainer, gen5DownloadCallback);
        // Auto-marking is switched off on this request before it is handed back to the caller.
        request.setDisableAutoMark(true);

        return request;
    }


    /**
     * Downloads just the access specifier's owner through the list-based path.
     */
    @Override
    public void download(AccessSpecifier access, int priority) throws CJException
    {
        download(Collections.singletonList(access.getOwner()), priority);
    }

    /**
     * The first node's access specifier supplies the device and owner for the whole list, so all
     * nodes are expected to belong to the same device. The driver info decides between list
     * synchronization followed by a property download in the callback, and a direct download that
     * folds list properties into their list nodes.
     */
    @Override
    public void download(List<CoreNode> nodes, final int downloadPriority) throws CJException
    {
        AccessSpecifier spec = nodes.get(0).getAccess();
        String device = spec.getDevice();
        CoreNode owner = spec.getOwner();
        DriverInfo driverInfo = DriverInfo.create(owner);

        boolean supportsCpt21Aggregation = driverInfo.supportCPT21Aggregation();
        if (driverInfo.supportsGen5AdvancedLists()) {
            final int timeout = getCommunicationsTimeoutInHundredths((CoreHWDevice) owner.findMyDevice());
            // Synchronization requests wait for their replies, carry no monitor and use a fixed
            // priority of 20. The caller's downloadPriority is kept for the property writes made
            // in the callback.
            RequestFactory requestFactory = new RequestFactory(this, device, true, null, 20, timeout);
            NodePropertyDownloader propertyDownloader = new NodePropertyDownloader(this, spec, downloadPriority, supportsCpt21Aggregation);
            new ListSynchronizerTransferHandlerFactory().synchronize(requestFactory, owner, nodes, propertyDownloader);
        } else {
            downloadParameters(nodes, downloadPriority, owner, device, false, supportsCpt21Aggregation);
        }
    }

    /**
     * All requests from one call share a single random UUID. Only the set visited last gets isLast
     * true, and that order is decided by the HashMap. For three object numbers, three requests go
     * out with the same UUID, and only the third is flagged last. If every node failed while
     * grouping, the map is empty and nothing is sent.
     */
    private void downloadParameters(List<CoreNode> nodes, int downloadPriority, CoreNode owner, String device, boolean useAdvancedLists, boolean supportsCpt21Aggregation) throws CJException
    {
        final UUID uuid = UUID.randomUUID();
        Map<String, Gen5PropertyGroupSet> gen5PropertyGroupSetMap = buildPropertyGroupSetMap(nodes, useAdvancedLists);

        for (Iterator<Gen5PropertyGroupSet> iterator = gen5PropertyGroupSetMap.values().iterator(); iterator.hasNext();) {
            Gen5PropertyGroupSet gen5PropertyGroupSet = iterator.next();
            createDownloadRequest(gen5PropertyGroupSet, owner, device, downloadPriority, supportsCpt21Aggregation, uuid, !iterator.hasNext());
        }
    }

    /**
     * Completion callback for list synchronization that carries the download settings until the
     * lists are done. It then downloads the given nodes with advanced lists on, so list properties
     * are written directly instead of being replaced by their list node.
     */
    private static class NodePropertyDownloader implements ListCompletionCallback {
        private final BACnetGen5FieldAccess fieldAccess;
        private final AccessSpecifier specifier;
        private final int downloadPriority;
        private final boolean supportsCpt21Aggregation;

        public NodePropertyDownloader(BACnetGen5FieldAccess fieldAccess, AccessSpecifier specifier, int downloadPriority, boolean supportsCpt21Aggregation) {
            this.fieldAccess = fieldAccess;
            this.specifier = specifier;
            this.downloadPriority = downloadPriority;
            this.supportsCpt21Aggregation = supportsCpt21Aggregation;
        }

        @Override
        public void postProcess(List<CoreNode> nodes) throws CJException {
            fieldAccess.downloadParameters(nodes, downloadPriority, specifier.getOwner(), specifier.getDevice(), true, supportsCpt21Aggregation);
        }
    }

    /**
     * Groups nodes into one property group set per object-number string, creating each set with
     * the first node seen for that object. A CJException for one node is logged and stored on that
     * node with setError, and the remaining nodes are still processed. The map may therefore hold
     * fewer nodes than were passed in.
     */
    @NotNull
    private Map<String, Gen5PropertyGroupSet> buildPropertyGroupSetMap(List<CoreNode> nodes, boolean usingAdvancedLists)
    {
        // Shared across every object so a list node is added at most once for the whole call.
        Set<CoreNode> alreadyProcessedNodes = new HashSet<>();
        Map<String, Gen5PropertyGroupSet> gen5PropertyGroupSetMap = new HashMap<>();

        for (CoreNode node : nodes) {
            try {
                final AccessSpecifier specifier = node.getAccess();

                String objectNumber = specifier.getObject();
                Gen5PropertyGroupSet gen5PropertyGroupSet = gen5PropertyGroupSetMap.get(objectNumber);
                if (gen5PropertyGroupSet == null) {
                    gen5PropertyGroupSet = new Gen5PropertyGroupSet(
                            Integer.parseInt(objectNumber), node);
                    gen5PropertyGroupSetMap.put(objectNumber, gen5PropertyGroupSet);
                }

                Gen5Type pathType = getGen5Type(node);

                addNextProperty(gen5PropertyGroupSet, node, specifier, pathType, alreadyProcessedNodes, usingAdvancedLists);
            } catch (CJException e) {
                if (trace.on) {
                    trace.error("Error processing: " + node + " : " + e.getMessage());
                }
                node.setError(e);
            }
        }
        return gen5PropertyGroupSetMap;
    }

    /**
     * Looks up the path type of the node's device and rethrows a missing device as
     * TreeWalkerException, which callers handle as a CJException.
     */
    private static Gen5Type getGen5Type(CoreNode node) throws TreeWalkerException
    {
        try {
            // get the gen5 property type
            CoreHWDevice device = (CoreHWDevice) node.findMyDevice();

            Gen5Type pathType = getGen5PathTypeForDevice(device);
            return pathType;
        } catch (CoreNotFoundException e) {
            throw new TreeWalkerException(e);
        }
    }

    /**
     * Adds the given node to the <code>gen5PropertyGroupSet</code>.
     *
     * @param gen5PropertyGroupSet the property group set to which node will be added
     * @param node the node that should be added
     * @param accessSpecifier the access specifier for that node
     * @param pathType the path type (string or binary) to be used in the access specifier for property paths
     * @param alreadyProcessedNodes a set of nodes that had already been processed
     * @param usingAdvancedLists true if advanced lists are available and will be used; otherwise false
     * @throws CJException if there's an error adding the node.
     */
    public static void addNextProperty(Gen5PropertyGroupSet gen5PropertyGroupSet, CoreNode node, AccessSpecifier accessSpecifier,
                                       Gen5Type pathType, Set<CoreNode> alreadyProcessedNodes, boolean usingAdvancedLists)
            throws CJException
    {
        // skip properties whose property group owner is invisible
        if (accessSpecifier.getPropertyGroupOwner().getIsInvisible()) {
            // Nodes under an invisible property group owner are dropped silently, with no error
            // set on the node.
            return;
        }

        // Without advanced lists, a property inside a Gen5 list is replaced by the list itself.
        // The list is recorded before recursing, so when three properties of list L arrive, the
        // first adds L and the other two return here.
        if (!usingAdvancedLists && accessSpecifier.getTypeAsEnum() == AccessType.ACCESS_TYPE_G5PROP && node.isParentGen5List()) {
            // this child is part of g5list, so treat the g5list as leaf node
            CoreNode parent = node.getParent();
            if (alreadyProcessedNodes.contains(parent)) {
                return;
            }
            alreadyProcessedNodes.add(parent);
            addNextProperty(gen5PropertyGroupSet, parent, parent.getAccess(), pathType, alreadyProcessedNodes, false);
            return;
        }

        // A group is created only the first time its path is seen in the set, so later nodes in
        // the same group just add properties to it.
        Gen5PropertyGroupPath propertyGroupPath = accessSpecifier.getPropertyGroupPath(pathType);
        Gen5PropertyGroup gen5PropertyGroup = gen5PropertyGroupSet.getPropertyGroup(propertyGroupPath);
        if (gen5PropertyGroup == null) {
            gen5PropertyGroup = new Gen5PropertyGroup(propertyGroupPath);
            gen5PropertyGroupSet.putPropertyGroup(gen5PropertyGroup);
            gen5PropertyGroup.setNode(accessSpecifier.getPropertyGroupOwner());
            // List contents are expanded only when the list's group is new, so repeated list nodes
            // do not add children twice.
            if (!usingAdvancedLists && accessSpecifier.getTypeAsEnum() == AccessType.ACCESS_TYPE_G5LIST) {
                addNonAdvancedListContents(gen5PropertyGroupSet, node, pathType, gen5PropertyGroup);
            }
        }

        // Only property access types add a property. A list access type adds the group and,
        // without advanced lists, its children.
        if ( accessSpecifier.getTypeAsEnum() == AccessType.ACCESS_TYPE_G5PROP) {
            ASNCoder coder = ASNCoder.getCoder();
            Gen5Property gen5Property = Gen5FieldFactory.createGen5Property(coder, node, accessSpecifier, pathType);
            gen5PropertyGroup.putGen5Property(gen5Property);
            if (trace.verbose)
                trace.info("downloading gen5 property: " + gen5Property.getPropertyId() + " for group " + propertyGroupPath);
        }
    }

    /**
     * Builds the child list of a Gen5 list from its sorted children. The index counts every child,
     * invisible ones included, so positions stay stable. For example, children A (invisible), B
     * (no PGID) and C (PGID 7) give B the id 1 and C the id 7. Children with a PGID become numeric
     * entries only. Each other child also gets its own group holding that child's property.
     */
    private static void addNonAdvancedListContents(Gen5PropertyGroupSet gen5PropertyGroupSet, CoreNode node, Gen5Type pathType, Gen5PropertyGroup gen5PropertyGroup)
            throws CJException
    {
        List<Gen5Child> children = new ArrayList<>();
        int index = 0;
        for (CoreNode child : node.getSortedChildren()) {
            if (child.getIsInvisible()) {
                // skip invisible nodes
                index += 1;
                continue;
            }

            if (child.hasAttribute(CoreNode.PGID)) {
                // numeric child
                int id = child.getIntAttribute(CoreNode.PGID);
                children.add(new Gen5Child(id, child.getReferenceName(), null));
            } else {
                children.add(new Gen5Child(index, child.getReferenceName(), null));
                AccessSpecifier childAccess = child.getAccess();
                Gen5PropertyGroupPath childPath = childAccess.getPropertyGroupPath(pathType);
                Gen5PropertyGroup childPropertyGroup = new Gen5PropertyGroup(childPath);
                childPropertyGroup.setNode(childAccess.getPropertyGroupOwner());
                // add the child list node's GEN5 prop
                Gen5Property property = Gen5FieldFactory.createGen5Property(ASNCoder.getCoder(), child, childAccess, pathType);
                childPropertyGroup.putGen5Property(property);
                // add the child to gen5PropertyGroupSet
                gen5PropertyGroupSet.putPropertyGroup(childPropertyGroup);
            }
            // increment index irrespective of whether the child was added
            index += 1;
        }
        // Set once after the loop, holding only visible children in sorted order.
        gen5PropertyGroup.setChildren(children);
    }

    /**
     * Returns a three-way answer. It is null when the equipment's parameter sync status is
     * missing, UNKNOWN or COMM_FAILED, true only for GOOD, and false for any other status. A
     * ClassCastException follows if the owning equipment is not a BACnet equipment node.
     */
    @Override
    protected Boolean shouldUpdateSyncParStamp(CoreNode node) throws CoreNotFoundException
    {
        CoreBACnetEquipmentNode myEquipment = (CoreBACnetEquipmentNode)node.findMyEquipment();
        boolean updateSyncParStamp = false;
        ParSyncStatus parSyncStatus = myEquipment.areParametersInSync(node);
        if (parSyncStatus == null || parSyncStatus == ParSyncStatus.UNKNOWN || parSyncStatus == ParSyncStatus.COMM_FAILED) {
            // sync status not known
            return null;
        }

        if (parSyncStatus == ParSyncStatus.GOOD) {
            updateSyncParStamp = true;
        }
        return updateSyncParStamp;
    }

    /**
     * Each request is put on the owner's client service asynchronously, so this returns without
     * waiting for the write to finish. The sync-stamp decision is made again for every set,
     * although the owner is the same for all of them.
     */
    private void createDownloadRequest(Gen5PropertyGroupSet gen5PropertyGroupSet, CoreNode owner, String device, int downloadPriority, boolean supportsCpt21Aggregation, UUID requestId, boolean isLast) throws CJException
    {
        Boolean updateSyncParStamp = shouldUpdateSyncParStamp(owner);

        BACnetGen5WriteRequestFactory.RequestInfo requestInfo = new BACnetGen5WriteRequestFactory.RequestInfo(
                fds, gen5PropertyGroupSet, owner, device, downloadPriority, updateSyncParStamp, supportsCpt21Aggregation, requestId, isLast
        );
        BACnetServiceRequest request = BACnetGen5WriteRequestFactory.createBACnetGen5WriteRequest(requestInfo);

        ConnectionSession cs;
        cs = ConnectionManager.connectTo(owner);
        Service service = cs.getConnection().getClientService();
        service.putAsyncRequest(request);
    }

    /**
     * Chunk size comes from the BACnet device that owns the set's node. If no device is found, 200
     * is used. The cast fails for a non-BACnet device.
     */
    static int getChunkSize(Gen5PropertyGroupSet groupSet)
    {
        CoreNode node = (CoreNode)groupSet.getNode();
        try {
            return ((CoreBACnetHWDevice)node.findMyDevice()).getGen5ChunkSize();
        } catch (CoreNotFoundException e) {
            return 200;
        }
    }

    /**
     * The first access specifier supplies the program number, device and owner for the whole
     * group. The path type comes from the owner's device. A reference request is used only for
     * binary paths with more than 100 properties, and only when the session enables it. With 101
     * binary properties and the flag set it is used; with 100 the chunked upload runs.
     */
    @Override
    public void uploadFileDeferred(DeferredAccessGroup accessGroup, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException
    {
        AccessSpecifier accessSpecifier = accessGroup.first();

        final String programNumber = accessSpecifier.getObject();
        final String device = accessSpecifier.getDevice();

        CoreNode owner = accessSpecifier.getOwner();
        CoreHWDevice deviceNode = (CoreHWDevice) owner.findMyDevice();

        Gen5Type pathType = getGen5PathTypeForDevice(deviceNode);

        Gen5PropertyGroupSet propertyGroupSet = getGen5PropertyGroupSet(accessGroup, programNumber, owner, pathType);

        final int propertyCount = propertyGroupSet.getTotalPropertyCount();
        boolean isReferenceRequest = (pathType == Gen5Type.Binary && propertyCount > 100 && fds.isGen5ReferenceRequest());
        if (isReferenceRequest) {
            final String type = fds.getGen5ReferenceRequestType();
            final boolean isSaved = fds.isSavedReferenceRequest();
            final int referenceRequestVersion = fds.getGen5ReferenceRequestVersion();
            // The lambda is passed as the fallback request and runs the ordinary chunked upload of
            // the same set. The retry attempt starts at 0.
            uploadReferencedRequest(type, isSaved, referenceRequestVersion, propertyGroupSet,owner, waitForReturn, monitor, priority,
                    () -> uploadProperties(accessGroup, propertyGroupSet, waitForReturn, monitor, priority, accessSpecifier, device),
                    0);
        } else {
            uploadProperties(accessGroup, propertyGroupSet, waitForReturn, monitor, priority, accessSpecifier, device);
        }
    }

    private void uploadProperties(DeferredAccessGroup accessGroup, Gen5PropertyGroupSet propertyGroupSet, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority, AccessSpecifier accessSpecifier, String device) throws CJException {
        // Lists may be split across chunks. Each chunk becomes its own request, sent one after
        // another and possibly blocking on each when waitForReturn is set.
        List<Gen5PropertyGroupSet> gen5PropertyGroupSets = propertyGroupSet.breakIntoChunksSplitGLists(getChunkSize(propertyGroupSet));

        for (Gen5PropertyGroupSet aGen5PropertyGroupSet : gen5PropertyGroupSets) {
            updateOneChunk(waitForReturn, monitor, priority, accessSpecifier, device, aGen5PropertyGroupSet);
        }
    }

    /**
     * Builds the read set for an upload. Unlike the download path, invisible group owners are not
     * skipped and lists are not expanded locally. List groups are instead marked as recursive
     * requests. Each group's node is the group owner of the first specifier seen for that path.
     */
    private Gen5PropertyGroupSet getGen5PropertyGroupSet(DeferredAccessGroup accessGroup, String programNumber, CoreNode owner, Gen5Type pathType) throws CoreNotFoundException {
        Gen5PropertyGroupSet propertyGroupSet = new Gen5PropertyGroupSet(Integer.parseInt(programNumber), owner);

        List<AccessSpecifier> accessSpecifierList = accessGroup.getAccessSpecifierList();
        for (AccessSpecifier spec : accessSpecifierList)
        {
            Gen5PropertyGroupPath propertyGroupPath = spec.getPropertyGroupPath(pathType);
            Gen5PropertyGroup propertyGroup = propertyGroupSet.getPropertyGroup(propertyGroupPath);

            if (propertyGroup == null) {
                // group not encountered yet

                // create and add the group
                propertyGroup = new Gen5PropertyGroup(propertyGroupPath);

                CoreNode groupNode = spec.getPropertyGroupOwner();
                propertyGroup.setNode(groupNode);
                if (spec.getTypeAsEnum() == AccessType.ACCESS_TYPE_G5LIST) {
                    propertyGroup.setRecursiveRequest(true);
                    if (trace.detail)
                        trace.info("uploading gen5list group: " + propertyGroupPath);
                } else
                if (trace.detail)
                    trace.info("uploading gen5 group: " + propertyGroupPath);

                propertyGroupSet.putPropertyGroup(propertyGroup);
            }

            // For reads only the property id is placed in the group, with the specifier's owner as
            // its node to receive the value.
            if ( spec.getTypeAsEnum() == AccessType.ACCESS_TYPE_G5PROP)
            {
                // put the property ID into the group
                Gen5Property gen5Property = new Gen5Property(spec.getGen5PropertyId(pathType));
                gen5Property.setNode(spec.getOwner());
                propertyGroup.putGen5Property(gen5Property);
                if (trace.verbose)
                    trace.info("uploading gen5 property: " + gen5Property.getPropertyId() + " for " + propertyGroupPath);
            }
        }
        return propertyGroupSet;
    }

    /**
     * Sends the whole set as one reference request through a request factory built for the owner's
     * equipment and its device.
     */
    private void uploadReferencedRequest(String requestType, boolean isSaved, int referenceRequestVersion, Gen5PropertyGroupSet propertyGroupSet, CoreNode owner, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority, FallbackRequest fallbackRequest, int retryAttempt) throws CJException {
        CoreEquipmentNode equipmentNode = (CoreEquipmentNode) owner.findMyEquipment();
        // create transfer factory
        RequestFactory requestFactory = createRequestFactoryForEquipment(equipmentNode, waitForReturn, monitor, priority);
        // send the reference request
        ReferenceRequestValueTransferFactory.INSTANCE.sendReferenceRequest(requestFactory, requestType, isSaved, equipmentNode, referenceRequestVersion, propertyGroupSet, true);
    }

    /**
     * Reads the TIMEOUT tuning parameter of the device's connection and divides it by 100 with
     * integer division, so 6000 gives 60 and 6050 also gives 60. If the connection or connection
     * point cannot be found, the error is logged and 60 is returned.
     */
    private int getCommunicationsTimeoutInHundredths(CoreHWDevice device) {
        int timeout = 60;   // default to 6 seconds
        try {
            //noinspection ConstantConditions
            final Connection conn = ConnectionManager.getConnection(device.findMyConnectionPoint());
            timeout = conn.getTuningParameter(TuningParameter.TIMEOUT).getValue()/100;
        } catch (ConnectionException | CoreNotFoundException e) {
            trace.error("Cannot find connection timeout for " + device + " using a default of 6 seconds for this transaction.");
        }
        return timeout;
    }

    /**
     * The request factory addresses the device by getDeviceId(false) and uses that device's
     * connection timeout.
     */
    private RequestFactory createRequestFactoryForEquipment(CoreEquipmentNode equipmentNode, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        final CoreHWDevice device = (CoreHWDevice)equipmentNode.findMyDevice();
        final int commTimeout = getCommunicationsTimeoutInHundredths(device);
        String deviceId = device.getDeviceId(false);
        return new RequestFactory(this, deviceId, waitForReturn, monitor, priority, commTimeout);
    }


    /**
     * The session becomes the requester. The caller's monitor is used when given, otherwise the
     * session's own monitor. The request goes out on the given session's connection, waiting only
     * when waitForReturn is set.
     */
    public void sendRequest(ConnectionSession session, BACnetPTContainer container, CJServiceCallback callback, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        BACnetServiceRequest request = Gen5FieldFactory.createBACnetServiceRequest(priority, container, callback);
        request.setRequester(fds);
        if (monitor != null)
            request.setRequestMonitor(monitor);
        else
            request.setRequestMonitor(fds.getRequestMonitor());
        commandHelper(session.getConnection(), request, waitForReturn);
    }

    /**
     * Encodes the CP number under context tag 0. It then opens LOCATION_READ and, inside it, tag
     * 0, holding REQUESTS_LOCATION_ID and the reference request type, each encoded with tag
     * argument -1. The closes mirror the opens in reverse order, so the block stays properly
     * nested.
     */
    private ASNBuffer createLocationRequestBuffer(int cpNumber, int referenceRequestType) throws CommException
    {
        ASNBuffer buff = new ASNBuffer(50);
        buff.encodeUnsigned(0, cpNumber);
        buff.encodeOpen(LOCATION_READ);
        buff.encodeOpen(0);
        buff.encodeUnsigned(-1, REQUESTS_LOCATION_ID);
        buff.encodeUnsigned(-1, referenceRequestType);
        buff.encodeClose(0);
        buff.encodeClose(LOCATION_READ);
        return buff;
    }

    /**
     * Reads one chunk without the saved stamp and reuses the chunk's own reuse state. Replies are
     * handled by the upload callback, which is tied to the session and this chunk's set.
     */
    private void updateOneChunk(boolean waitForReturn, CJServiceRequestMonitor monitor, int priority, AccessSpecifier accessSpecifier,
                                String device, Gen5PropertyGroupSet propertyGroupSet) throws CJException
    {
        boolean useSavedStamp = false;

        BACnetPTContainer ptContainer = Gen5FieldFactory.createBACnetPTReadContainer(device, propertyGroupSet, useSavedStamp,
                propertyGroupSet.getReuseState());
        BACnetServiceRequest request = Gen5FieldFactory.createBACnetServiceRequest(priority, ptContainer, Gen5FieldFactory.createGen5UploadCallback(fds, propertyGroupSet));

        request.setRequester(fds);
        if (monitor != null)
            request.setRequestMonitor(monitor);
        else
            request.setRequestMonitor(fds.getRequestMonitor());
        ConnectionSession cs;
        // Each chunk opens its session through the first specifier's owner, so all chunks go to
        // the same connection.
        cs = ConnectionManager.connectTo(accessSpecifier.getOwner());
        commandHelper(cs.getConnection(), request, waitForReturn);
    }

    /**
     * Wraps the single specifier in a one-element deferred group, so single uploads follow the
     * same path-type, reference-request and chunking rules.
     */
    @Override
    public void upload(AccessSpecifier specifier, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        uploadFileDeferred(new DeferredAccessGroup(Collections.singletonList(specifier)), waitForReturn, monitor, priority);
    }
}
