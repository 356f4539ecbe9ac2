package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory class for creating various types of BACnetServiceRequests to be
 * executed against the field device.
 */
public class BACnetWriteRequestFactory {

    /**
     * Creates and initialises a BACnetServiceRequest for the access implied
     * by the passed access parameter.
     * @param fds The field data session that is making the request.
     * @param access The access specifier for this field request.
     * @param priority the priority for this request.
     * @param node The node that this request is coming from.
     * @param cs The connection session to use to access the field device.
     * @param updateSyncParStamp Supply any boolean value for a plain file write, a null value
     * to first read the sync parameter stamp and then write.
     * @return a BACnetServiceRequest suitably initialised.
     * @throws CJException if the request could not be built
     */
    public static BACnetServiceRequest createBACnetWriteRequest(final FieldDataSession fds,
                                                                final AccessSpecifier access,
                                                                final int priority,
                                                                final CoreNode node,
                                                                final ConnectionSession cs,
                                                                final Boolean updateSyncParStamp)
            throws CJException
    {
        // A null flag selects the two-step path: read the sync parameter stamp first, then write
        // the file in one multi-request. Any non-null value goes straight to a plain file write.
        if (updateSyncParStamp == null) return createSyncParStampMulti(fds, access, priority, node, cs);
        return getFileWriteRequest(fds,access, priority, node, cs, updateSyncParStamp).writeRequest;
    }

    /**
     * Builds a multi-request holding the stamp read followed by the file write. The write is built
     * with updateSyncParStamp false, and its callback is handed to the stamp-read callback, so the
     * stamp and the write result are handled together.
     */
    private static BACnetServiceRequest createSyncParStampMulti(final FieldDataSession fds,
                                                                final AccessSpecifier access,
                                                                final int priority,
                                                                final CoreNode node,
                                                                final ConnectionSession cs)
            throws CJException
    {
        String device = access.getDevice();
        String object = access.getObject();
        int offset = access.getOffset();
        int size = access.getSize();
        BACnetFileContainer container = new BACnetFileContainer(device, object, offset, size);
        container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(
                access.getOwner().findMyDevice(), cs.getConnection(), object));

        // The first read is to read the syncParstamp from field
        CoreBACnetEquipmentNode myEquipment = (CoreBACnetEquipmentNode)node.findMyEquipment();
        // The stamp value in the database is captured now, before the read runs, so the read
        // callback can compare it with what comes back from the field.
        String syncParstampValue = myEquipment.findMySyncParStampNode().getValueString();
        Tuple requestAndCallback = getFileWriteRequest(fds, access, priority, node, cs, false);
        SyncParStampCallback parStampReadCallback =
                new SyncParStampCallback(myEquipment, syncParstampValue, requestAndCallback.writeCallback);
        BACnetServiceRequest parStampReadRequest = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, priority, container, parStampReadCallback);
        setRequestArguments(fds, node, parStampReadRequest);

        // Order matters: the stamp read must come before the write in the argument list.
        List<CJServiceRequest> args = new ArrayList<CJServiceRequest>();
        args.add(parStampReadRequest);
        args.add(requestAndCallback.writeRequest);
        // The outer request has no callback of its own; results are reported through the callbacks
        // of the two inner requests.
        BACnetServiceRequest multiRequest  = new BACnetServiceRequest(1, priority, args, null);
        setRequestArguments(fds, node, multiRequest);

        return multiRequest;
    }

    // A simple holder to combine a BACnetServiceRequest and a DownloadServiceCallback so that they can be
    // returned as a single result.
    private static class Tuple
    {
        BACnetServiceRequest writeRequest;
        DownloadServiceCallback writeCallback;
    }

    /**
     * Encodes the node's data into a buffer of the access size and wraps it in a write request.
     * The callback is returned as well so a caller can chain it.
     */
    private static Tuple getFileWriteRequest(final FieldDataSession fds,
                                                       final AccessSpecifier access,
                                                       final int priority,
                                                       final CoreNode node,
                                                       final ConnectionSession cs,
                                                       boolean updateSyncParStamp) throws CJException
    {
        String device = access.getDevice();
        String object = access.getObject();
        int offset = access.getOffset();
        int size = access.getSize();
        // This cast assumes every AccessSpecifier reaching this factory is an AccessSpecifierImpl;
        // any other implementation throws ClassCastException.
        Encoding encoding = ((AccessSpecifierImpl)access).getEncodingAsEnum();
        BACnetFileContainer container = new BACnetFileContainer(device, object, offset, size);
        container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(
                access.getOwner().findMyDevice(), cs.getConnection(), object));

        ASNBuffer buffer = new ASNBuffer(size);
        FileCoder coder = FileCoder.getCoder();
        coder.writeFile(node, buffer, size, encoding, device);
        container.setBuffer(buffer);

        DownloadServiceCallback callback = new DownloadServiceCallback(node, updateSyncParStamp);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_FILE_VALUE, priority, container, callback);
        setRequestArguments(fds, node, request);

        Tuple tuple = new Tuple();
        tuple.writeRequest = request;
        tuple.writeCallback = callback;
        return tuple;
    }

    /**
     * Every request, including the inner ones of a multi-request, gets the same execution,
     * grouping and monitoring settings, all keyed to the node's session.
     */
    private static void setRequestArguments(final FieldDataSession fds, final CoreNode node, final BACnetServiceRequest request)
    {
        request.setAlwaysExecute(true);
        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);
        request.setRequestMonitor(fds.getRequestMonitor());
        request.setDisableAutoMark(fds.getAutoMarkState());
    }

}
