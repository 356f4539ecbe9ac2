package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJTrace;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Network layer for a stack that can act as a BACnet router: it parses and builds the NPCI, routes
 * packets between the attached data links, and only hands network layer messages to the network
 * message server when the stack type is a router.
 */
public class BACnetRouterNetLayer extends BACnetNetLayer {
    private static final CJTrace trace = new CJTrace(BACnetRouterNetLayer.class);

    private BACnetDataLinkManager myDataLinkManager;

    private NetworkMessageServer myNetworkMessageServer;
    private WhoIsRouterServiceInitiate myWhoIsRouterService;

    private static final int RESEND_TIME = 3;
    private BACnetResend myResendQueue;

    private IStackMeterStatistic statRoutePacket;
    private IStackMeterStatistic statDroppedPacket;
    private IStackMeterStatistic statNetworkError;
    private IStackMeterStatistic statRouteNotFound;
    private IStackMeterStatistic statRouteUnreachable;
    private IStackMeterStatistic statSourcedBroadcastPacket;
    private IStackMeterStatistic statSourcedUnicastPacket;

    private int crRetries=0;

    void setResendQueue(BACnetResend newQueue) {
        myResendQueue = newQueue;
    }

    @Override
    public void init(BACnetProtocol protocol) {
        myProtocol = protocol;
        createStatistics(myProtocol.getStatisticsFactory());
        myDataLink = protocol.getDataLink();
        myDataLinkManager = protocol.getDataLinkManager();
        myTSMLayer = protocol.getTSMLayer();
        myDevice = protocol.getDevice();

        myNetworkMessageServer = new NetworkMessageServer();

        //service executors and initiators

        myNetworkMessageServer.registerServiceExecutor(WhoIsRouterServiceExecuteFactory.createWhoIsRouterServiceExecute(this, myProtocol));
        myNetworkMessageServer.registerServiceExecutor(IAmRouterServiceExecuteFactory.createIAmRouterServiceExecute(this, myProtocol));
        myNetworkMessageServer.registerServiceExecutor(WhatIsNetworkNumberServiceExecuteFactory.createWhatIsNetworkNumberServiceExecute(this, myProtocol));
        myNetworkMessageServer.registerServiceExecutor(NetworkNumberIsServiceExecuteFactory.createNetworkNumberIsServiceExecute(this, myProtocol));
        myNetworkMessageServer.registerServiceExecutor(RejectMessageToNetworkServiceExecuteFactory.createRejectMessageToNetworkServiceExecute(this, myProtocol));
        myNetworkMessageServer.registerServiceExecutor(RouterAvailabilityToNetworkServiceExecuteFactory.createRouterAvailableToNetworkServiceExecute(this, myProtocol, 0x04));
        myNetworkMessageServer.registerServiceExecutor(RouterAvailabilityToNetworkServiceExecuteFactory.createRouterAvailableToNetworkServiceExecute(this, myProtocol, 0x05));
        myNetworkMessageServer.registerServiceExecutor(RouterPortInfoServiceExecuteFactory.createRouterPortInfoServiceExecute(this, myProtocol));
        myNetworkMessageServer.registerServiceExecutor(new PortInfoPortResponseServiceExecute(this));

        myWhoIsRouterService = WhoIsRouterServiceInitiateFactory.createWhoIsRouterServiceInitiate(this, myProtocol);
        myNetworkMessageServer.registerServiceInitiator(myWhoIsRouterService);
        myNetworkMessageServer.registerServiceInitiator(IAmRouterServiceInitiateFactory.createIAmRouterServiceInitiate(this, myProtocol));
        myNetworkMessageServer.registerServiceInitiator(NetworkNumberIsServiceInitiateFactory.createNetworkNumberIsServiceInitiate(this, myProtocol));
        myNetworkMessageServer.registerServiceInitiator(RejectMessageToNetworkServiceInitiateFactory.createRejectMessageToNetworkServiceInitiate(this, myProtocol));
        myNetworkMessageServer.registerServiceInitiator(RouterAvailabilityToNetworkServiceInitiateFactory.createRouterAvailableToNetworkServiceInitiate(this, myProtocol, 0x04));
        myNetworkMessageServer.registerServiceInitiator(RouterAvailabilityToNetworkServiceInitiateFactory.createRouterAvailableToNetworkServiceInitiate(this, myProtocol, 0x05));
        myNetworkMessageServer.registerServiceInitiator(IAmServiceInitiateFactory.createIAmServiceInitiate(myProtocol));

        //start network message initiators
        myNetworkMessageServer.startInitiators();
        //start resend queue
        myResendQueue = new BACnetResend(RESEND_TIME, "Non-routable Message queue", this);

        super.init();
    }

    @Override
    void createStatistics(IStackStatisticsFactory factory) {
        super.createStatistics(factory);

        IStackStatisticsFactory routerFactory = factory.createFactory("router");
        statRoutePacket = routerFactory.createMeterStatistic("route");
        statDroppedPacket = routerFactory.createMeterStatistic("dropped");
        statNetworkError = routerFactory.createMeterStatistic("error");
        statRouteNotFound = routerFactory.createMeterStatistic("route_not_found");
        statRouteUnreachable = routerFactory.createMeterStatistic("route_unreachable");
        statSourcedBroadcastPacket = routerFactory.createMeterStatistic("sourced_broadcast");
        statSourcedUnicastPacket = routerFactory.createMeterStatistic("sourced_unicast");

        routerFactory.createGaugeStatistic("resend.queue", () -> (long) myResendQueue.resendQueue.size());
    }

    public  void close(){
        myNetworkMessageServer.stopInitiators();
        super.close();
    }

