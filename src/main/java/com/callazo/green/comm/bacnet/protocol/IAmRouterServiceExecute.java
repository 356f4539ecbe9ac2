/*
 * Handles a received I-Am-Router-To-Network message and returns false for any other message type.
 * Each announced network that is not one of this router's own becomes an available route through
 * the sender's MAC, is bound in the device's address binding table and is reported to listeners. A
 * network that is one of this router's own is only traced as a possible circular route. When at
 * least one network was read, the read cursor is rewound and the same packet is rebroadcast on
 * every other datalink.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class IAmRouterServiceExecute implements INetworkServiceExecutor
{
    private static final CJTrace trace = new CJTrace(IAmRouterServiceExecute.class);

    private static final int supportedMessageType = 1;
    private BACnetNetLayer myNetworkLayer;
    private BACnetProtocol myProtocol;
    /**
     * Counts circular-route reports so that their trace message is throttled.
     */
    private int crRetries = 0;

    public IAmRouterServiceExecute(BACnetNetLayer netLayer, BACnetProtocol protocol)
    {
        myNetworkLayer = netLayer;
        myProtocol = protocol;
    }

    @Override
    public boolean execute(int messageType, BACnetPacket packet) throws CommException
    {
        if(messageType != 0x01)
            return false;

        // We have received a I-am-router-to-network packet.
        int networkCount = 0;
        // Networks are read two bytes at a time while the remaining size is even, and an odd
        // remainder ends the loop.
        while(packet.getPacketSize() > 0)
        {
            int network;
            if ((packet.getPacketSize() % 2) == 0) {
                network = myNetworkLayer.readNetwork(packet);
                networkCount++;
            } else {
                break;  // Possibly portid in packet. bail out of loop
            }

            if (trace.verbose) trace.info("I-AM-ROUTER-TO-NETWORK received: network = " + network);

            // Network number 0 is skipped.
            if(network != 0)
            {
                if(!myProtocol.getDataLinkManager().isRouterNetwork(network))
                {
                    int status = NetworkReachability.AVAILABLE.getValue();
                    BACnetRouterAddress address = new BACnetRouterAddress(network,
                            packet.getSourceAddress().getMacAddress(),
                            status, 0);

                    // Looked up with false as the second argument, unlike the other branch; the
                    // route is added only if a datalink is found, but the binding and listener
                    // notification happen either way.
                    BACnetDataLink sourceDataLink = myProtocol.getDataLinkManager().getDataLinkByNetworkNumber(
                          packet.getSourceInterface(), false);
                    if (sourceDataLink != null) {
                        myProtocol.getDataLinkManager().addRouteForDatalink(sourceDataLink, address);
                    }

                    myProtocol.getDevice().getAddressBindingTable().addNetBinding(address, true);
                    // Listener event code 2 carries the new route address.
                    myNetworkLayer.notifyListeners(2, address);
                } else {
                    // The announced network is one of our own networks. Only report it as a possible
                    // circular route instead of adding it to the routing table.
                    BACnetDataLink sourceDataLink = myProtocol.getDataLinkManager().getDataLinkByNetworkNumber(
                          packet.getSourceInterface());
                    if (sourceDataLink != null) {
                        int datalinkNetwork = ((BACnetAddress) sourceDataLink.getAddress()).getNetwork();
                        // Trace: the first report logs, reports 2 through 101 stay silent, and
                        // report 102 resets the count to 0 and logs again; the count advances even
                        // when detail tracing is off.
                        if (crRetries > 100) {
                            crRetries = 0;
                        }
                        if (crRetries == 0 && trace.detail) {
                            String msgOut = "Error: Cannot add native network " + network + " to routing table for " +
                                datalinkNetwork + ". Possible circular route.";
                            trace.info(msgOut);
                       }
                        crRetries++;
                    }
                }
            }
        }
        if (networkCount > 0){
            // Rewinds two bytes per network read plus one more byte, so three networks move the
            // cursor back seven bytes and the rebroadcast carries the list again.
            packet.getBuffer().setReadCursor(packet.getBuffer().getReadCursor() - ((networkCount * 2) + 1));
            sendLocalBroadcast(packet, packet.getSourceInterface());
        }

        return true;
    }

    @Override
    public int getMessageType()
    {
        return supportedMessageType;
    }

    private void sendLocalBroadcast(BACnetPacket packet, int origNetwork) throws CommException {
        for (BACnetDataLinkManager.DataLinkInfo dlinfo : myProtocol.getDataLinkManager().getDataLinkInfoList()) {
            if (trace.verbose) trace.info("Send from execute IAmRouter to datalink: " + dlinfo.networkNumber);
            // Skips the datalink whose network number equals the packet's source interface, so the
            // message is not sent back there.
            if (dlinfo.networkNumber != origNetwork) {
                NetworkServiceHelper.NETWORK_SERVICE_HELPER.sendLocalBroadcastPacket(myNetworkLayer, packet, dlinfo.networkNumber);
            }
        }
    }
}
