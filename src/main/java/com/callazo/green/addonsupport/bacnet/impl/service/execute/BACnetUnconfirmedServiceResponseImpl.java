/*
 * Sends abort and error replies for a received BACnet packet and computes how large a reply may
 * be. Each reply starts from createResponsePacket, which builds a response to the stored original
 * packet, resets its write position and copies the received service choice. The reply is then
 * handed to the protocol server's confirmed_response together with a type byte. Protected members
 * let subclasses build further replies, such as private transfer errors, on the same packet.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.execute;

import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.api.service.AbortReasons;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetUnconfirmedServiceResponse;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.impl.property.EncodingContext;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;

@SuppressWarnings({"ProhibitedExceptionDeclared"})
public class BACnetUnconfirmedServiceResponseImpl implements BACnetUnconfirmedServiceResponse {
    // The request being answered; every reply is derived from it, and getMaxPacketSize reads its
    // limits.
    protected final BACnetPacket orgpacket;
    protected final BACnetServer server;

    public BACnetUnconfirmedServiceResponseImpl(BACnetServer server, BACnetPacket packet) {
        this.orgpacket = packet;
        this.server = server;
    }

    @Override
    public void sendAbort(BACnetEnumerated reason) {
        sendAbortInternal(reason.asInt());
    }

    @Override
    public void sendAbort(AbortReasons reason) {
        sendAbortInternal(reason.getId());
    }

    @Override
    public void sendError(BACnetEnumerated errorClass, BACnetEnumerated errorCode){
        int reason = buildReason(errorClass.asInt(), errorCode.asInt());
        sendErrorInternal(reason);
    }

    @Override
    public void sendError(ErrorClasses errorClass, ErrorCodes errorCode){
        int reason = buildReason(errorClass.getId(), errorCode.getId());
        sendErrorInternal(reason);
    }

    // Packs the class into the upper 16 bits and the code into the lower 16; class 2 with code 31
    // gives (2 << 16) | 31 = 131103. A code above 0xFFFF would spill into the class bits.
    private int buildReason(int errorClass, int errorCode){
        return (errorClass << 16) | errorCode;    
    }

    private void sendErrorInternal(int reason){
        BACnetPacket response = createResponsePacket();
        try {
            // An encoding failure is only logged; the packet is passed to confirmed_response
            // afterwards in both cases.
            response.encodeError(-1, reason);
        } catch (CommException e) {
            String msg = "Error encoding Error reason: " + reason + ": " + e.getMessage();
            logMessage(msg);
        }
        server.confirmed_response(response, (byte) 80);
    }

    // Copies the encoder's already built bytes into a fresh response. If writing or sending
    // throws, the failure is logged and an abort with reason other is sent instead.
    protected void sendPrivateTransferError(EncodingContext encoder){
        BACnetPacket response = createResponsePacket();
        try {
            response.putBuffer(encoder.getBuffer());
            server.confirmed_response(response, (byte) 80);
        } catch (CommException e) {
            String msg = "Error encoding private transfer error: " + e.getMessage();
            logMessage(msg);
            sendAbort(AbortReasons.other);
        }
    }

    protected BACnetPacket createResponsePacket(){
        BACnetPacket response = orgpacket.createResponsePacket();
        // Resetting here means anything written afterwards forms the whole reply body.
        response.resetWritePointers();
        response.setServiceChoice(orgpacket.getReceivedServiceChoice());
        return response;
    }

    protected BACnetPacket addReasonByteToPacket(int reason, BACnetPacket response){
        try {
            // The cast keeps only the low 8 bits of reason; a write failure is logged and the
            // packet is returned as is.
            response.writeByte((byte) reason);
        } catch (CommException e) {
            String msg = "Error writing to response: " + e.getMessage();
            logMessage(msg);
        }
        return response;
    }

    private void sendAbortInternal(int reason) {
        BACnetPacket response = createResponsePacket();

        // Mark the abort as sent by the server and append the reason byte.
        response.setServerBit(true);
        response = addReasonByteToPacket(reason, response);
        server.confirmed_response(response, (byte) 112);
    }

    protected void logMessage(String msg){
        CommEnvironment.logError(0, msg);
    }

    @Override
    public int getMaxPacketSize() {
        final int APDU_OVERHEAD = 6;
        int maxApdu = 480;
        
        BACnetDevice thisDevice = server.getDevice();
        // Both sizes lose the 6-byte overhead before they are compared; a zero segment count from
        // either side is read as 64.
        int receivedMaxResponse = orgpacket.getReceivedMaxResponse() - APDU_OVERHEAD;
        int deviceMaxApdu = thisDevice.getMaxApdu() - APDU_OVERHEAD;
        int deviceMaxSegments = thisDevice.getMaxSegments() == 0 ? 64 : thisDevice.getMaxSegments(); 
        int receivedMaxSegmentsSupported = orgpacket.getReceivedMaxSegs() == 0 ? 64 : orgpacket.getReceivedMaxSegs();
        // Segmented replies need both the request's flag and a device segmentation setting other
        // than 3.
        boolean deviceSegmentedResponseSupported = thisDevice.getSegmentationSupported() != 3;
        boolean segmentedResponseSupported = orgpacket.isSegmentedResponseSupported() && deviceSegmentedResponseSupported;
         
        // Worked case: a received size of 1476 and a device size of 480 become 1470 and 474.
        // Received segments of 0 (read as 64) and device segments of 16 give min(1470, 474) *
        // min(64, 16) = 474 * 16 = 7584. Without segmentation the limit is just 474.
        if (segmentedResponseSupported) {
            int resolvedSegmentsSupported = Math.min(receivedMaxSegmentsSupported, deviceMaxSegments);
            int resolvedApdu = Math.min(receivedMaxResponse, deviceMaxApdu);
            maxApdu = resolvedApdu * resolvedSegmentsSupported;
        } else {
            maxApdu = Math.min(receivedMaxResponse, deviceMaxApdu);
        }

        // A zero result, for example when one side reports exactly 6, is logged and falls back to
        // 480.
        if (maxApdu == 0) {
            logMessage("getMaxPacketSize() calculated 0 - changing to 480, received=" + receivedMaxResponse + " maxSegments=" +
                    receivedMaxSegmentsSupported);
            maxApdu = 480;
        }

        return maxApdu;
    }
}