    public void processIncomingMessage(Packet genericPacket) {
        BACnetPacket p = (BACnetPacket)genericPacket;
        byte bControl;

        p.receivedSource = (BACnetAddress)p.getSourceAddress();
        if (trace.detail) trace.info("Incoming: " + p.getSourceAddress() + "->" + p.getDestinationAddress());

        p.setOutgoing_pkt(false);

        try {
            p.getBuffer().captureContext();
        
            // The first NPCI byte must be version 1; anything else is counted as dropped and never
            // reaches routing or the TSM layer.
            if(p.readByte() != 1) {
                statDroppedPacket.mark();
                return;
            }

            // Process the control byte
            bControl = p.readByte();

            BACnetAddress ncpiAddress = null;

            // Packets without destination info and without the 0x08 bit are treated as local.
            if((bControl & 0x28) == 0) {
                // Bit 0x20 (destination info) and bit 0x08 (source info) are both clear here, so
                // the packet came from the local network and carried no routing information.
                p.setLocal_packet(true);
            }

            // -1 means "no DNET in the NPCI". Later checks rely on this value, as distinct from 0
            // and 0xFFFF, to tell local traffic from routed traffic.
            int destinationNet = -1;
            if((bControl & 0x20) != 0) {
                // Destination Info is present.
                ncpiAddress = p.readNpciAddress();

                p.receivedDInfo = ncpiAddress;
                p.setDestinationAddress(ncpiAddress);

                destinationNet = ncpiAddress.getNetwork();

                if (trace.verbose) trace.info("DNET is present. DestinationNet = " + destinationNet);

            }
            // Check if we need to set ANY special address?

            // Without destination info, use the address of the originator
            if(ncpiAddress == null) {
                // With no DNET the reply goes back to the data link sender, so the data link
                // destination becomes the sender's address.
                p.setDLDestinationAddress(p.getSourceAddress());
            } else {
                // Only if Destination Address is present
                if(myDataLinkManager.isRouterNetwork(destinationNet)) {
                    p.setDLDestinationAddress(ncpiAddress);
                }
                else {
                    // If no route is known, the data link destination is left unset; routePacket
                    // then decides from reachability whether to ask Who-Is-Router.
                    BACnetRouterAddress routerAddress = myDataLinkManager.findRouteForNetwork(destinationNet);
                    if(routerAddress != null) {
                        p.setDLDestinationAddress(routerAddress);
                    }
                }
            }

            // Read the rest of the NPCI
            if((bControl & 0x08) != 0) {
                // Source Info is present.
                p.receivedSInfo = p.readNpciAddress();

                // The data link turns SNET/SADR into the effective source. The routing entry,
                // however, pairs SNET with the MAC of the router it arrived through, so replies to
                // that network go back through that router.
                Address effectiveSource = myDataLink.getEffectiveSourceAddress(p.receivedSInfo);
                BACnetAddress routingAddress = new BACnetAddress(((BACnetAddress)effectiveSource).getNetwork(), p.getSourceAddress().getMacAddress());
                p.setSourceAddress(effectiveSource);
                if (trace.verbose) trace.info("Source is present on incoming packet.  EffectiveSource=" + effectiveSource.toString());

                // Update the routing table
                addToRoutingTable(p, routingAddress);
            }

            if((bControl & 0x04) != 0) {
                // Reply is expected to the packet
                p.setDataExpectingReply(true);
            }

            if((bControl & 0x20) != 0) {
                // The hop count follows the destination info on the wire, so it is read only when
                // bit 0x20 is set and after the address fields.
                p.setReceivedHopCount(p.readByte());
            }

            if((bControl & 0x80) != 0) {
                // Bit 0x80 marks a network layer message. Type 2 is the value that
                // routablePacketType, postToOurselves and processOutgoingMessage test for.
                p.setPacketType(2);
            }

            // OK, generate a clone copy of our packet.  One will be routed, the other one will
            // be returned to TSM Layer.
            BACnetPacket clonePacket = (BACnetPacket)p.clone();

            // Check to see if this packet should be processed internally.
            processPacketInternally(bControl, destinationNet, clonePacket);

            // Only if DestinationNet exists and it does not match ourselves will we route this packet.
            // If destinationNet is -1, then there is no hop count, if we have routing byte, it won't hit here.
            // If it is not zero, then it is for a network other than ourselves, and we should route this packet.
            if(shouldRoutePacket(destinationNet, p) == true) {
                if(trace.verbose) trace.info("DNET indicates to route packet: DNET=" + destinationNet);
                // Check whether this packet type may be routed.
                if(routablePacketType(p) == true) {
                    statRoutePacket.mark();
                    routePacket(p, destinationNet, bControl);
                }
            }
        }
        catch(CommException e) {
            String msg = "Error occurred while processing incoming message from module " + p.getSourceAddress() + ".  Message ignored.";
            if(trace.general) trace.error(msg, e);
            e.logError(msg);
            if(trace.verbose) trace.info("NL.processIncomingMessage Error:" + e + " " + p.dump(trace));

        }
    }

