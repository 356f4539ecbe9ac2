package com.callazo.green.core.field.gen5.reference;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupSet;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.field.gen5.ReferenceRequestCache;
import com.callazo.green.core.field.gen5.ReferenceRequestData;
import com.callazo.green.core.field.gen5.ReferenceRequestDecoder;
import com.callazo.green.core.field.gen5.ReferenceRequestToCoreNodeGatherer;
import com.callazo.green.core.field.gen5.RequestTracker;
import com.callazo.green.core.field.gen5.transfer.RequestFactory;
import com.callazo.green.core.field.gen5.transfer.TransferHandler;

import java.util.Optional;

/**
 * Starts a reference request for values on a Gen5 device. If the device answers that it lacks the
 * definition, the handler created here downloads it through
 * ReferenceRequestDefinitionTransferFactory.
 */
public class ReferenceRequestValueTransferFactory {
    private static final int SERVICE_ID = 30;

    public static final ReferenceRequestValueTransferFactory INSTANCE = new ReferenceRequestValueTransferFactory();

    private final ReferenceRequestToCoreNodeGatherer coreNodeGatherer;
    private final ReferenceRequestCache referenceRequestCache;
    private final ReferenceRequestDecoder decoder;
    private final RequestTracker requestTracker;

    /**
     * The shared instance uses the singleton cache, decoder and tracker, so every caller shares
     * the cached saved-request data and the recent-request record.
     */
    private ReferenceRequestValueTransferFactory() {
        this(new ReferenceRequestToCoreNodeGatherer(),
                ReferenceRequestCache.INSTANCE,
                ReferenceRequestDecoder.INSTANCE,
                RequestTracker.INSTANCE);
    }

    ReferenceRequestValueTransferFactory(ReferenceRequestToCoreNodeGatherer coreNodeGatherer,
                                         ReferenceRequestCache referenceRequestCache,
                                         ReferenceRequestDecoder decoder,
                                         RequestTracker requestTracker) {
        this.coreNodeGatherer = coreNodeGatherer;
        this.referenceRequestCache = referenceRequestCache;
        this.decoder = decoder;
        this.requestTracker = requestTracker;
    }

    /**
     * Start a transfer for the request. If the device does not know the request definition,
     * the handler downloads the definition.
     *
     * @param requestFactory used to send requests to the field device.
     * @param requestType identifies the type of reference request (either the name of a saved
     *                    request on the field device, or an ad hoc unsaved request (specified by the CLI caller).
     * @param isSaved true if this is a Saved reference request (in the Gen5 program) and false if it is an
     *                Unsaved reference request (specified by the CLI caller).
     * @param equipmentNode provides context about the reference request.
     * @param referenceRequestVersion used to choose the correct request format and deserializer.
     * @param propertyGroupSet defines the properties to get.
     * @param isFirstAttempt true if this is the first request attempt and false for a retry.
     * @throws CJException if anything goes wrong while starting the transfer.
     */
    public void sendReferenceRequest(RequestFactory requestFactory,
                                     String requestType,
                                     boolean isSaved,
                                     CoreEquipmentNode equipmentNode,
                                     int referenceRequestVersion,
                                     Gen5PropertyGroupSet propertyGroupSet,
                                     boolean isFirstAttempt) throws CJException {
        // Saved requests reuse cached node data per equipment and request type. Unsaved requests
        // gather their nodes afresh on every call.
        ReferenceRequestData data = getOrCreateNodeInfo(requestType, isSaved, equipmentNode, propertyGroupSet);
        int cpNumber = equipmentNode.getProgramNumber();
        // The id sent to the device must match the one used later by the definition download,
        // which receives this same value through the handler.
        String requestId = getRequestId(requestType, isSaved, data);

        // The tracker records this request even on a retry. Its answer decides whether the handler
        // may start another definition download.
        boolean wasVeryRecentlyRequested = requestTracker.recordReferenceRequest(equipmentNode, requestType, isSaved);

        TransferHandler handler = createHandler(requestId,
                                                isSaved,
                                                data,
                                                referenceRequestVersion,
                                                cpNumber,
                                                decoder,
                                                wasVeryRecentlyRequested);
        requestFactory.startTransfer(equipmentNode,
                                     SERVICE_ID,
                                     b -> appendRequestBuffer(b, cpNumber, requestId),
                                     handler);
    }

    /**
     * A saved request is identified on the device by its name alone. An unsaved request appends
     * the data checksum, so different node sets under the same type get different ids.
     */
    private String getRequestId(String requestType, boolean isSaved, ReferenceRequestData data) {
        if (isSaved) {
            return requestType;
        }

        return requestType + "_" + data.checksum;
    }

    /**
     * Only saved requests are cached, keyed by equipment and request type. A saved request that is
     * already cached keeps its first gathered nodes, even if propertyGroupSet differs on a later
     * call.
     */
    private ReferenceRequestData getOrCreateNodeInfo(String requestType,
                                                     boolean isSaved,
                                                     CoreEquipmentNode equipmentNode,
                                                     Gen5PropertyGroupSet propertyGroupSet) throws CJException {
        if (!isSaved) {
            return coreNodeGatherer.gatherCoreNodes(equipmentNode, propertyGroupSet);
        }

        Optional<ReferenceRequestData> cacheNodes = referenceRequestCache.get(equipmentNode, requestType);
        if (cacheNodes.isPresent()) {
            return cacheNodes.get();
        }

        ReferenceRequestData data = coreNodeGatherer.gatherCoreNodes(equipmentNode, propertyGroupSet);
        referenceRequestCache.add(equipmentNode, requestType, data);

        return data;
    }

    /**
     * Writes the program number followed by the request id. This order is what the value service
     * receives as its request header.
     */
    private void appendRequestBuffer(ASNBuffer buffer, int cpNumber, String requestId) throws CJException {
        buffer.encodeUnsigned(-1, cpNumber);
        buffer.encodeCharacterString(-1, requestId, (byte) 0);
    }

    /**
     * Package-private so it can be replaced. Each handler gets its own definition factory built
     * with the default collaborators.
     */
    ReferenceRequestValueTransferHandler createHandler(String requestId,
                                                       boolean isSaved,
                                                       ReferenceRequestData data,
                                                       int referenceRequestVersion,
                                                       int cpNumber,
                                                       ReferenceRequestDecoder decoder,
                                                       boolean wasVeryRecentlyRequested) {

        return new ReferenceRequestValueTransferHandler(decoder,
                                                        requestId,
                                                        isSaved,
                                                        data,
                                                        referenceRequestVersion,
                                                        cpNumber,
                                                        wasVeryRecentlyRequested,
                                                        new ReferenceRequestDefinitionTransferFactory());
    }
}
