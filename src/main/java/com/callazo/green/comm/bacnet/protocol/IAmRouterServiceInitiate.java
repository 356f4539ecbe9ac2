/*
 * Sends I-Am-Router-To-Network messages in three forms: a single network announcement through
 * send, an announcement of a changed datalink to every other datalink, and full routing lists. A
 * routing list is built from each datalink's own network and its routing table. The timed event
 * scheduled by start runs first after the initial delay and then every 30 minutes, sending each
 * datalink the networks reachable through the others. Route bytes collect in one list that
 * prepareAndSend turns into a payload, broadcasts and clears, so a long list goes out in several
 * packets.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Implements sending the I-am-router-to-network message*/
public class IAmRouterServiceInitiate implements INetworkServiceInitiator
{
    private static final CJTrace trace = new CJTrace(IAmRouterServiceInitiate.class);

    private static final int iAmRouterInterval = 30 * 60;  /*seconds so 30 minutes*/
    /**
     * Static and not final, so the four-argument constructor changes this value and
     * maxRoutesInPacket for every instance, including ones already built.
     */
    private static int iAmRouterInitialDelay = 15;   /*seconds*/
    /**
     * Upper bound on networks per message; 239 networks gives 478 bytes of network numbers plus
     * the message type byte.
     */
    private static int maxRoutesInPacket = 239;

    private static final int BYTES_PER_NETWORK = 2;

    private BACnetNetLayer networkLayer;
    private BACnetProtocol protocol;

    private final int messageType;

    public IAmRouterServiceInitiate(BACnetNetLayer networkLayer, BACnetProtocol protocol)
    {
        this.networkLayer = networkLayer;
        this.protocol = protocol;

        messageType = 1;
    }

    public IAmRouterServiceInitiate(BACnetNetLayer networkLayer, BACnetProtocol protocol, int maxRoutes, int initialDelay) {
        this.networkLayer = networkLayer;
        this.protocol = protocol;
        maxRoutesInPacket = maxRoutes;
        iAmRouterInitialDelay = initialDelay;

        messageType = 1;
    }

    @Override
    public void start()
    {
        sendPeriodicIAmRouter.schedule(iAmRouterInitialDelay);
    }

    @Override
    public void stop()
    {
        sendPeriodicIAmRouter.unschedule();
    }

    @Override
    public int getMessageType()
    {
        return messageType;
    }

    @Override
    public void send(BACnetPacket packet, int network, int destNetwork, int destDLNetwork) throws CommException
    {
        // Create and queue an I-AM-ROUTER-TO-NETWORK message with destination of the datalink network
        if (trace.detail) trace.info("Sending I-am router-to-network message to network: " + destNetwork + " query: " + network);
        // The payload is the message type followed by the network as two big-endian bytes, so
        // network 5 gives 1, 0, 5.
        byte[] sendPayload = {(byte) messageType, (byte) (network >> 8), (byte) network};
        NetworkServiceHelper.NETWORK_SERVICE_HELPER.sendLocalBroadcastPacket(networkLayer, packet, sendPayload,
                destNetwork, destDLNetwork);
    }

    @Override
    public void sendForNetworkChange(BACnetDataLinkManager.DataLinkInfo dataLinkInfo) throws CommException {
        for (BACnetDataLinkManager.DataLinkInfo dlinfo : protocol.getDataLinkManager().getDataLinkInfoList()) {
            int thisNetwork = dlinfo.networkNumber;
            // The state check is on the changed datalink, so nothing is sent when it is not in
            // okay state or has network 0; every other datalink is used as both destination and
            // datalink network.
            if (dataLinkInfo.networkNumber != 0 && thisNetwork != dataLinkInfo.networkNumber && dataLinkInfo.isOkayState()) {
                if (trace.verbose) trace.info("Initiate IAmRouter to: " + dlinfo.networkNumber);
                send(new BACnetPacket(), dataLinkInfo.networkNumber, thisNetwork, thisNetwork);
            }
        }
    }

