/*
 * Uploads cached BACnet values by splitting a group of access specifiers into sublists sized from
 * the target device's max APDU, encoding each sublist and sending it as its own private-transfer
 * request through commandHelper. commandHelper either waits for the request or queues it, and
 * drops some duplicates. Device information is fetched through discovery and kept per device id
 * only once it is verified. The sublist size can be overridden by a product property that is read
 * once and then shared by all instances.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.access.CachedBACnetAccessMethod;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ParSyncStatus;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BACnetFieldAccess implements FieldAccess
{
    private final static CJTrace trace = new CJTrace(BACnetFieldAccess.class);
    /**
     * Session set as the requester of every private-transfer request built here, and the source of
     * each request's monitor.
     */
    FieldDataSession fds;
    /**
     * Per-instance cache keyed by integer device id; it only ever receives entries whose
     * isVerified was true when they were fetched.
     */
    private Map<Integer, DeviceInfo> deviceInformation = new HashMap<>();


    public BACnetFieldAccess(FieldDataSession fds)
    {
        this.fds = fds;
    }

    @Override
    public void uploadFileDeferred(DeferredAccessGroup accessGroup, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException
    {
        throw new UnsupportedOperationException("Upload File Deferred is not implemented for access type: " + accessGroup.first());
    }

    public void download(List<CoreNode> nodes, int downloadPriority) throws CJException
    {
        throw new UnsupportedOperationException("Download list not supported.");
    }

    @Override
    public void uploadCache(AccessSpecifier access, boolean waitForReturn, int priority) throws CJException
    {
        // Only accesses whose method spec is cached are handled; any other access throws
        // UnsupportedOperationException.
        if (access.getAccessMethodSpec().isCached())
        {
            CoreNode node = access.getOwner();
            if (trace.detail) trace.info("upload BACnet cache for " + node);

            List<AccessSpecifier> accessList = new ArrayList<>();
            accessList.add(access);

            // Wraps the single specifier in a one-element group and passes on the same wait flag
            // and priority.
            uploadCacheDeferred(new DeferredAccessGroup(accessList), false, waitForReturn, priority);
        }
        else
        {
            throw new UnsupportedOperationException("Upload Cache not implemented for access type: " + access);
        }
    }

    @Override
    public void uploadCacheDeferred(DeferredAccessGroup accessGroup, boolean useBatch, boolean waitForReturn, int priority) throws CJException
    {
        // The first specifier stands for the whole group: its method spec, owner node and cache
        // device are used for every sublist.
        AccessSpecifier acc = accessGroup.first();
        if (acc.getAccessMethodSpec().isCached())
        {


            CoreNode node = acc.getOwner();
            if (trace.detail) trace.info("Upload Deferred BACnet cache for " + node + " wait=" + waitForReturn);
            if (trace.verbose) trace.info("Monitor on deferred cache access=" + fds.getRequestMonitor());

            // The same connection is used both for the device-information lookup and for sending
            // every sublist request.
            ConnectionSession cs = ConnectionManager.connectTo(node);

            // The cache device string is turned into an int id for the device lookup and is also
            // the target of each private-transfer container.
            String device = ((CachedBACnetAccessMethod)acc.getAccessMethodSpec()).getMyCache();
            // The same service number goes into every private-transfer container of this upload.
            int serviceNumber = 6;

            int maxLength;
            DeviceInfo myDeviceInfo;
            myDeviceInfo = getDeviceInformation(cs.getConnection(), BACnet.stringToInt(device));
            maxLength = myDeviceInfo.getMaxAPDU();
            // For example, a max APDU of 480 gives 480 / 13 = 36 specifiers per request unless the
            // bacnet.maxcachesize property sets a positive override.
            List listOfLists = makeSubLists(accessGroup.getAccessSpecifierList(), maxLength);

            if(trace.verbose) trace.info(displayLists(listOfLists));

            for (Object listOfList : listOfLists)
            {
                List myList = (List)listOfList;

                ASNCacheCoder coder = ASNCacheCoder.getCoder();
                // Each sublist is encoded into its own buffer and sent as a separate request.
                ASNBuffer buffer = coder.encode(myList);

                BACnetPTContainer container = new BACnetPTContainer(device, serviceNumber, buffer);
                // The callback gets the owner node's session and this exact sublist, so the reply
                // can be applied to the same specifiers.
                BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_PRIVATE_TRANSFER, priority, container, new UploadBACnetCacheCallback(node.getSession(), myList));
                request.setGroupId(node.getSession().getSessionId());
                request.setRequester(fds);
                request.setRequestMonitor(fds.getRequestMonitor());

                // With waitForReturn set, each sublist's sync request is issued before the next
                // sublist is encoded.
                commandHelper(cs.getConnection(), request, waitForReturn);
            }
        }
        else
        {
            throw new UnsupportedOperationException("Upload Cache Deferred is not implemented for access type: " + acc);
        }
    }

    /**
     * Returns a tri-state value. It is null when the node is its equipment's par stamp and the
     * sync status is null, UNKNOWN or COMM_FAILED. It is true when the node is the par stamp and
     * the status is GOOD, and false in every other case. The cast throws ClassCastException if the
     * node's equipment is not BACnet equipment.
     */
    protected Boolean shouldUpdateSyncParStamp(CoreNode node) throws CJException
    {
        final CoreBACnetEquipmentNode myEquipment = (CoreBACnetEquipmentNode)node.findMyEquipment();
        final boolean isParStamp = myEquipment.isMyParStamp(node);


        boolean updateSyncParStamp = false;

        if (isParStamp)
        {
            ParSyncStatus parSyncStatus = myEquipment.getCurrentParSyncStatus();
            if (parSyncStatus == null  || parSyncStatus== ParSyncStatus.UNKNOWN || parSyncStatus == ParSyncStatus.COMM_FAILED)
                return null;
            else if (parSyncStatus == ParSyncStatus.GOOD){
                updateSyncParStamp=true;
            }
        }
        return updateSyncParStamp;

    }

    /**
     * Builds trace text with a 1-based "List n" header for each sublist, followed by one indented
     * device/object line per specifier, all separated by CRLF.
     */
    private String displayLists(List listOfLists)
    {
        StringBuilder tmp = new StringBuilder();
        int i = 0;
        for (Object listOfList : listOfLists)
        {
            i++;
            List myList = (List)listOfList;
            tmp.append("List ").append(i);
            tmp.append("\r\n");
            for (Object aMyList : myList)
            {
                AccessSpecifier access = (AccessSpecifier)aMyList;
                tmp.append("   Device=").append(access.getDevice()).append(" Object=").append(access.getObject());
                tmp.append("\r\n");
            }
        }
        return tmp.toString();
    }

    /**
     * A verified cached entry is returned without a query. Otherwise discovery is asked on every
     * call, and an unverified result is returned but not stored, so the next call asks again. Any
     * Throwable, including Errors, is rethrown as a CJException carrying only its message.
     */
    public DeviceInfo getDeviceInformation(Connection conn, int devid) throws CJException{
        //check hash to see if we have already got the information.
        if (deviceInformation.containsKey(devid)){
            DeviceInfo thisDevice = deviceInformation.get(devid);
            if (thisDevice.isVerified()){
                return thisDevice;
            }
        }

        DeviceInfo myDeviceInfo = null;

        try
        { myDeviceInfo = ObjectDiscovery.getDeviceInformation(conn, devid); }
        catch (Throwable e)
        {
            if (trace.verbose) trace.info("Error getting device connection info.");
            throw new CJException("Error getting connection information for device." + e.getMessage());
        }

        if (myDeviceInfo.isVerified()){
            deviceInformation.put(devid,myDeviceInfo);
        }
        return myDeviceInfo;
    }

    /**
     * A null client service ends the call with nothing sent. An async request equal to one already
     * queued is dropped. An RPM-type BACnet request that is already active is dropped even when
     * sync, so a sync caller then returns without waiting. Otherwise the request goes to
     * doSyncRequest with the DOSYNC tuning parameter, or to the async queue.
     */
    protected static void commandHelper(Connection conn, CJServiceRequest request, boolean waitForReturn) throws CJException
    {
        Service service = conn.getClientService();
        if (service == null)
            return;

        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);

        // An identical async request already queued is not added twice; a sync request is always
        // submitted so the caller waits for its result.
        if(!waitForReturn && service.exists(request))
        {
            if(trace.detail) trace.info("Request is on the queue -- don't add the same again.");
            return;
        }
        if( (request instanceof BACnetServiceRequest) && ((BACnetServiceRequest)request).isRPMTypeRequest() && service.isRequestActive(request))
        {
            if(trace.detail) trace.info("BACnetFieldAccess: Request is already being serviced.  Not putting on service Queue.");
            return;
        }
        if (waitForReturn)
        {
            if(trace.verbose) trace.info("Calling doSync() with priority: " + Integer.toString(request.getPriority()));
            service.doSyncRequest(request, waitTime);
        }
        else
        {
            if(trace.verbose) trace.info("Calling putAsync() with priority: " + Integer.toString(request.getPriority()));
            service.putAsyncRequest(request);
        }
    }

    /**
     * Divisor applied to the device's max APDU to get the number of specifiers per request.
     */
    private static final int MAX_CACHE_SIZE = 13;
    /**
     * Static, so one value is shared by all instances. It stays null until the first getMaxSize
     * call and holds -1 when the property is unset.
     */
    protected static Integer maxSizeValue = null; // overrides the max cache size

    /**
     * After the first call the cached value is reused and the property is not read again.
     */
    public static int getMaxSize()
    {
        if (maxSizeValue==null)
            maxSizeValue= CJProduct.getIntProperty("bacnet.maxcachesize",-1); // see if the property is set.
        return maxSizeValue;
    }

    /**
     * Sublists are subList views backed by accessList, not copies. For example, 30 items with
     * maxNumber 12 give [0,12), [12,24) and then the remainder [24,30). An empty list returns a
     * single empty sublist. With no override, a size below 13 gives maxNumber 0, and any non-empty
     * list then throws ArithmeticException in the loop bound.
     */
    public static List makeSubLists(List<AccessSpecifier> accessList, int sizeOfSubLists)
    {
        List<List<AccessSpecifier>> listOfLists = new ArrayList<List<AccessSpecifier>>();
        List<AccessSpecifier> subList;

        // max number of access specifier we want set into an RPM transaction. This can be overriden
        // by setting the property bacnet.maxcachesize to a positive value.
        int overrideValue= getMaxSize();
        int maxNumber = sizeOfSubLists / MAX_CACHE_SIZE;
        // Only a positive property value replaces the APDU-derived count; the -1 default keeps it.
        if (overrideValue > 0)
            maxNumber = overrideValue;

        if (trace.detail)
            trace.info("Number of items for cache set to " + maxNumber);

        int sizeOfList = accessList.size();

        // The caller's own list object is returned as the only element.
        if (sizeOfList <= maxNumber)
        {
            // The size of the list we were passed will fit into the return buffer therefore will send it as a whole.
            listOfLists.add(accessList);
        }
        else
        {
            int currentStop = 0;

            // The loop makes sizeOfList / maxNumber full chunks; currentStop ends at the last full
            // chunk's end.
            for (int i = 0; i < (sizeOfList / maxNumber); i++)
            {
                currentStop = (i * maxNumber) + maxNumber;
                subList = accessList.subList((i * maxNumber), currentStop);
                listOfLists.add(subList);
            }

            // Any leftover items form one shorter final sublist.
            if (sizeOfList > currentStop)
            {
                subList = accessList.subList(currentStop, sizeOfList);
                listOfLists.add(subList);
            }
        }
        return listOfLists;
    }
}