    private void processPacketInternally(byte bControl, int destinationNet, BACnetPacket packet)
    {
        // A network control message is taken locally when there is no DNET, when DNET is 0xFFFF,
        // or when it is a broadcast on one of our own networks that did not arrive on that same
        // interface. Otherwise it is taken only if the destination is one of the router's own
        // addresses.
        if((bControl & 0x80) != 0) {
            // If this message is a network control message, then it is only intended for
            // the device this message is directed to.  Furthermore, we should only
            // pass this message up to the network layer if it was intended for us.  If
            // DestinationNet is -1, then it was intended for us.
            if((destinationNet == -1 || destinationNet == 0xFFFF
                    || (myDataLinkManager.isRouterNetwork(destinationNet)
                    && (packet.getDestinationAddress() == null || packet.getDestinationAddress().getLen()  == 0)
                    && destinationNet != packet.getSourceInterface())) == false) {
                if(myDataLinkManager.isRouterAddress((BACnetAddress)packet.getDestinationAddress())) {
                    processNetworkLayerMessage(packet);
                }
            }
            else {
                // Process the network layer control message.
                if(trace.verbose) trace.info("Processing network layer control message. DNET: " + destinationNet);

                processNetworkLayerMessage(packet);
            }
        }
        // If RoutingTableByte is not present, then we have a regular packet.  So send it to the
        // TSM Layer.
        // If RoutingTableByte is present,then it does not go to the TSM Layer.
        else {
            // No DNET means the packet is for this device directly, so it always goes up to the
            // TSM layer.
            if(destinationNet == -1) {
                // For some reason, this packet does not have a RTB.
                sendToTSMLayer(packet);
            }
            else {
                // Application packets with a DNET go up only for local or global broadcast
                // networks or our own networks. Even then the destination must be empty (a
                // broadcast) or one of our router addresses.
                if((destinationNet == 0 || destinationNet == 0xFFFF) || myDataLinkManager.isRouterNetwork(destinationNet)) {
                    // Route Table.
                    // If the destination address is empty or it is the address of a router, pass it up.
                    if(packet.getDestinationAddress().getLen()  == 0 ||
                            myDataLinkManager.isRouterAddress((BACnetAddress)packet.getDestinationAddress())) {
                        sendToTSMLayer(packet);
                    }
                }
            }
        }
    }
    private boolean shouldRoutePacket(int destinationNet, BACnetPacket p)
    {
        // Routing needs a real remote DNET: not absent (-1), not local (0), and not the interface
        // it came in on. The destination must also not be one of our own addresses. A global
        // 0xFFFF passes, so broadcasts are routed too.
        if(destinationNet != -1
                && destinationNet != 0
                && ((destinationNet == p.getSourceInterface()) == false)
                && myDataLinkManager.isRouterAddress((BACnetAddress)p.getDestinationAddress()) == false) {
            return true;
        }

        return false;
    }
    private boolean routablePacketType(BACnetPacket p) {
        try {
            // Only network layer messages (type 2) are filtered here; every application packet is
            // routable.
            if(p.getPacketType() != 2) {
                return true;
            }
            if(trace.verbose) trace.info(" Packet is NPDU type.");

            byte NPDUType = p.peekByte();

            // The first payload byte is peeked, not read, so the message type stays in the buffer
            // for later processing. Types 18, 19 and 1 are never forwarded.
            if(p.hasMore()
                    && (NPDUType == 18
                    || NPDUType == 19
                    || NPDUType == 1)) {
                if(trace.on) trace.info("Packet is not routable. Not routing. Packet Type: " + NPDUType);
                return false;
            }

            return true;
        }
        catch(CommException e) {
            if(trace.on) {
                trace.error("Could not determine packet type, assuming we should route.");
            }
            // If the type cannot be read, the packet is still routed rather than silently lost.
            return true;
        }
    }
    void addToRoutingTable(BACnetPacket p,BACnetAddress routingAddress)
    {
        // An SNET of 0 carries no routing information, so nothing is learned from it.
        if(((BACnetAddress)p.getSourceAddress()).getNetwork() != 0) {
            if(myProtocol.getDataLinkManager().isRouterNetwork(((BACnetAddress)p.getSourceAddress()).getNetwork()) == false) {
                BACnetRouterAddress routeAddress = new BACnetRouterAddress(routingAddress.getNetwork(), routingAddress.getMacAddress(),
                        NetworkReachability.AVAILABLE.getValue(), 0);

                // Add the route if this is not our address.  We do NOT want our own address.  Network layer will set it
                // when we call e.getAddressBindingTable().addNetBinding(routeAddress, true);
                // Also, get the DataLink corresponding to the sourceInterface of this message, since that is were this message
                // came from.
                BACnetDataLink sourceDataLink = myDataLinkManager.getDataLinkByNetworkNumber(p.getSourceInterface());
                // In UDP case, we should not add route, network layer will add if needed.
                if(sourceDataLink != null && routingAddress.getMacAddress().length == sourceDataLink.getAddress().getMacAddress().length) {
                    myDataLinkManager.addRouteForDatalink(sourceDataLink, routeAddress);
                }

                // The binding is recorded only when the MAC length matches the home data link's
                // address.
                if(routingAddress.getMacAddress().length == getAddress().getMacAddress().length) {
                    myDevice.getAddressBindingTable().addNetBinding(routeAddress, true);
                }

            }
            else {
                // An SNET equal to one of our own networks means the packet looped back through
                // another router, so it is not learned as a route.
                BACnetDataLink sourceDataLink = myDataLinkManager.getDataLinkByNetworkNumber(p.getSourceInterface());
                // A native network reported as a remote source; log it only every 100 occurrences.
                if(sourceDataLink != null) {
                    int datalinkNetwork = ((BACnetAddress)sourceDataLink.getAddress()).getNetwork();
                    int routingNetwork = routingAddress.getNetwork();
                    // crRetries counts these events. The message is logged when the count is 0,
                    // then about every 100 more occurrences (the counter resets once it passes
                    // 100), so the log is not flooded.
                    if(crRetries > 100) {
                        crRetries=0;
                    }
                    if(crRetries==0) {
                        String sourceAddressStr = CommUtility.createMacAddressString(p.getSourceAddress().getMacAddress());
                        String msgOut = "Error: Cannot add native network " + routingNetwork + " to routing table for " + datalinkNetwork + " message SINFO: " + sourceAddressStr + ". Possible circular route.";
                        CommEnvironment.logError(4015,msgOut);
                        if(trace.general) trace.error(msgOut);
                    }
                    crRetries++;
                }
            }
        }
    }


