/*
 * Builds the header of each private-transfer request, wraps it in a BACnetPTContainer and sends it
 * through fieldAccess using settings fixed when the factory is built. For a single request, a
 * Conversation and a callback are created first, then the header is encoded, the caller's payload
 * is appended, and the container is sent. For a long request, the device's max APDU size drives a
 * LengthyRequestBuilder. A LongRequest then sends that builder's packets one at a time over a
 * single session. The LongRequest and its LengthyTransferHandler reference each other, so the
 * handler must be attached before the first send.
 */
package com.callazo.green.core.field.gen5.transfer;

import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.BACnetGen5FieldAccess;
import com.callazo.green.serviceframework.ServiceRequestCountMonitor;

import java.util.Objects;

public class RequestFactory {
    private final BACnetGen5FieldAccess fieldAccess;
    /**
     * Target of every container the factory creates, set once here; startLongRequest reads a
     * separate device id from the node only to look up the packet size.
     */
    private final String deviceId;
    private final int priority;
    private final boolean waitForReturn;
    private final CJServiceRequestMonitor monitor;
    /**
     * Written into the CONTEXT_TIMEOUT_HUNDREDS_OF_SECONDS field of every request header,
     * including status polls.
     */
    private final int timeoutInHundredths;

    /**
     * Stores the arguments as given with no checks, so a null fieldAccess or monitor only fails
     * once a request is sent.
     */
    public RequestFactory(BACnetGen5FieldAccess fieldAccess, String deviceId, boolean waitForReturn,
                          CJServiceRequestMonitor monitor, int priority, int timeoutInHundredths) throws CJException {
        this.fieldAccess = fieldAccess;
        this.deviceId = deviceId;
        this.priority = priority;
        this.waitForReturn = waitForReturn;
        this.monitor = monitor;
        this.timeoutInHundredths = timeoutInHundredths;
    }

    public BACnetGen5FieldAccess getFieldAccess() {
        return fieldAccess;
    }

    public Conversation startTransfer(CoreNode node, int serviceId, RequestAppender requestAppender, TransferHandler responseHandler) throws CJException {
        return startMultiPartResponseTransfer(node, serviceId, requestAppender, responseHandler);
    }

    /**
     * The conversation is created before the callback because the callback is bound to it; the
     * caller keeps the returned conversation for follow-up requests.
     */
    public Conversation startMultiPartResponseTransfer(CoreNode node, int serviceId, RequestAppender requestAppender, TransferHandler responseHandler) throws CJException {
        final Conversation conversation = createConversation(node, serviceId);
        final CPT35ServiceCallback callback = createCallback(node, serviceId, responseHandler, conversation);

        // The header carries conversation id 0 here, while LongRequest.sendNext hands the builder
        // conversation.getId().
        final ASNBuffer buffer = startRequestBuffer(0, serviceId);
        // The payload lands after the header's closing tag, so service data follows the closed
        // request block in the same buffer.
        requestAppender.append(buffer);

        final BACnetPTContainer container = createContainer(buffer);
        send(node, container, callback);

        return conversation;
    }

    /**
     * Holds the state for sending successive packets of one long request over a single session and
     * conversation. equals and hashCode include the mutable transferHandler, so the hash changes
     * when setTransferHandler is called.
     */
    public static class LongRequest {
        private final RequestFactory requestFactory;
        private final ConnectionSession session;
        private final Conversation conversation;
        private final CoreNode node;
        private final int serviceId;
        private final LengthyRequestBuilder builder;
        /**
         * Not final because the handler is constructed with this LongRequest, so it can only be
         * attached after construction.
         */
        private LengthyTransferHandler transferHandler;

        LongRequest(RequestFactory requestFactory, ConnectionSession session, Conversation conversation,
                    CoreNode node, int serviceId, LengthyRequestBuilder builder) {
            this.requestFactory = requestFactory;
            this.session = session;
            this.conversation = conversation;
            this.node = node;
            this.serviceId = serviceId;
            this.builder = builder;
        }

        void setTransferHandler(LengthyTransferHandler transferHandler) {
            this.transferHandler = transferHandler;
        }

        public boolean hasNext() {
            return !builder.isFinished();
        }

