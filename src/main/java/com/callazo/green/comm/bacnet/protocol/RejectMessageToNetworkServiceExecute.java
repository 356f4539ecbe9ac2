/*
 * Handles an incoming Reject-Message-To-Network message by reading the reject reason and the
 * rejected network number from the packet, then updating routing state and reporting the reject. A
 * NO_ROUTE reason drops all routes to that network through the protocol's data link manager, and a
 * BUSY reason marks the network busy through the shared network service helper. Whatever the
 * reason, listeners on the network layer get a reject message that binds the network to the
 * sending router's address with a reachability status.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class RejectMessageToNetworkServiceExecute implements INetworkServiceExecutor {
    private static final CJTrace trace = new CJTrace(RejectMessageToNetworkServiceExecute.class);
    private static final int executeMessageType = 3;
    private final BACnetNetLayer myNetworkLayer;
    private final BACnetProtocol myProtocol;

    public RejectMessageToNetworkServiceExecute(final BACnetNetLayer netLayer, final BACnetProtocol protocol) {
        this.myNetworkLayer = netLayer;
        this.myProtocol = protocol;
    }

    @Override
    public boolean execute(final int messageType, final BACnetPacket packet)
            throws CommException {
        NetworkRejectReason reason;
        int network;
        NetworkReachability status;
        // Stays false unless the NO_ROUTE or BUSY branch returns true, so an empty payload or any
        // other reason gives false.
        boolean rt = false;

        // With no bytes left nothing is read, no routing state changes and no listener hears of
        // the message.
        if (packet.hasMore()) {
            // Get reason for rejection.
            reason = NetworkRejectReason.forByte(packet.readByte());

            // Get the rejected network number.
            network = packet.readNetwork();

            // Reachability to report for the network.
            status = reason == NetworkRejectReason.BUSY ? NetworkReachability.BUSY
                    : NetworkReachability.DISCONNECTED;

            switch (reason) {
                case NO_ROUTE:
                    rt = myProtocol.getDataLinkManager().removeRoutesForNetworkNumber(network);
                    break;

                case BUSY:
                    rt = NetworkServiceHelper.NETWORK_SERVICE_HELPER.updateReachability(network, NetworkReachability.BUSY, myProtocol);
                    break;

                default:
                    break;
            }

            // Build the address of the router that sent the reject.
                BACnetRouterAddress address = new BACnetRouterAddress(
                        ((BACnetAddress) packet.getSourceAddress()).getNetwork(),
                        packet.getSourceAddress().getMacAddress(), status.getValue(), 0);


            // Notify listeners.
            BACnetRouterAddressBinding addressBinding = new BACnetRouterAddressBinding(network, address);
            BACnetRejectMessage rejectMessage = new BACnetRejectMessage(reason.getValue(), addressBinding);
            myNetworkLayer.notifyListeners(executeMessageType, rejectMessage);
            if (trace.on) {
                trace.info("Received Reject_Message_To_Network: " + rejectMessage);
            }
        }
        return rt;
    }

    @Override
    public int getMessageType() {
        return executeMessageType;
    }
}