    void routePacket(BACnetPacket packet, int destinationNet, byte bControl) throws CommException {

        // The active data link can be marked non-routable, in which case nothing is forwarded,
        // including broadcasts.
        if(myDataLink.isRoutable() == false) {
            if(trace.detail) trace.info("Dropping packet because current active data link is set to be un-routable");
            statDroppedPacket.mark();
            return;
        }

        // Receive HopCount and previous routing stuff
        if(packet.receivedhopCount == 0 || packet.receivedhopCount == 1) {
            // Trace out the dropped packet for debugging purposes
            trace.info("Dropping packet because receivedhopCount is " + packet.receivedhopCount + ".  DNET=" + destinationNet);
            statDroppedPacket.mark();
            return;
        }

        // Send what we received to the network
        if(destinationNet != 0xFFFF) {
            // Try to send this packet to a single router.
            // Find this destinationNet in our routing table.
            NetworkReachability reachabilityForNetwork = myDataLinkManager.getReachabilityForNetwork(destinationNet);
            switch(reachabilityForNetwork) {
                case AVAILABLE:
                    BACnetDataLink destinationDL = myDataLinkManager.findDataLinkForNetwork(destinationNet);
                    if(destinationDL != null) {
                        // Check for MESSAGE TOO LONG condition
                        if(packet.getBuffer().getBufferSize() > myDevice.getMaxApdu()) {
                            // Send a reject back to the message source.
                            statNetworkError.mark();

                            INetworkServiceInitiator serviceInitiator = myNetworkMessageServer.findRegisteredMessageServiceInitiator(3);
                            serviceInitiator.sendReject(packet, NetworkRejectReason.MESSAGE_TOO_LONG);
                            return;
                        }

                        // In one case, we do not want to send packet out through the DL it came from (Loop Prevention).
                        // Even as a broadcast.
                        // This case occurs when I get a broadcast packet from a DL, but I do not have the route for it,
                        // I will send Who-Is-Router out all of my attached DL's and if I get responses from the originating
                        // one, I know it is broadcast and I do not want to send the packet back to the same place.
                        if(((BACnetAddress)destinationDL.getAddress()).getNetwork() == packet.getSourceInterface()) {
                            if(trace.general) trace.info("Dropping potentially looped packet: " + packet.getSourceAddress() + "->" + packet.getDestinationAddress());
                            statDroppedPacket.mark();
                            return;
                        }

                        if(trace.general) trace.info("Routing to data link: " + packet.getSourceAddress() + "->" + packet.getDestinationAddress());

                        // If this packet is directed for the DL we are routing it to, clear the DESTINATION INFO bit
                        if(destinationNet == ((BACnetAddress)destinationDL.getAddress()).getNetwork() &&
                                packet.getDLDestinationAddress() != null && packet.getDLDestinationAddress().equals(packet.getDestinationAddress())) {
                            bControl &= ~0x20;
                        }
                        // Set the source info for the next hop
                        bControl |= 0x08;

                        // Each send gets its own clone, because writeHeader prepends bytes to the
                        // buffer.
                        BACnetPacket clonePacket = cloneForRouting(packet);

                        destinationDL.send(writeHeader(bControl, clonePacket));
                        return;
                    }
                // The AVAILABLE case falls through to here when no data link is found for an
                // available network, so it is treated like an unknown route.
                case UNDEFINED:
                    // Handle unknown route.
                    handleUnknownRoute(packet, destinationNet);
                    return;
                case BUSY:
                    // Send a busy reject back to the message source
                    statNetworkError.mark();
                    statRouteUnreachable.mark();
                    INetworkServiceInitiator serviceInitiator = myNetworkMessageServer.findRegisteredMessageServiceInitiator(3);
                    serviceInitiator.sendReject(packet, NetworkRejectReason.BUSY);
                    return;
                case IGNORE:
                case DISCONNECTED:
                    // Ignore the packet.
                    statDroppedPacket.mark();
                    return;
            }
        }
        else {
            // Send it out to all attached networks.
            packet.setDestinationAddress(new BACnetAddress(0xFFFF, null));
            packet.setDLDestinationAddress(packet.getDestinationAddress());

            if(trace.detail) trace.info("Routing: " + packet.getSourceAddress() + "->" + packet.getDestinationAddress());
            bControl |= 0x28;

            for(BACnetDataLink dl : myDataLinkManager.getDataLinks()) {
                // If the source interface address is the same as the originating
                // address, don't send it out.
                if(((BACnetAddress)dl.getAddress()).getNetwork() == packet.getSourceInterface()) {
                    continue;
                }

                BACnetPacket clonePacket = cloneForRouting(packet);

                dl.send(writeHeader(bControl, clonePacket));
            }
        }
    }

    @NotNull
    private BACnetPacket cloneForRouting(BACnetPacket p) throws CommException
    {
        // The attributes are copied explicitly, and null is replaced by an empty list because the
        // data link send expects a list.
        BACnetPacket clonePacket = clonePacketAndCopyBuffer(p);
        // in one case attributes were null
        List<DataAttributeProtocol> dataAttributes = p.getDataAttributes();
        if (dataAttributes == null)
            clonePacket.setDataAttributes(Collections.<DataAttributeProtocol>emptyList());
        else
            clonePacket.setDataAttributes(dataAttributes);
        return clonePacket;
    }

