/*
 * Builds the BACnet service requests that write a Gen5 property group set to a device. The set is
 * split into chunks, and each chunk becomes one write request with its own download callback;
 * several chunks are wrapped in one combined request. When the caller leaves the sync-stamp flag
 * unset, one combined request first reads the equipment's par stamp node, and that read's callback
 * receives the write callbacks. Every request gets the same execution, grouping and monitoring
 * settings from the field data session.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.gen5.Gen5Property;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroup;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupSet;
import com.callazo.green.core.comm.gen5.Gen5Type;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BACnetGen5WriteRequestFactory
{

    /**
     * A null updateSyncParStamp selects the par-stamp path. The copy passed on carries false in
     * that field and keeps every other field, so getWriteRequest builds its callbacks with false.
     * A non-null value skips the par-stamp read and returns either the lone chunk request or the
     * combined request over all chunks.
     */
    public static BACnetServiceRequest createBACnetGen5WriteRequest(RequestInfo requestInfo) throws CJException
    {
        if (requestInfo.updateSyncParStamp == null)
        {
            return createSyncParStampMulti(
                    new RequestInfo(
                            requestInfo.fds,
                            requestInfo.gen5PropertyGroupSet,
                            requestInfo.owner,
                            requestInfo.device,
                            requestInfo.downloadPriority,
                            false,
                            requestInfo.supportsCpt21Aggregation,
                            requestInfo.requestId,
                            requestInfo.isLast
                    )
            );
        }

        Tuple writeTuple = getWriteRequest(requestInfo);
        return writeTuple.writeRequest;
    }

    /**
     * The owner must sit under a CoreBACnetEquipmentNode, or the cast fails. The par-stamp read
     * goes first in the combined request. The chunk writes follow, taken from writeRequestList
     * rather than from the already combined writeRequest, so they are not wrapped twice.
     */
    private static BACnetServiceRequest createSyncParStampMulti(RequestInfo requestInfo) throws CJException
    {
        CoreBACnetEquipmentNode equipNode = (CoreBACnetEquipmentNode) requestInfo.owner.findMyEquipment();
        CoreNode parStampNode = equipNode.findMyParStampNode();
        AccessSpecifier accessSpecifier = parStampNode.getAccess();

        Tuple requestAndCallback = getWriteRequest(requestInfo);

        Gen5PropertyGroupSet parStampGroupSet = createGen5ParStampGroupSet(parStampNode, accessSpecifier);
        BACnetPTContainer container = Gen5FieldFactory.createBACnetPTReadContainer(requestInfo.device, parStampGroupSet, false, null);
        BACnetServiceRequest parStampReadRequest = Gen5FieldFactory.createBACnetServiceRequest(
                requestInfo.downloadPriority,
                container,
                Gen5FieldFactory.createGen5SyncParStampCallback(requestAndCallback.writeCallbacks, parStampGroupSet));
        // The read request, and the combined request below, are grouped under the par-stamp node's
        // session, not the write owner's.
        setRequestArguments(requestInfo.fds, parStampNode, parStampReadRequest);

        List<CJServiceRequest> args = new ArrayList<>();
        args.add(parStampReadRequest);
        args.addAll(requestAndCallback.writeRequestList);
        BACnetServiceRequest multiRequest = new BACnetServiceRequest(
                1,
                requestInfo.downloadPriority,
                args,
                null);
        setRequestArguments(requestInfo.fds, parStampNode, multiRequest);
        return multiRequest;
    }

    /**
     * Builds a set holding one group with one property for the par-stamp node. The specifier's
     * object string is parsed as the set number, so a non-numeric object makes Integer.parseInt
     * throw NumberFormatException.
     */
    private static Gen5PropertyGroupSet createGen5ParStampGroupSet(CoreNode syncParStampNode, AccessSpecifier accessSpecifier) throws CJException
    {
        String propertyGroupSetNumber = accessSpecifier.getObject();

        CoreHWDevice deviceNode = (CoreHWDevice) syncParStampNode.findMyDevice();
        Gen5Type pathType = BACnetGen5FieldAccess.getGen5PathTypeForDevice(deviceNode);

        Gen5PropertyGroupSet parStampGroupSet = new Gen5PropertyGroupSet(Integer.parseInt(propertyGroupSetNumber), syncParStampNode);
        Gen5PropertyGroupPath propertyGroupPath = accessSpecifier.getPropertyGroupPath(pathType);
        Gen5PropertyGroup gen5PropertyGroup = new Gen5PropertyGroup(propertyGroupPath);
        Gen5Property gen5Property = Gen5FieldFactory.createGen5Property(ASNCoder.getCoder(), syncParStampNode, accessSpecifier, pathType);
        gen5PropertyGroup.putGen5Property(gen5Property);
        parStampGroupSet.putPropertyGroup(gen5PropertyGroup);
        return parStampGroupSet;
    }
    
    /**
     * Returns the chunked write in two forms: writeRequest to send directly, and writeRequestList
     * plus writeCallbacks to place behind a par-stamp read.
     */
    private static Tuple getWriteRequest(RequestInfo requestInfo) throws CJException
    {
        int chunkSize = BACnetGen5FieldAccess.getChunkSize(requestInfo.gen5PropertyGroupSet);
        
        List<BACnetServiceRequest> args = new ArrayList<>();
        List<Gen5DownloadCallback> callbacks = new ArrayList<>();
        List<Gen5PropertyGroupSet> propertyGroupSets = requestInfo.gen5PropertyGroupSet.breakIntoChunks(chunkSize);

        for (Iterator<Gen5PropertyGroupSet> iterator = propertyGroupSets.iterator(); iterator.hasNext(); )
        {
            Gen5PropertyGroupSet chunkGroupSet = iterator.next();
            Gen5DownloadCallback gen5DownloadCallback = Gen5FieldFactory.createGen5DownloadCallback(chunkGroupSet, requestInfo.updateSyncParStamp);
            // Only the final chunk of a request that is itself last gets isLast. For example, with
            // isLast true and three chunks the flags are false, false, true; with isLast false all
            // three are false.
            boolean isLast = requestInfo.isLast && !iterator.hasNext();
            BACnetPTContainer container = Gen5FieldFactory.createBACnetPTWriteContainer(requestInfo.device, chunkGroupSet, false, null, requestInfo.supportsCpt21Aggregation, requestInfo.requestId, isLast);
            BACnetServiceRequest request = Gen5FieldFactory.createBACnetServiceRequest(requestInfo.downloadPriority, container, gen5DownloadCallback);
            setRequestArguments(requestInfo.fds, requestInfo.owner, request);

            callbacks.add(gen5DownloadCallback);
            args.add(request);
        }
        Tuple tuple = new Tuple();
        tuple.writeRequest = createMultiIfNeeded(requestInfo.downloadPriority, args);
        tuple.writeRequestList = args;
        tuple.writeCallbacks = callbacks;
        // With one chunk, writeRequest is that chunk's request, so its settings are applied a
        // second time; with several, it is the new wrapper, which needs them as well.
        setRequestArguments(requestInfo.fds, requestInfo.owner, tuple.writeRequest);
        return tuple;
    }
    
    /**
     * writeCallbacks holds one callback per entry of writeRequestList, in the same order.
     */
    private static class Tuple
    {
        BACnetServiceRequest writeRequest;
        List<BACnetServiceRequest> writeRequestList;
        List<Gen5DownloadCallback> writeCallbacks;
    }

    /**
     * The list must hold at least one request, since get(0) throws on an empty list.
     */
    private static BACnetServiceRequest createMultiIfNeeded(int downloadPriority, List<BACnetServiceRequest> args)
    {
        if(args.size() > 1)
        {
            return new BACnetServiceRequest(1,
                    downloadPriority,
                    args,
                    null);
        }
        else
        {
            return args.get(0);
        }
    }

    /**
     * Marks the request to always execute and groups it under the session id of the given owner
     * node.
     */
    private static void setRequestArguments(FieldDataSession fds, CoreNode owner, BACnetServiceRequest request)
    {
        request.setAlwaysExecute(true);
        request.setGroupId(owner.getSession().getSessionId());
        request.setRequester(fds);                    //Monitor related
        request.setRequestMonitor(fds.getRequestMonitor());  //Monitor related
    }

    /**
     * The outer factory reads these private fields directly. updateSyncParStamp is a Boolean so
     * that null can mean prepend a par-stamp read, while true or false is handed to each chunk's
     * download callback.
     */
    public static class RequestInfo
    {
        private final FieldDataSession fds;
        private final Gen5PropertyGroupSet gen5PropertyGroupSet;
        private final CoreNode owner;
        private final String device;
        private final int downloadPriority;
        private final Boolean updateSyncParStamp;
        private final boolean supportsCpt21Aggregation;
        private final UUID requestId;
        private final boolean isLast;

        public RequestInfo(FieldDataSession fds, Gen5PropertyGroupSet gen5PropertyGroupSet, CoreNode owner, String device, int downloadPriority, Boolean updateSyncParStamp, boolean supportsCpt21Aggregation, UUID requestId, boolean isLast)
        {
            this.fds = fds;
            this.gen5PropertyGroupSet = gen5PropertyGroupSet;
            this.owner = owner;
            this.device = device;
            this.downloadPriority = downloadPriority;
            this.updateSyncParStamp = updateSyncParStamp;
            this.supportsCpt21Aggregation = supportsCpt21Aggregation;
            this.requestId = requestId;
            this.isLast = isLast;
        }
    }
}
