package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

/**
 * Objects of this class send a Reject-Message-To-Network message to the source address of a given packet.
 */
public class RejectMessageToNetworkServiceInitiate implements INetworkServiceInitiator {
    private static final CJTrace trace = new CJTrace(RejectMessageToNetworkServiceInitiate.class);

    private final int messageType;
    private final BACnetNetLayer networkLayer;
    private final BACnetProtocol protocol;

    public RejectMessageToNetworkServiceInitiate(final BACnetNetLayer netLayer, final BACnetProtocol protocol) {
        this.networkLayer = netLayer;
        this.protocol = protocol;
        // Type 3 identifies Reject-Message-To-Network and is sent as the first payload byte.
        this.messageType = 3;
    }


    /**
     * Sends a Reject-Message-To-Network message to the source of the given packet, naming the
     * network of the packet's destination address.
     *
     * @param p      BACnetPacket whose source receives the reject and whose destination network is rejected.
     * @param reject the reason for the rejection
     * @return true if the reject was sent, false if the source network number is zero
     * @throws com.callazo.green.commbase.api.CommException
     */
    @Override
    public boolean sendReject(final BACnetPacket p, final NetworkRejectReason reject) throws CommException {

        int sendNetwork = 0;
        int rejectNetwork = 0;
        boolean rt = false;

        // Without a source address, sendNetwork stays 0 and nothing is sent. Without a destination
        // address, network 0 is named as rejected.
        if (p.getSourceAddress() != null) {
            sendNetwork = ((BACnetAddress) p.getSourceAddress()).getNetwork();
            if (p.getDestinationAddress() != null) {
                rejectNetwork = ((BACnetAddress) p.getDestinationAddress()).getNetwork();
            }
        }

        if (sendNetwork != 0) {
            // Send the packet
            byte[] sendPayload =
                    {(byte) messageType, reject.getValue(), (byte) (rejectNetwork >> 8),
                            (byte) rejectNetwork};
            // Payload: message type, reason, then the rejected network high byte first. Network
            // 1025 (0x0401) gives 0x04, 0x01; bits above 16 are dropped.
            NetworkServiceHelper.NETWORK_SERVICE_HELPER.sendUnicastPacket(
                    networkLayer, new BACnetPacket(), sendPayload, (BACnetAddress) p.getSourceAddress(),
                    sendNetwork);

            rt = true;
        } else {
            String msg = "RMTN: packet not processed because of network number zero.";
            if (trace.general){
             trace.error(msg);
            }
        }
        return rt;
    }

    @Override
    public int getMessageType() {
        return messageType;
    }
}