    private void sendToTSMLayer(BACnetPacket p) {
        statReceivePacket.mark();

        // As a last resort a missing source is replaced by the address of the arrival interface's
        // data link. If that interface is not a known network, getDataLinkByNetworkNumber may
        // return null here.
        if(p.getSourceAddress() == null) {
            CommEnvironment.logError(0, "Source address is NULL and passing it up to AppLayer!!! " + p.dump(trace));
            p.setSourceAddress(myDataLinkManager.getDataLinkByNetworkNumber(p.getSourceInterface()).getAddress());
        }

        if(trace.detail) trace.info("Sending to TSM: " + p.getSourceAddress() + "->" + p.getDestinationAddress());

        // This is a unicast packet coming back to us.  Thus, the destination address is one of our
        // source addresses.  Then add the network number, since it is going to our application layer, and
        // it will context match the source address.
        if(p.getDestinationAddress() == null) {
            if(trace.general) trace.info("***Router Changing Network.  Set to = " + getMyNetwork() + " -- " + getAddress());
            p.setDestinationAddress(getAddress());
            ((BACnetAddress)p.getDestinationAddress()).setNetwork(getMyNetwork());
        }

        // Send to TSM Layer
        myTSMLayer.processReceived(p);
    }
    // If we received a packet and do not have the route for it, we have no choice but to send out a Who-Is-Router
    // request on all attached DL's and wait for the I-Am-Router-To-Network response.  Then we can send it to that
    // device.
    // If this packet is broadcast and we get the I-Am-Router-To-Network from ourselves, we will not route
    // the packet out that DL and also we will consider it to be broacast.
    void handleUnknownRoute(BACnetPacket p, int destinationNet) throws CommException {
        if(trace.verbose) trace.info("Handle Unknown Route - sends multiple who-is-router.");

        // The resend queue refuses a packet while another one is already waiting for a route. Only
        // the first packet therefore triggers Who-Is-Router; later ones are rejected.
        if(myResendQueue.addToResendQueue(p)) {

            if(trace.general) trace.error("Route not found/looking for route.");
            // Send out a who-is-router
            for(BACnetDataLinkManager.DataLinkInfo dlinfo : myDataLinkManager.getDataLinkInfoList()) {

                if(trace.verbose) trace.info("Unknown Route WhoIsRouter: " + dlinfo.networkNumber);

                // If I received this message ON the network I am sending the WhoIsRouter out, this is of
                // course a broadcast message, I do not want to send the who-is-router out this DL.
                if(dlinfo.getNetworkNumber() == p.getSourceInterface()) {
                    continue;
                }

                myWhoIsRouterService.send(new BACnetPacket(), destinationNet, dlinfo.getNetworkNumber(), dlinfo.getNetworkNumber());
            }
            return;
        }

        // If we get here, then we were not able to add this packet to the resend queue, because
        // we already have a packet in the queue that will cause a Who-Is-Router to be sent at some time.
        // So we will respond to this original packet with a Reject-Message-To-Network response.
        // The source of that message will have to retry for the response.
        if(trace.general) trace.error("Route not found/packet not added to resend queue - sending reject to " + destinationNet);

        // So set this packet to go back to the source.
        p.setDestinationAddress(p.getSourceAddress());
        // We can not continue - send a reject.
        statNetworkError.mark();
        statRouteNotFound.mark();

        sendRejectToNetwork(p, destinationNet);
    }
    protected void processNetworkLayerMessage(BACnetPacket p) {

        // Only if this is a network router will it process these network messages
        if(myProtocol.getStackType() == BACnetStackType.ROUTER_BACNETSTACK) {
            try {
                // statistics
                myProtocol.getStatGroup().addIn(p.getBuffer().getBufferSize());
                statReceiveNetworkPacket.mark();

                myNetworkMessageServer.processMessage(p);
            }
            catch(CommException e) {
                if(trace.general) trace.error("Error occured while processing network layer message", e);
                e.logError("Unexpected data from module " + p.getSourceAddress() + ".  Failure Reason: bad network layer message: " + e.getReason());
            }
        }
        else {
            // If this BACnet ROUTER stack is acting as a device, then it will not
            // process these messages, but teh stack should throw them out.
            if(trace.general) trace.info("Works as a Device, it doesn't process Network Messages.");
            statDroppedPacket.mark();
        }
    }
    public void processOutgoingMessage(Packet genericPacket) {
        BACnetPacket p = (BACnetPacket)genericPacket;

        if(trace.detail) trace.info("Outgoing: " + p.getSourceAddress() + "->" + p.getDestinationAddress());

        byte control=0;
        int destinationNetwork=-1;

        // When we send the packet, we will have the attributes, we need to keep a copy of them
        // to put into the returned packet.
        p.getBuffer().captureContext();
        // The source is saved before it can be replaced with our address, so the code below can
        // tell whether the packet was locally originated (source was null).
        Address originalSourceAddress = p.getSourceAddress();

        // This is an outgoing packet, so we need to prepare it to be sent out.
        p.setOutgoing_pkt(true);

        // Now we can put the Destination Info into the correct bit of the control depending on the
        // destination of this packet.
        if(p.getDestinationAddress() != null) {
            destinationNetwork = ((BACnetAddress)p.getDestinationAddress()).getNetwork();
        }

        // Find out if we need to put the source and hop count into the NPCI
        if(p.getSourceAddress() != null) {
            int sourceNetwork = ((BACnetAddress)p.getSourceAddress()).getNetwork();
            int homeNetwork = getMyNetwork();

            if(p.getDLDestinationAddress() != null) {
                // When a data link destination is set it decides the network, overriding the
                // network of the final destination.
                destinationNetwork = ((BACnetAddress)p.getDLDestinationAddress()).getNetwork();
            }

            // Source info goes in only when leaving the source network, and never for SNET 0.
            if(destinationNetwork != sourceNetwork && (sourceNetwork != 0)) {
                // Add source in only if not ALL DL networks or non-our network
                // In other words, add source in if:
                //    1.  We are NOT going to the router
                //    2.  The source network is not ALL DL (0)
                //    3.  The source network is not a router/NST network, or it is a NST network, but
                //        it is OUR network number.

                if((myDataLinkManager.isRouterNetwork(sourceNetwork) == false)
                        || ((homeNetwork == sourceNetwork
                        && (homeNetwork != p.getSourceInterface() && homeNetwork != destinationNetwork)))) {
                    if(trace.detail) trace.info("myNetwork: " + homeNetwork + " SourceNetwork: " + sourceNetwork + " DestinationNetwork: " + destinationNetwork);
                    control |= 0x08;
                }
            }
        }
        else { // source is null
            // Even though we may disallow sending broadcasts from this device, 
            // this is how the router sends global, network and local broadcast messages
            if (determineIfBroadcast(p))
                statSourcedBroadcastPacket.mark();
            else
                statSourcedUnicastPacket.mark();
            // A locally originated packet gets the home data link address as its source, so it is
            // counted as sourced broadcast or unicast before being stamped.
            p.setSourceAddress(getAddress());
        }

        // Continue with normal of BACnet NPCI
        if(p.getPacketType() == 2) {
            control |= 0x80;
            myProtocol.getStatGroup().addOut(p.getBuffer().getBufferSize());
            statSendNetworkPacket.mark();
        }
        else {
            statSendPacket.mark();
        }

        if(p.getDataExpectingReply()) {
            control |= 0x04;
        }

        if ((getAddress() != null) && (p.getDestinationAddress() != null)) {
                    if (trace.verbose) trace.info("Outgoing message. My address is " +
                            getAddress().toString(MediaType.UNKNOWN) + " destination is " +
                            p.getDestinationAddress().toString(MediaType.UNKNOWN));

        }

        // Find out if this packet is broadcast
        p.setBroadcast(determineIfBroadcast(p));
        if (p.isBroadcast())
            statBroadcastPacket.mark();

        // Process packets that are intend for the stack to consume in our process
        // If this packet is intended FOR us, and our datalink is not an RouterNetworkdataLink,
        // then we do not send it out to the DataLink
        if((myDataLinkManager.isRouterAddress((BACnetAddress)p.getDestinationAddress()) == true && !myDataLink.isRnet())
                || isBroadcastToThisDevice(p) == true){
            if(trace.detail) trace.info("Message is directed to me. My address is "
                    + getAddress().toString(MediaType.UNKNOWN)
                    + " destination is " + p.getDestinationAddress().toString(MediaType.UNKNOWN));

            // If we are routing to ourselves, just process the message.
            if(postToOurselves(p) == true) {
                return;
            }
        }


        if(destinationNetwork != 0 && destinationNetwork != 0xFFFF && destinationNetwork != -1) {
            //if I know where to send packet, send it;
            //otherwise, check the router table for sending who-is-router.
            NetworkReachability reachabilityForNetwork = myDataLinkManager.getReachabilityForNetwork(destinationNetwork);

            switch(reachabilityForNetwork) {
                case UNDEFINED:
                    // Handle unknown route.

                    // Before calling handleUnknownRoute, which will send all the who-is-routers out and potentially
                    // come back as a broadcast to ourselves.  The network layer will call sendToTsmLayer() and
                    // pass the DLD address to the appLayer, it compares it to the LocalDevice's address and it fails,
                    // we lock up!!!!!
                    // We do not need to completely clear the packet as that would destroy associated data stuff, so
                    // just clear the source.  If ourselves use the address of the original source
                    if(originalSourceAddress == null && p.getSourceAddress().equals(getAddress())) {
                        p.setSourceAddress(null);
                    }

                    try {
                        // A resent Reject-Message-To-Network for a network that is still unknown
                        // is dropped; otherwise rejects could keep generating more Who-Is-Router
                        // rounds.
                        if( p.getResendFlag() && isRejectMessageToNetwork(p) ){
                            if(trace.general) trace.info("Reject Message in output UNDEFINED.");
                            statDroppedPacket.mark();
                            return;
                        }
                        handleUnknownRoute(p, destinationNetwork);
                    }
                    catch(CommException e) {  }
                    return;
                // BUSY falls through to the ignore cases, so the outgoing packet is dropped
                // without sending a reject.
                case BUSY:
                    // todo should we cache the packet and only retry on certain responses?
                case IGNORE:
                case DISCONNECTED:
                    // Ignore the packet.
                    return;
            }

        }
        // Get here only if we found the router in the routing table and it set to the BACnet device.

        if(p.getDLDestinationAddress() != null) {
            destinationNetwork = ((BACnetAddress)p.getDLDestinationAddress()).getNetwork();
        }

        // The data link may be null. The send further down then falls back to the active data
        // link.
        BACnetDataLink destDataLink = myDataLinkManager.findDataLinkForNetwork(destinationNetwork, false);

        // ALl of these options except for one always set the DLDestinationAddress.
        if(destinationNetwork != -1 && destinationNetwork != 0xFFFF
                && (myDataLinkManager.isRouterNetwork(destinationNetwork) == false
                || p.getDestinationAddress().getLen() != 0)) {

            // Do any other change specific packet options.  This is outside of the virtual router!
            // DL specific - before setting - make sure it is not meant for us!
            if(isNonLocalTraffic(destDataLink, destinationNetwork) == true) {
                if(trace.detail) trace.info("Traffic is Non local. DNET: " + destinationNetwork + " myNet: " + getMyNetwork());

                // The packet is not meant for the DataLink it is going out on.
                // Get the address for the NETWORK NUMBER of the destination.
                p.setDLDestinationAddress(destDataLink.getRoutingTable().getRoute(destinationNetwork));
                if(p.getDLDestinationAddress() == null) {
                    BACnetAddress netBinding = myDevice.getAddressBindingTable().getNetBinding(destinationNetwork, 0);
                    if(netBinding == null) {
                        netBinding = new BACnetAddress(destinationNetwork, p.getDestinationAddress().getMacAddress());

                        if(trace.general) trace.error("GetRouterAddress failed. We will not use the router but send it directly.");
                        CommEnvironment.logError(4015, "Could not get router address.  Sending message directly to " + netBinding.toString(MediaType.UNKNOWN));
                    }
                    p.setDLDestinationAddress(netBinding);
                }

            }
            else {
                // The packet is meant for the destination DL, just send it out to it.
                if(trace.detail) trace.info("Traffic is local. DNET: " + destinationNetwork + " myNet: " + getMyNetwork());
                // ????? TODO: WhoIsRouter I am adding this before calling writeHeader 
                //But I am not sure that it is correct
                p.setDLDestinationAddress(new BACnetAddress(destinationNetwork, p.getDestinationAddress().getMacAddress()));
            }

        }
        else {
            // We are broadcasting, do any scrubbing for this type of traffic
            p.setDLDestinationAddress(new BACnetAddress(0xFFFF, null));
        }
        // Find out if we are sending to a NON-Local traffic.  Spec says we should either set the DESTINATION INFO bit
        // if we are sending to a NON LOCAL network or a broadcast across ALL networks.
        if(destinationNetwork != 0xFFFF && destinationNetwork != -1) {
            // If we are going to the router, we need to put the Destination INFO in.
            // DestinationNetwork must NOT be equal ourselves.
            if(isNonLocalTraffic(destDataLink, destinationNetwork) == true) {
                // Put the destination byte in.
                control |= 0x20;
            }

            BACnetPacket sendPacket = writeHeader(control, p);
            if(trace.verbose) trace.info("Outgoing DL Send: " + sendPacket.getSourceAddress() + "->" + sendPacket.getDestinationAddress()
                    + " DLdestination: " + sendPacket.getDLDestinationAddress() + " DL: " + destDataLink);
            if(destDataLink != null) {
                destDataLink.send(sendPacket);
            }
            else {
                myDataLink.send(sendPacket);
            }
        }
        else {
            if(trace.detail) trace.info("Routing: " + p.getSourceAddress() + "->" + p.getDestinationAddress());

            // Global Broadcast here.
            p.setDestinationAddress(new BACnetAddress(0xFFFF, null));
            control |= 0x20;

            //this is directed to device from the client or server.
            //if message is sent in client tomcat,
            //it delegates to localhost tomcat server and then the message
            //comes around to this tomcat server. NetworkLayerServer is disallowed
            //to process Global Broadcast if it gets to it from localhost client.
            //If query whois is sent from server server is allowed to process the response.
            if(p.isFromServer() || p.getPacketType() != 1) {
                BACnetPacket resultPacket = writeHeader(control, p);

                // todo consider disabling broadcasts here for a BACnet device acting as a router.
                myDataLink.send(resultPacket);
            }
            else { // this is indeed client request.
                handleClientGlobalBroadcast(p, control);
            }
        }
    }

