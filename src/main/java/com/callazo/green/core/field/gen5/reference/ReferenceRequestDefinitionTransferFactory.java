package com.callazo.green.core.field.gen5.reference;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.gen5.request.PropertyPath;
import com.callazo.green.core.data.gen5.request.ReferencedRequestAssistant;
import com.callazo.green.core.data.gen5.request.structure.PropertyNode;
import com.callazo.green.core.data.gen5.request.structure.PropertyNodeFactory;
import com.callazo.green.core.download.impl.gen5.request.ReferencedRequestJsonSerializer;
import com.callazo.green.core.field.gen5.LengthyRequestCache;
import com.callazo.green.core.field.gen5.ReferenceRequestData;
import com.callazo.green.core.field.gen5.transfer.LengthyTransferErrorHandler;
import com.callazo.green.core.field.gen5.transfer.RequestFactory;
import com.callazo.green.core.field.gen5.transfer.RequestUnitEncoder;
import com.callazo.green.core.field.gen5.transfer.TransferData;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Handles transferring all of the reference request definition data.
 */
public class ReferenceRequestDefinitionTransferFactory {
    public static final int SERVICE_ID = 31;

    private final PropertyNodeFactory propertyNodeFactory;
    private final ReferencedRequestAssistant requestAssistant;
    private final Function<Integer, ReferencedRequestJsonSerializer> referencedRequestJsonSerializerFactory;

    public ReferenceRequestDefinitionTransferFactory() {
        this(new PropertyNodeFactory(),
             ReferencedRequestAssistant.INSTANCE,
             ReferencedRequestJsonSerializer::new);
    }

    ReferenceRequestDefinitionTransferFactory(PropertyNodeFactory propertyNodeFactory,
                                              ReferencedRequestAssistant requestAssistant,
                                              Function<Integer, ReferencedRequestJsonSerializer> referencedRequestJsonSerializerFactory) {
        this.propertyNodeFactory = propertyNodeFactory;
        this.requestAssistant = requestAssistant;
        this.referencedRequestJsonSerializerFactory = referencedRequestJsonSerializerFactory;
    }

    /**
     * Build the reference request definition and start a transfer of the data.
     *
     * @param requestFactory used to send the requests.
     * @param cpNumber identifies the Gen5 Program.
     * @param requestId identifies the reference request.
     * @param isSaved true if this is a Saved reference request (in the Gen5 program) and false
     *                if it is an Unsaved reference request (specified by the CLI caller).
     * @param data information from the reference request.
     * @param referenceRequestVersion used to choose a serializer for the data.
     * @param equipmentNode provides context about the reference request.
     * @param downloadCompleteCallback currently unused; completion is reported through the watchdog.
     * @param watchdog kept alive while units are sent and told when the request is complete.
     *
     * @throws Exception if anything goes wrong.
     */
    public void download(RequestFactory requestFactory,
                         int cpNumber,
                         String requestId,
                         boolean isSaved,
                         ReferenceRequestData data,
                         int referenceRequestVersion,
                         CoreEquipmentNode equipmentNode,
                         Runnable downloadCompleteCallback,
                         LengthyRequestCache.Watchdog watchdog) throws Exception {
        // The whole definition is serialized up front, and getNextUnit consumes this one builder
        // across calls. Each unit deletes what it sent, so an empty builder means everything has
        // been sent.
        StringBuilder definition = getDefinition(equipmentNode, data, referenceRequestVersion);
        // The header callback writes the program number, request id and saved flag. Each unit
        // callback is handed the space the transfer says is left, and all failures go to one
        // handler so the watchdog is always released.
        requestFactory.startLongRequest(equipmentNode,
                                        SERVICE_ID,
                                        b -> appendRequestBuffer(b, requestId, isSaved, cpNumber),
                                        remaining -> getNextUnit(remaining, definition, watchdog),
                                        new ErrorHandler(watchdog));
    }

    /**
     * Builds the JSON text of the definition from the request's core nodes and checksum. The
     * serializer is chosen by referenceRequestVersion, so the device receives the format matching
     * that version.
     */
    private StringBuilder getDefinition(CoreEquipmentNode equipmentNode, ReferenceRequestData data, int referenceRequestVersion) throws CJException {
        // Create the data structure for use in the definition request
        List<PropertyPath> propertyPaths = requestAssistant.convertToPropertyPaths(equipmentNode, data.coreNodes);
        List<PropertyNode> nodes = propertyNodeFactory.create(propertyPaths);
        ReferencedRequestJsonSerializer referencedRequestJsonSerializer = referencedRequestJsonSerializerFactory.apply(referenceRequestVersion);
        ObjectNode json = referencedRequestJsonSerializer.format(nodes, data.checksum);
        String jsonText = json.toString();
        return new StringBuilder(jsonText);
    }

    /**
     * This header is written once per long request, before any definition units. The field order
     * here is the order the encoder emits them.
     */
    private void appendRequestBuffer(ASNBuffer buffer, String requestId, boolean isSaved, int cpNumber) throws CommException {
        buffer.encodeUnsigned(88, cpNumber);
        buffer.encodeCharacterString(90, requestId, (byte) 0);
        buffer.encodeBoolean(91, isSaved);
    }

    /**
     * Returns the next slice of the definition, encoded as one character string, and removes that
     * slice from the builder. The watchdog is tickled on every call so a long transfer is not
     * treated as stalled.
     */
    private RequestUnitEncoder.Result getNextUnit(int declaredRemaining, StringBuilder definition, LengthyRequestCache.Watchdog watchdog) throws CJException {
        watchdog.tickle();

        // The definition is already fully sent (or was empty from the start), so the request is
        // marked complete and no unit is produced.
        if (definition.length() == 0) {
            watchdog.requestComplete();
            return RequestUnitEncoder.Result.hasNoMore();
        }

        int remaining = declaredRemaining;
        // Space of 10 or less is used as declared. Larger space loses 10 bytes, for example 100
        // declared gives 90 characters in this unit.
        if (declaredRemaining > 10) {
            // Hold back 10 bytes of the declared remaining space.
            remaining -= 10;
        }

        // The last unit may be shorter than the space left. For example, 40 characters left with
        // 90 allowed sends all 40.
        int end = Math.min(remaining, definition.length());
        String substring = definition.substring(0, end);
        // StringBuilder.delete clamps the end index to the current length, so deleting by
        // remaining drops exactly the characters copied above.
        definition.delete(0, remaining);
        ASNBuffer buffer = new ASNBuffer(substring.length() + 10);  // add some extra space for the tag, length and remaining overhead.

        buffer.encodeCharacterString(92, substring, (byte) 0);
        // Completion is signalled on the unit that empties the builder. The next call then takes
        // the empty-builder branch and signals again.
        boolean hasMore = definition.length() > 0;
        if (!hasMore) {
            watchdog.requestComplete();
        }
        return RequestUnitEncoder.Result.usedRemaining(buffer, hasMore);
    }

    /**
     * Reports one fixed message for any transfer failure and releases the watchdog so the cached
     * definition request does not stay open.
     */
    private static class ErrorHandler implements LengthyTransferErrorHandler {
        private final LengthyRequestCache.Watchdog watchdog;

        public ErrorHandler(LengthyRequestCache.Watchdog watchdog) {
            this.watchdog = watchdog;
        }

        @Override
        public void handleFailure(ASNBuffer buffer, TransferData transferData, Consumer<String> failureReporter) throws Exception {
            // Report the failure and clear the cached request.
            failureReporter.accept("Internal error transferring reference request definition");
            watchdog.requestComplete();
        }
    }
}
