/*
 * Handles the device's reply to a reference request value transfer. On success it decodes the
 * values into the shared ReferenceRequestData and then notifies the data session's listeners on a
 * new thread. When the device's definition does not match (checksum mismatch) or the device does
 * not know the request id, it starts a definition download through
 * ReferenceRequestDefinitionTransferFactory instead of reporting an error. Each download is keyed
 * in LengthyRequestCache by a DefinitionRequestCacheId built from request id, saved flag and
 * device dbid. The watchdog handed to that download is tickled per unit and completed when the
 * definition is fully sent or fails.
 */
package com.callazo.green.core.field.gen5.reference;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.field.gen5.LengthyRequestCache;
import com.callazo.green.core.field.gen5.ReferenceRequestData;
import com.callazo.green.core.field.gen5.ReferenceRequestDecoder;
import com.callazo.green.core.field.gen5.transfer.TransferData;
import com.callazo.green.core.field.gen5.transfer.TransferHandler;

import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceRequestValueTransferHandler implements TransferHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceRequestValueTransferHandler.class);

    /**
     * Reason codes decoded from a failure reply; any other code is reported to the caller as an
     * unknown reason.
     */
    private static final int UNKNOWN_LOCATION = 2;
    private static final int UNKNOWN_REQUEST_ID = 3;

    private final ReferenceRequestDecoder decoder;
    private final String requestId;
    private final boolean isSaved;
    private final ReferenceRequestData data;
    private final int cpNumber;
    private final int referenceRequestVersion;
    /**
     * Set by the caller from RequestTracker; when true this handler never starts a definition
     * download, so a repeated request cannot trigger back-to-back downloads.
     */
    private final boolean wasVeryRecentlyRequested;
    private final ReferenceRequestDefinitionTransferFactory referenceRequestDefinitionTransferFactory;
    /**
     * Holds the in-progress definition downloads; the public constructor uses the shared
     * LengthyRequestCache.INSTANCE, so handlers for the same device and request share entries.
     */
    private final LengthyRequestCache requestCache;

    public ReferenceRequestValueTransferHandler(ReferenceRequestDecoder decoder,
                                                String requestId,
                                                boolean isSaved,
                                                ReferenceRequestData data,
                                                int referenceRequestVersion,
                                                int cpNumber,
                                                boolean wasVeryRecentlyRequested,
                                                ReferenceRequestDefinitionTransferFactory referenceRequestDefinitionTransferFactory) {
        this(decoder, requestId, isSaved, data, referenceRequestVersion, cpNumber,
                wasVeryRecentlyRequested, referenceRequestDefinitionTransferFactory, LengthyRequestCache.INSTANCE);
    }

    ReferenceRequestValueTransferHandler(ReferenceRequestDecoder decoder,
                                         String requestId,
                                         boolean isSaved,
                                         ReferenceRequestData data,
                                         int referenceRequestVersion,
                                         int cpNumber,
                                         boolean wasVeryRecentlyRequested,
                                         ReferenceRequestDefinitionTransferFactory referenceRequestDefinitionTransferFactory,
                                         LengthyRequestCache requestCache) {
        this.decoder = decoder;
        this.requestId = requestId;
        this.isSaved = isSaved;
        this.data = data;
        this.referenceRequestVersion = referenceRequestVersion;
        this.cpNumber = cpNumber;
        this.wasVeryRecentlyRequested = wasVeryRecentlyRequested;
        this.referenceRequestDefinitionTransferFactory = referenceRequestDefinitionTransferFactory;
        this.requestCache = requestCache;
    }

    @Override
    public void handleSuccess(ASNBuffer buffer, TransferData transferData) throws Exception {
        try {
            // Decoding is checked against the checksum carried in data; a mismatch means the
            // device holds a different definition, so the definition is sent again rather than
            // reported as a failure.
            decoder.decode((CoreEquipmentNode) transferData.getNode(), data, buffer);
            notifyListeners(transferData);

        } catch (ReferenceRequestDecoder.ChecksumMismatchException e) {
            // Now get the definition from the device.
            downloadReferenceRequestDefinition(transferData);
        }
    }

    /**
     * Listeners are notified on a separate thread, so handleSuccess returns without waiting for
     * the notification to finish.
     */
    private void notifyListeners(TransferData transferData) {
        createThread(() -> {
            try {
                transferData.getFieldDataSession().getSession().doTemporaryDirtyDataNotification();
            } catch (CoreDataSession.ZombieException ignored) {
                // Can ignore since the field data session is gone.
            }
        }).start();
    }

    /**
     * Package-private so the thread creation can be replaced, for example to run the notification
     * directly.
     */
    Thread createThread(Runnable runnable) {
        return new Thread(runnable, "Gen5 Location Request callback notify thread.");
    }

    @Override
    public void handleFailure(ASNBuffer buffer,
                              TransferData transferData,
                              Consumer<String> failureReporter) throws Exception {
        // The reply's reason code decides the outcome: 2 is reported as an invalid location, 3
        // starts a definition download and reports nothing.
        int reason = buffer.decodeUnsigned(16);

        switch (reason) {
            case UNKNOWN_LOCATION:
                failureReporter.accept("Error processing reference request data: Invalid Location");
                break;
            case UNKNOWN_REQUEST_ID:
                // Now get the definition from the device.
                downloadReferenceRequestDefinition(transferData);
                break;
            // Example: reason 7 is reported as "Error processing reference request data: Unknown
            // reason: 7".
            default:
                failureReporter.accept("Error processing reference request data: Unknown reason: " + reason);
        }
    }

    /**
     * Returns without reporting anything when the definition was requested very recently, so the
     * caller sees no failure in that case.
     */
    private void downloadReferenceRequestDefinition(TransferData transferData) throws Exception {
        if (wasVeryRecentlyRequested) {
            // The reference request definition was requested recently, so don't request it again.
            return;
        }

        // For unsaved requests the request id already ends with the data checksum, so each
        // distinct definition gets its own cache id and a changed definition is not folded into an
        // older download.
        requestCache.startRequestIfNew(
                new DefinitionRequestCacheId(requestId, isSaved, transferData.getNode().getDbid()),
                watchdog -> {
                    referenceRequestDefinitionTransferFactory.download(transferData.getRequestFactory(),
                            cpNumber,
                            requestId,
                            isSaved,
                            data,
                            referenceRequestVersion,
                            (CoreEquipmentNode) transferData.getNode(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Completion is reported through the watchdog.
                                }
                            },
                            watchdog
                    );

                    // The value returned to the cache is null; progress and completion are
                    // signalled only through the watchdog passed to download.
                    return null;

                });
    }

    /**
     * Identifies a reference request definition download request (request name, isSaved and device).
     */
    static class DefinitionRequestCacheId {
        /**
         * Holds the request id given by downloadReferenceRequestDefinition, including the checksum
         * suffix for unsaved requests.
         */
        private final String requestType;
        private final boolean isSaved;
        private final long dbid;

        public DefinitionRequestCacheId(String requestType, boolean isSaved, long dbid) {
            this.requestType = requestType;
            this.isSaved = isSaved;
            this.dbid = dbid;
        }

        /**
         * Compares all three fields, matching hashCode, so equal ids find the same cache entry;
         * the nullable request id is compared with Objects.equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DefinitionRequestCacheId)) return false;
            DefinitionRequestCacheId that = (DefinitionRequestCacheId) o;
            return isSaved == that.isSaved &&
                    dbid == that.dbid &&
                    Objects.equals(requestType, that.requestType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(requestType, isSaved, dbid);
        }

        @Override
        public String toString() {
            // Example: request id "Zone_123", unsaved, dbid 42 gives "Zone_123 isSaved=false
            // dbid=42".
            return requestType + " isSaved=" + isSaved + " dbid=" + dbid;
        }
    }
}