    void handleClientGlobalBroadcast(BACnetPacket p, byte control){
        // todo make a receiver for a device to take control of
        //this scenario happens on a client for a foreign datalink. Need client to get response as well.
        for(BACnetDataLink dl : myDataLinkManager.getDataLinks()) {
            // Each data link gets its own clone because writeHeader changes the buffer. Source
            // info is left out on the data link whose own address is the packet's source.
            BACnetPacket clonePacket = (BACnetPacket)p.clone();

            //set DL address as duplication source.
            byte cloneControl = control;
            if(!clonePacket.getSourceAddress().equals(dl.getAddress())) {
                cloneControl |= 0x08;  // SEND SOURCE
            }
            else {
                cloneControl &= ~0x08;
            }
            writeHeader(cloneControl, clonePacket);
            if(trace.verbose) trace.info("Outgoing Global Send: " + dl.toString() + " Control: " + cloneControl);
            //send message.
            dl.send(clonePacket);
        }
    }

    boolean postToOurselves(BACnetPacket packet) {
        BACnetPacket localPacket = packet;

        // A broadcast is cloned so the copy posted locally does not change the packet that will
        // still be sent out.
        if(packet.isBroadcast()) {
            // If this packet is broadcast, we need to clone it to postTOurselves
            localPacket = (BACnetPacket)packet.clone();
        }

        // Process the packet and send it up to the appLayer, if the packet is confirmed.
        // If the packet is some sort of fail or complex ACK, it will have already been filtered out and
        // should not be processed to appLayer
        if(localPacket.getPacketType() == 1) {
            localPacket.setOutgoing_pkt(false);
            if(localPacket.isBroadcast()) {
                // A locally posted broadcast gets its sender as its destination, in the same way
                // incoming packets without DNET do.
                localPacket.setDestinationAddress(localPacket.getSourceAddress());
            }
            statReceivePacket.mark();

            myTSMLayer.processReceived(localPacket);
        }
        else if(localPacket.getPacketType() == 2) {
            statReceiveNetworkPacket.mark();

            processNetworkLayerMessage(localPacket);
        }
        // NO other packet types should get posted

        // A broadcast still has to be sent out after being posted locally.
        if(localPacket.isBroadcast() == false) {
            return true;
        }
        return false;
    }