    public void sendRoutingInfo(int destNetwork, int destDLNetwork, BACnetAddress sourceAddress) throws CommException {
        List<Byte> sendPayload = new ArrayList<Byte>();

        for (BACnetDataLinkManager.DataLinkInfo dlinfo : protocol.getDataLinkManager().getDataLinkInfoList()) {
            if (trace.verbose) trace.info("Send IAmRouter per whoIsRouter Request to: " + dlinfo.networkNumber);
            int thisNetwork = dlinfo.networkNumber;
            // The destination datalink's own network is left out, and so is any datalink not in
            // okay state together with its routes.
            if (thisNetwork != destNetwork && dlinfo.isOkayState()) {
                if (addNetworkRouteToPacket(sendPayload, thisNetwork)) {
                    prepareAndSend(sendPayload, sourceAddress, destNetwork, destDLNetwork);
                }
                for (BACnetRouterAddress route : dlinfo.myBACnetDataLink.getRoutingTable().getAllRoutes()) {
                    int networkRoute = route.getNetworkNumber();
                    // Routes back to the same network, routes to network 0 and routes marked
                    // disconnected are not announced.
                    if (networkRoute != thisNetwork && networkRoute != 0 && route.getStatus() != NetworkReachability.DISCONNECTED) {
                        // A full list is sent at once, and because it is then cleared it keeps
                        // collecting for the next packet.
                        if (addNetworkRouteToPacket(sendPayload, route.getNetworkNumber())) {
                            prepareAndSend(sendPayload, sourceAddress, destNetwork, destDLNetwork);
                        }
                    }
                }
            }
        }
        // Sends whatever remains after the last full packet; nothing is sent if no network
        // qualified.
        if (!sendPayload.isEmpty()) {
            prepareAndSend(sendPayload, sourceAddress, destNetwork, destDLNetwork);
        }
    }

    private boolean addNetworkRouteToPacket(List payload, int networkRoute) {
        boolean fullBuffer = false;
        // Network 0 adds nothing; the list counts as full at maxRoutesInPacket times two bytes,
        // e.g. 478.
        if (networkRoute != 0) {
            payload.add((byte) (networkRoute >> 8));
            payload.add((byte) networkRoute);
            if (payload.size() >= maxRoutesInPacket * 2) {
                fullBuffer = true;
            }
        }
        return fullBuffer;
    }

    private void prepareAndSend(List payload, BACnetAddress sourceAddress, int destNetwork, int destDLNetwork) throws CommException {
        // One extra byte in front holds the message type.
        byte[] sendPayload = new byte[payload.size() + 1];
        Iterator<Byte> iterator = payload.iterator();
        BACnetPacket packet = new BACnetPacket();
        packet.setSourceAddress(sourceAddress);

        sendPayload[0] = (byte) messageType;
        for (int i = 1; i < sendPayload.length; i++) {
            sendPayload[i] = iterator.next();
        }
        NetworkServiceHelper.NETWORK_SERVICE_HELPER.sendLocalBroadcastPacket(networkLayer, packet, sendPayload,
                destNetwork, destDLNetwork);
        // Clearing here is what lets callers keep filling the same list after a send.
        payload.clear();
    }

    private TimedEvent sendPeriodicIAmRouter = new TimedEvent()
    {
        public void run()
        {
            if (trace.detail) trace.info("Sending periodic I-am router-to-network message");

            for (BACnetDataLinkManager.DataLinkInfo dlinfo : protocol.getDataLinkManager().getDataLinkInfoList())
            {
                try {
                    // Each datalink is sent the routes reachable through the others, with a source
                    // address built from that datalink's network and MAC; a failure on one is
                    // traced and the loop moves on.
                    sendRoutingInfo(dlinfo.networkNumber, dlinfo.networkNumber,
                            new BACnetAddress(dlinfo.getNetworkNumber(), dlinfo.myBACnetDataLink.getAddress().getMacAddress()));
                } catch (CommException e) {
                    if (trace.general) trace.error("Unable to send periodic I-am router-to-network message: " + e);
                }
            }

            // Rescheduled even after failures, so the announcements continue until stop
            // unschedules them.
            reschedule(iAmRouterInterval);
        }

        public String getName()
        {
            return "Send periodic I-am router-to-network ";
        }
    };
};