        /**
         * Each call builds a fresh callback bound to the same handler and conversation and sends
         * on the stored session without reconnecting. setTransferHandler must have been called
         * first, or the callback receives a null handler.
         */
        public void sendNext() throws CJException {
                final CPT35ServiceCallback callback = requestFactory.createCallback(node, serviceId, transferHandler, conversation);
                ASNBuffer buffer = builder.next(conversation.getId());
                final BACnetPTContainer container = requestFactory.createContainer(buffer);
                requestFactory.send(session, container, callback);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LongRequest)) return false;
            LongRequest that = (LongRequest) o;
            return serviceId == that.serviceId &&
                    Objects.equals(requestFactory, that.requestFactory) &&
                    Objects.equals(session, that.session) &&
                    Objects.equals(conversation, that.conversation) &&
                    Objects.equals(node, that.node) &&
                    Objects.equals(builder, that.builder) &&
                    Objects.equals(transferHandler, that.transferHandler);
        }

        @Override
        public int hashCode() {
            return Objects.hash(requestFactory, session, conversation, node, serviceId, builder, transferHandler);
        }

        @Override
        public String toString() {
            return "requestFactory=" + requestFactory +
                    ", session=" + session +
                    ", conversation=" + conversation +
                    ", node=" + node +
                    ", serviceId=" + serviceId +
                    ", builder=" + builder +
                    ", transferHandler=" + transferHandler;
        }
    }

    /**
     * Only the first packet is sent here; the LongRequest is not returned and is reachable only
     * through its transfer handler, which must call sendNext for the rest. Order matters: the
     * session is opened before the packet size lookup, and the handler is set before the first
     * send.
     */
    public void startLongRequest(CoreNode node, int serviceId, RequestAppender headerAppender,
                                     RequestUnitEncoder unitEncoder, LengthyTransferErrorHandler errorHandler) throws CJException {
        final Conversation conversation = createConversation(node, serviceId);
        // Throws ClassCastException if the node's device is not a CoreHWDevice.
        final CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
        final String deviceId = device.getDeviceId(false);
        final ConnectionSession session = connectToSession(device);

        // The device's max APDU size is the packet-size limit handed to the builder.
        final int maxPacketSize = getMaxPacketSize(session, deviceId);
        final LengthyRequestBuilder builder = createLengthyBuilder(serviceId, headerAppender, unitEncoder, maxPacketSize);

        LongRequest longRequest = new LongRequest(this, session, conversation, node, serviceId, builder);

        final LengthyTransferHandler transferHandler = createTransferHandler(errorHandler, longRequest);
        longRequest.setTransferHandler(transferHandler);

        // send next to begin
        longRequest.sendNext();
    }

    private int getMaxPacketSize(ConnectionSession cs, String deviceId) throws CJException {
        // The device is looked up over the session's own connection using the numeric form of the
        // id.
        DeviceInfo deviceInfo = fieldAccess.getDeviceInformation(cs.getConnection(), BACnet.stringToInt(deviceId));
        return deviceInfo.getMaxAPDU();
    }

    public ASNBuffer startRequestBuffer(int conversationId, int serviceId) throws CJException {
        return startRequestBuffer(conversationId, serviceId, false);
    }

    /**
     * Fields are written in a fixed order inside the CONTEXT_REQUEST open and close tags: version,
     * conversation, timeout, service id, and service version 1. The long-request flag is written
     * only when true, so a missing flag means a normal request.
     */
    public ASNBuffer startRequestBuffer(int conversationId, int serviceId, boolean isLongRequest) throws CJException {
        final ASNBuffer buffer = createBuffer();
        buffer.encodeOpen(TransferConstants.CONTEXT_REQUEST);
        buffer.encodeUnsigned(TransferConstants.CONTEXT_VERSION, TransferConstants.CURRENT_VERSION);
        buffer.encodeUnsigned(TransferConstants.CONTEXT_CONVERSATION, conversationId);
        buffer.encodeUnsigned(TransferConstants.CONTEXT_TIMEOUT_HUNDREDS_OF_SECONDS, timeoutInHundredths);
        buffer.encodeUnsigned(TransferConstants.CONTEXT_SERVICE_ID, serviceId);
        buffer.encodeUnsigned(TransferConstants.CONTEXT_SERVICE_VERSION, 1);
        if (isLongRequest)
            buffer.encodeBoolean(TransferConstants.CONTEXT_LONG_REQUEST, true);
        buffer.encodeClose(TransferConstants.CONTEXT_REQUEST);
        return buffer;
    }

    public BACnetPTContainer createContainer(Buffer buffer) { return createBacnetPTContainer(buffer); }
    /**
     * Obtains a session from ConnectionManager on every call; the other overload reuses one the
     * caller already holds.
     */
    public void send(CoreNode node, BACnetPTContainer container, CJServiceCallback callback) throws CJException {
        final ConnectionSession session = connectToSession(node);
        send(session, container, callback);
    }
    /**
     * Every send path ends here, applying the factory's waitForReturn, monitor and priority.
     */
    public void send(ConnectionSession session, BACnetPTContainer container, CJServiceCallback callback) throws CJException {
        fieldAccess.sendRequest(session, container, callback, waitForReturn, monitor, priority);
    }

    /**
     * A status poll for an existing conversation: the header alone, with STILL_WORKING_CODE as the
     * service id and no payload.
     */
    public void sendAreYouFinishedNowRequest(CoreNode node, int conversationId, CJServiceCallback callback) throws CJException {
        final ASNBuffer buffer = startRequestBuffer(conversationId, TransferConstants.STILL_WORKING_CODE);
        final BACnetPTContainer container = createContainer(buffer);
        send(node, container, callback);
    }

    /**
     * The copy shares fieldAccess, deviceId and the other settings; only the monitor is replaced.
     */
    public RequestFactory clone(ServiceRequestCountMonitor newMonitor) throws CJException {
        return new RequestFactory(fieldAccess, deviceId, waitForReturn, newMonitor, priority, timeoutInHundredths);
    }

    ASNBuffer createBuffer() { return new ASNBuffer(50); }
    Conversation createConversation(CoreNode node, int serviceId) {
        return new Conversation(this, node, serviceId);
    }
    CPT35ServiceCallback createCallback(CoreNode node, int serviceId, TransferHandler handler, Conversation conversation) {
        return new CPT35ServiceCallback(this, node, serviceId, conversation, handler);
    }
    /**
     * Each container is addressed to the factory's deviceId, whichever node the request was sent
     * for.
     */
    BACnetPTContainer createBacnetPTContainer(Buffer buffer) { return new BACnetPTContainer(deviceId, 35, buffer, true); }
    ConnectionSession connectToSession(CoreNode node) throws ConnectionException {
        return ConnectionManager.connectTo(node);
    }
    LengthyRequestBuilder createLengthyBuilder(int serviceId, RequestAppender headerAppender,
                                               RequestUnitEncoder unitEncoder, int maxPacketSize) {
        return new LengthyRequestBuilder(this, headerAppender, unitEncoder, serviceId, maxPacketSize);
    }
    LengthyTransferHandler createTransferHandler(LengthyTransferErrorHandler errorHandler, LongRequest longRequest) {
        return new LengthyTransferHandler(longRequest, errorHandler);
    }
}