    private boolean isRejectMessageToNetwork(BACnetPacket packet){
        if( packet.getPacketType() == 2){
            try {
                // Type 3 is the reject message; peekByte leaves the buffer position unchanged.
                if( packet.peekByte() == 3)  {
                    return true;
                }
            } catch (CommException e) {
                //log error message here, at least child thread should know that something failed.
                if(trace.general) trace.error("Can't determine if this is a reject to network message.  Continuing with resend queue process. ");
            }  
        }
        return false;
    }

    // After our routing byte is generate in the header, we insert addresses, it will change the
    // pointing position.
    private BACnetPacket writeHeader(byte control, BACnetPacket packet) {

        // Insert the hopcount, if we have DINFO present.
        if((control & 0x20) != 0) {
            // First decrement the receivedHopCount, then insert it.
            packet.setReceivedHopCount((byte) (packet.getReceivedHopCount() - 1));
            packet.writeHeaderByte(packet.getReceivedHopCount());
        }

        // Next put in the Source address, if we have the bit set
        if((control & 0x08) != 0) {
            writeNpciAddress(packet, (BACnetAddress) packet.getSourceAddress());
        }

        // Then put in the destination stuff
        if((control & 0x20) != 0) {
            writeNpciAddress(packet, (BACnetAddress) packet.getDestinationAddress());
        }
        // Then the control
        packet.writeHeaderByte(control);

        // THen the version
        packet.writeHeaderByte((byte) 1);

        // Find out if this packet is broadcast
        packet.setBroadcast(determineIfBroadcast(packet));

        return packet;
    }
    private boolean determineIfBroadcast(BACnetPacket packet) {
        // We set the destination net of the packet as 0xFFFF, then we know to check below
        if(packet.getDestinationAddress() == null) {
            // A null destination is replaced by a global broadcast address, which changes the
            // packet itself.
            packet.setDestinationAddress(new BACnetAddress(0xFFFF, null));
            return true;
        }

        int destinationNet = ((BACnetAddress)packet.getDestinationAddress()).getNetwork();
        return determineIfBroadcastInternal(destinationNet, packet.getDestinationAddress().getLen(), myDataLinkManager.isRouterNetwork(destinationNet));
    }
    /**
     * -1 is treated as 0xFFFF, and any of our own networks counts as local (0). A broadcast is
     * then either of those with an empty MAC. For example, network 0xFFFF with MAC length 0 is a
     * global broadcast, while network 5 with MAC length 0 is not, unless 5 is one of our networks.
     */
    boolean determineIfBroadcastInternal(int destNet, int macLength, boolean isRouterNetwork) {
        if(destNet == -1) {
            destNet = 0xFFFF;
        }
        if(isRouterNetwork) {
            destNet = 0x0000;
        }

        boolean globalBroadcast = (destNet == 0xFFFF && macLength == 0);
        boolean localBroadcast = (destNet == 0x0000 && macLength == 0);

        return globalBroadcast || localBroadcast;
    }

