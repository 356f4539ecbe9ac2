/*
 * Builds the pieces used to exchange Gen5 data with a device over BACnet private transfer. Read
 * requests use service number 20, and write requests use 21. The container methods encode a
 * property group set into a read or write buffer and wrap it for a device.
 * createBACnetServiceRequest then chooses the request type from that service number. The callback
 * methods create the handlers that decode the replies, and createGen5Property encodes a node's
 * value into a property ready for a write.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.core.comm.gen5.BACnetGen5Container;
import com.callazo.green.core.comm.gen5.Gen5Property;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupSet;
import com.callazo.green.core.comm.gen5.Gen5Type;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.util.List;
import java.util.UUID;

public class Gen5FieldFactory {

    /**
     * Private so the class is used only through its static methods.
     */
    private Gen5FieldFactory() {
    }

    public static BACnetServiceRequest createBACnetServiceRequest(int priority, BACnetPTContainer args, CJServiceCallback cb) {

        // Service 20, which only createBACnetPTReadContainer produces here, becomes an upload
        // request; any other number, including 21 from the write containers, becomes a plain
        // private transfer.
        if (args.getServiceNumber() == 20)
            return new BACnetServiceRequest(BACnetServiceRequest.TYPE_PRIVATE_TRANSFER_UPLOAD, priority, args, cb);

        return new BACnetServiceRequest(BACnetServiceRequest.TYPE_PRIVATE_TRANSFER, priority, args, cb);
    }

    public static BACnetPTContainer createBACnetPTWriteContainer(String deviceId, Gen5PropertyGroupSet propertyGroupSet,
                                                                 boolean saveRequest, Object reuseState,
                                                                 boolean supportsCpt21Aggregation,
                                                                 UUID requestId,
                                                                 boolean isLast) throws CommException {
        BACnetGen5Container container = new BACnetGen5Container(deviceId, propertyGroupSet, saveRequest, reuseState, supportsCpt21Aggregation,
                                                                requestId, isLast);
        ASNBuffer buffer = container.createWriteBuffer();
        return new BACnetPTContainer(deviceId, 21, buffer, true);
    }


    /**
     * A shorter overload that leaves out the aggregation flag, request id and last-request flag.
     */
    public static BACnetPTContainer createBACnetPTWriteContainer(String deviceId, Gen5PropertyGroupSet propertyGroupSet,
                                                                 boolean saveRequest, Object reuseState) throws CommException {
        BACnetGen5Container container = new BACnetGen5Container(deviceId, propertyGroupSet, saveRequest, reuseState);
        ASNBuffer buffer = container.createWriteBuffer();
        return new BACnetPTContainer(deviceId, 21, buffer, true);
    }

    public static BACnetPTContainer createBACnetPTReadContainer(String deviceId, Gen5PropertyGroupSet propertyGroupSet, boolean saveRequest, Object reuseState) throws CommException {
        BACnetGen5Container container = new BACnetGen5Container(deviceId, propertyGroupSet, saveRequest, reuseState);
        ASNBuffer buffer = container.createReadBuffer();
        return new BACnetPTContainer(deviceId, 20, buffer, true);
    }

    
    public static Gen5UploadCallback createGen5UploadCallback(FieldDataSession session, Gen5PropertyGroupSet propertyGroupSet) {
        return new Gen5UploadCallback(session, propertyGroupSet);
    }

    public static Gen5DownloadCallback createGen5DownloadCallback(Gen5PropertyGroupSet gen5PropertyGroupSet, boolean updateSyncParstamp) {
        return new Gen5DownloadCallback(gen5PropertyGroupSet, updateSyncParstamp);
    }

    /**
     * The sync callback receives the download callbacks it covers, together with the group set
     * used for the par stamp.
     */
    public static Gen5SyncParStampCallback createGen5SyncParStampCallback(List<Gen5DownloadCallback> gen5DownloadCallbacks, Gen5PropertyGroupSet parStampGroupSet) {
        return new Gen5SyncParStampCallback(gen5DownloadCallbacks, parStampGroupSet);
    }

    public static Gen5Property createGen5Property(ASNCoder coder, CoreNode node, AccessSpecifier accessSpecifier, Gen5Type gen5Type) throws CJException {
        // The property id comes from the access specifier and depends on the given Gen5 type.
        Gen5Property gen5Property = new Gen5Property(accessSpecifier.getGen5PropertyId(gen5Type));
        ASNBuffer buffer = new ASNBuffer(50);
        // Encoding happens here, so the node's value at creation time is what gets sent; a
        // CJException from the coder propagates to the caller.
        coder.encode(node, buffer);
        gen5Property.setData(buffer);
        // The node is attached so that later results for this property can be matched back to it.
        gen5Property.setNode(node);
        return gen5Property;
    }
}