    protected BACnetAddress getAddress() {
        // The home data link supplies this router's own address and network number, so calls fail
        // if no home data link exists.
        Address address = myDataLinkManager.getHomeDataLink().getAddress();
        return (BACnetAddress)address;
    }

    public int getMyNetwork() {
        return getAddress().getNetwork();
    }

    /**
     * 0xFFFF is always non-local and 0 is always local. Otherwise traffic is non-local when the
     * network differs from the destination data link's network, or from the home network if there
     * is no data link.
     */
    private boolean isNonLocalTraffic(BACnetDataLink destDataLink, int netNumber) {
        // going to all networks is non-local traffic, network 0 is local
        if(netNumber == 0xFFFF) {
            return true;
        }
        if(netNumber == 0) {
            return false;
        }
        if(destDataLink == null) {
            return getMyNetwork() != netNumber;
        }
        else {
            return (((BACnetAddress)destDataLink.getAddress()).getNetwork()) != netNumber;
        }
    }

    public NetworkMessageServer getNetworkMessageServer() {
        return myNetworkMessageServer;
    }

    private boolean isBroadcastToThisDevice(BACnetPacket packet) {
        return isBroadcastToThisDeviceInternal(packet.getPacketType(), packet.isBroadcast());
    }
    boolean isBroadcastToThisDeviceInternal(int packetType, boolean packetBroadcast) {
        //this is directed to device from the server.

        if(packetType == 1) {
            return packetBroadcast == true ? true:false;
        }
        return false;
    }
    public void sendWhoIsRouter(int destinationNetwork) {
        // Send out a who-is-router, globally if no network is given,
        // otherwise to each attached data link.

        if(destinationNetwork == -1) {
            sendWhoIsRouter(new BACnetAddress(0xFFFF, null), destinationNetwork);
            return;
        }
        else {
            for(BACnetDataLinkManager.DataLinkInfo dlinfo : myDataLinkManager.getDataLinkInfoList()) {
                if(trace.verbose) trace.info("Send WhoIsRouter to each attached DL: " + dlinfo.networkNumber);

                sendWhoIsRouter(new BACnetAddress(dlinfo.networkNumber, null), destinationNetwork);
            }
        }
    }
}
