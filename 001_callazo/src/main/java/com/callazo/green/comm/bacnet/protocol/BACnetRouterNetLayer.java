/*
 * Acts as the network layer of a BACnet router. It reads the NPCI header of each incoming packet
 * and decides whether to pass it up to the TSM layer, hand it to the network message server,
 * forward it on another attached data link, or drop it. For outgoing packets it builds the header
 * and picks the data link to send on. init must run before any traffic, because it copies the
 * protocol's data link manager, TSM layer and device into fields and registers the network message
 * executors and initiators that later steps look up by number. Source information on incoming
 * packets feeds the data link routing tables and the device's address binding table, which the
 * outgoing path then reads; packets for unknown networks go to a resend queue while Who-Is-Router
 * requests go out.
 */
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
 * Uses the inherited fields myProtocol, myDataLink, myTSMLayer and myDevice and the base
 * statistics (statReceivePacket, statSendPacket and others), all of which init and
 * createStatistics fill in.
 */
public class BACnetRouterNetLayer extends BACnetNetLayer {
    /**
     * Its general, detail, verbose and on flags gate the trace output in every method; errors that
     * must always be recorded go through CommEnvironment.logError or CommException.logError
     * instead.
     */
    private static final CJTrace trace = new CJTrace(BACnetRouterNetLayer.class);

    /**
     * Answers every routing question here: which networks and addresses belong to the router,
     * routes, reachability, and the data link for a network number.
     */
    private BACnetDataLinkManager myDataLinkManager;
    /**
     * Dispatches incoming network layer messages to the registered executors and holds the
     * initiators that findRegisteredMessageServiceInitiator looks up by number.
     */
    private NetworkMessageServer myNetworkMessageServer;

    /**
     * Kept in a field as well as registered, because handleUnknownRoute sends through it directly.
     */
    private WhoIsRouterServiceInitiate myWhoIsRouterService;

    private static final int RESEND_TIME = 3;

    /**
     * init always creates a new queue, so a queue set before init is replaced; only a call after
     * init keeps the given queue.
     */
    void setResendQueue(BACnetResend newQueue) {
        this.myResendQueue = newQueue;
    }

    /**
     * Holds packets for networks with no known route while Who-Is-Router requests are out; its
     * resendQueue size is exposed as the resend.queue gauge.
     */
    private BACnetResend myResendQueue;

    /**
     * Marked in processIncomingMessage before routePacket runs, so it also counts packets that
     * routePacket then drops.
     */
    private IStackMeterStatistic statRoutePacket;  // only routed packets reported here
    /**
     * Marked for a bad version byte, hop counts of 0 or 1, non-routable links, looped packets,
     * disconnected or ignored networks, and network messages received while not running as a
     * router.
     */
    private IStackMeterStatistic statDroppedPacket;
    /**
     * Marked for busy networks, packets larger than the device's max APDU, and routes that cannot
     * be found.
     */
    private IStackMeterStatistic statNetworkError;
    /**
     * Marked only when the resend queue refuses a packet and a reject is sent back.
     */
    private IStackMeterStatistic statRouteNotFound;
    private IStackMeterStatistic statRouteUnreachable;

    /* outgoing packets that had no source address set, i.e. generated at the router,
       split into broadcasts and unicasts */
    private IStackMeterStatistic statSourcedBroadcastPacket;
    /**
     * Marked in processOutgoingMessage only when the packet had no source address.
     */
    private IStackMeterStatistic statSourcedUnicastPacket;

    // throttles the circular route error message
    private int crRetries = 0;

    /**
     * Copies the protocol's collaborators into fields, then builds the message server, registers
     * the executors for incoming network messages and the initiators for outgoing ones, starts the
     * initiators, and creates the resend queue; super.init() runs last, after all router state is
     * in place.
     */
    @Override
    public void init(BACnetProtocol protocol) {
        this.myProtocol = protocol;
        this.createStatistics(myProtocol.getStatisticsFactory());
        this.myDataLink = protocol.getDataLink();
        this.myDataLinkManager = protocol.getDataLinkManager();
        this.myTSMLayer = protocol.getTSMLayer();
        this.myDevice = protocol.getDevice();
        myNetworkMessageServer = new NetworkMessageServer();

        // register networking message service executors
        myNetworkMessageServer.registerServiceExecutor(WhoIsRouterServiceExecuteFactory.createWhoIsRouterServiceExecute(this, myProtocol));
        myNetworkMessageServer.registerServiceExecutor(IAmRouterServiceExecuteFactory.createIAmRouterServiceExecute(this, myProtocol));
        myNetworkMessageServer.registerServiceExecutor(WhatIsNetworkNumberServiceExecuteFactory.createWhatIsNetworkNumberServiceExecute(this, myProtocol));
        myNetworkMessageServer.registerServiceExecutor(NetworkNumberIsServiceExecuteFactory.createNetworkNumberIsServiceExecute(this, myProtocol));
        myNetworkMessageServer.registerServiceExecutor(RejectMessageToNetworkServiceExecuteFactory.createRejectMessageToNetworkServiceExecute(this, myProtocol));

        // The availability executor is created twice, once with 4 and once with 5, so each of
        // those two values gets its own registered handler.
        myNetworkMessageServer.registerServiceExecutor(
                RouterAvailabilityToNetworkServiceExecuteFactory.
                        createRouterAvailableToNetworkServiceExecute(this, myProtocol, 4));
        myNetworkMessageServer.registerServiceExecutor(
                RouterAvailabilityToNetworkServiceExecuteFactory.
                        createRouterAvailableToNetworkServiceExecute(this, myProtocol, 5));

        myNetworkMessageServer.registerServiceExecutor(RouterPortInfoServiceExecuteFactory.createRouterPortInfoServiceExecute(this, myProtocol));
        myNetworkMessageServer.registerServiceExecutor(new PortInfoPortResponseServiceExecute(this));

        // register networking service initiators
        this.myWhoIsRouterService = WhoIsRouterServiceInitiateFactory.createWhoIsRouterServiceInitiate(this, myProtocol);
        myNetworkMessageServer.registerServiceInitiator(myWhoIsRouterService);
        myNetworkMessageServer.registerServiceInitiator(IAmRouterServiceInitiateFactory.createIAmRouterServiceInitiate(this, myProtocol));
        myNetworkMessageServer.registerServiceInitiator(NetworkNumberIsServiceInitiateFactory.createNetworkNumberIsServiceInitiate(this, myProtocol));
        myNetworkMessageServer.registerServiceInitiator(RejectMessageToNetworkServiceInitiateFactory.createRejectMessageToNetworkServiceInitiate(this, myProtocol));
        // Like the executors, the availability initiator is registered once for 4 and once for 5.
        myNetworkMessageServer.registerServiceInitiator(RouterAvailabilityToNetworkServiceInitiateFactory.createRouterAvailableToNetworkServiceInitiate(this, myProtocol, 4));
        myNetworkMessageServer.registerServiceInitiator(RouterAvailabilityToNetworkServiceInitiateFactory.createRouterAvailableToNetworkServiceInitiate(this, myProtocol, 5));

        // Paired with stopInitiators in close.
        myNetworkMessageServer.startInitiators();
        // The queue receives this layer as its third argument; RESEND_TIME is passed through
        // unchanged.
        this.myResendQueue = new BACnetResend(RESEND_TIME, "Non-routable Message queue", this);
        super.init();
    }

    /**
     * Creates the base statistics first, then the router meters under a "router" sub-factory, so
     * every stat field is set before any packet can mark one.
     */
    @Override
    void createStatistics(IStackStatisticsFactory factory) {
        super.createStatistics(factory);
        IStackStatisticsFactory routerFactory = factory.createFactory("router");

        this.statRoutePacket = routerFactory.createMeterStatistic("route");
        this.statDroppedPacket = routerFactory.createMeterStatistic("dropped");
        this.statNetworkError = routerFactory.createMeterStatistic("error");
        this.statRouteNotFound = routerFactory.createMeterStatistic("route_not_found");
        this.statRouteUnreachable = routerFactory.createMeterStatistic("route_unreachable");
        this.statSourcedBroadcastPacket = routerFactory.createMeterStatistic("sourced_broadcast");
        this.statSourcedUnicastPacket = routerFactory.createMeterStatistic("sourced_unicast");
        
        // add gauge for resend.queue size
        routerFactory.createGaugeStatistic("resend.queue", () -> (long) myResendQueue.resendQueue.size());
    }

    @Override
    public void close() {
        // Initiators started in init are stopped before the base layer closes.
        myNetworkMessageServer.stopInitiators();
        super.close();
    }

    @Override
    public void processIncomingMessage(Packet genericPacket) {
        boolean routePacket = false;
        BACnetPacket p = (BACnetPacket) genericPacket;

        // Saved before the source address is replaced by the effective source further down.
        p.receivedSource = (BACnetAddress) p.getSourceAddress();

        if (trace.detail) {
            trace.info("Incoming: " + p.getSourceAddress() + "->" + p.getDestinationAddress());
        }

        // Marks the packet as incoming; the outgoing path sets the same flag to true.
        p.setOutgoing_pkt(false);

        try {
            p.getBuffer().captureContext();

            // Only NPCI version 1 is accepted; any other value counts as dropped and the rest of
            // the packet is never read.
            int version = p.readByte();
            if (version != 1) {
                statDroppedPacket.mark();
                return;
            }
            // Bits tested below follow the BACnet NPCI control octet: 0x80 network layer message,
            // 0x20 destination specifier present, 0x08 source specifier present, 0x04 expecting
            // reply.
            byte bControl = p.readByte();  //Control byte
            BACnetAddress ncpiAddress = null;

            // neither destination nor source specifier present
            if ((bControl & 0x28) == 0) {
                // Only a packet with neither specifier is flagged local; one carrying just a
                // source specifier is not.
                p.setLocal_packet(true);
            }

            // -1 stands for no destination specifier; shouldRoutePacket never routes it, and
            // processPacketInternally always passes it up.
            int destinationNet = -1;
            if ((bControl & 0x20) != 0) {
                // The DNET address replaces the packet's destination address, so later checks
                // compare against the remote network and MAC rather than the data-link
                // destination.
                ncpiAddress = p.readNpciAddress();
                p.receivedDInfo = ncpiAddress;
                p.setDestinationAddress(ncpiAddress);

                destinationNet = ncpiAddress.getNetwork();
                if (trace.verbose) {
                    trace.info("DNET is present. DestinationNet = " + destinationNet);
                }
            }

            // No DNET means the data-link destination is the sender; a DNET on one of the router's
            // own networks is delivered to the NPCI address itself; any other DNET goes to the
            // router found for it, and if none is found the data-link destination is left
            // unchanged.
            if (ncpiAddress == null) {
                // it is NOT present, so assume it's the same as the source address
                p.setDLDestinationAddress(p.getSourceAddress());
            } else if (myDataLinkManager.isRouterNetwork(destinationNet)) {
                p.setDLDestinationAddress(ncpiAddress);
            } else {
                BACnetRouterAddress routerAddress = myDataLinkManager.findRouteForNetwork(destinationNet);

                if (routerAddress != null) {
                    p.setDLDestinationAddress(routerAddress);
                }
            }

            if ((bControl & 0x08) != 0) {
                p.receivedSInfo = p.readNpciAddress();

                // The effective source comes from the data link in use and supplies the network
                // part of the learned route.
                Address effectiveSource = myDataLink.getEffectiveSourceAddress(p.receivedSInfo);

                /* The routing address is the datalink address in the right network plus the original remote mac address */
                BACnetAddress routingAddress = new BACnetAddress(((BACnetAddress) effectiveSource).getNetwork(), p.getSourceAddress().getMacAddress());
                // Must follow the line above, which still needs the frame's original MAC from
                // getSourceAddress.
                p.setSourceAddress(effectiveSource);

                if (trace.verbose) {
                    trace.info("Source is present on incoming packet.  EffectiveSource=" + effectiveSource.toString());
                }
                // addToRoutingTable reads the source address set just above, so its network checks
                // use the effective source's network, the same network held in routingAddress.
                addToRoutingTable(p, routingAddress);
            }

            if ((bControl & 0x04) != 0) {
                p.setDataExpectingReply(true);
            }
            // The hop count follows both addresses on the wire and is only present with a DNET;
            // packets without one keep whatever hop count they already had.
            if ((bControl & 0x20) != 0) {
                // get next 8 bits
                p.setReceivedHopCount(p.readByte());
            }
            // Type 2 marks a network layer message; the type is left unchanged when the bit is
            // clear.
            if ((bControl & 0x80) != 0) {
                p.setPacketType(2);
            }

            // A packet is forwarded only if it is addressed to another network and its message
            // type may leave this router.
            if (shouldRoutePacket(destinationNet, p)) {
                if (routablePacketType(p)) {
                    routePacket = true;
                }
            }

            // Local handling runs first and gets the routing decision, so it works on a clone when
            // the packet is also forwarded and routePacket keeps the original.
            processPacketInternally(bControl, destinationNet, p, routePacket);

            if (routePacket) {
                statRoutePacket.mark();
                routePacket(p, destinationNet, bControl);
            }
        } catch (CommException e) {
            String msg = "Error occurred while processing incoming message from module " + p.getSourceAddress() +
                    ".  Message ignored.";
            if (trace.general) {
                trace.error(msg, e);
            }
            e.logError(msg);
            if (trace.verbose) {
                trace.info("NL.processIncomingMessage Error:" + e + " " + p.dump(trace));
            }
        }
    }

    /**
     * Network layer messages are handled when there is no DNET, the DNET is global (65535), or the
     * DNET is one of the router's networks with an empty destination MAC and is not the network
     * the packet came in on; otherwise only when addressed to a router address. Application
     * packets go to the TSM layer when there is no DNET, or when the DNET is 0, 65535 or a router
     * network and the destination is a broadcast or a router address. Anything else is left to
     * routing alone.
     */
    private void processPacketInternally(byte bControl, int destinationNet, BACnetPacket packet, boolean routePacket) {
        if ((bControl & 0x80) != 0) {
            if (destinationNet == -1
                    || destinationNet == 65535
                    || (myDataLinkManager.isRouterNetwork(destinationNet)
                    && (packet.getDestinationAddress() == null || packet.getDestinationAddress().getLen() == 0)
                    && destinationNet != packet.getSourceInterface())) {
                if (trace.verbose) {
                    trace.info("Processing network layer control message. DNET: " + destinationNet);
                }
                processNetworkLayerMessage(routePacket ? (BACnetPacket) packet.clone() : packet);
            } else {
                // Check to see if it's a message to ourselves.
                if (myDataLinkManager.isRouterAddress((BACnetAddress) packet.getDestinationAddress())) {
                    processNetworkLayerMessage(routePacket ? (BACnetPacket) packet.clone() : packet);
                }
            }
        } else {
            if (destinationNet == -1) {
                // no DNET: always send this up
                sendToTSMLayer(routePacket ? (BACnetPacket) packet.clone() : packet);
            } else if ((destinationNet == 0 || destinationNet == 65535 || myDataLinkManager.isRouterNetwork(destinationNet))
                    && (packet.getDestinationAddress().getLen() == 0 || myDataLinkManager.isRouterAddress((BACnetAddress) packet.getDestinationAddress()))) {

                // a broadcast to one of our networks, or directed to our own address
                sendToTSMLayer(routePacket ? (BACnetPacket) packet.clone() : packet);
            }
        }
    }

    /**
     * Example: a packet arriving on network 1 with DNET 5 is routed, while one with DNET 1 or DNET
     * 0 is not. DNET 65535 passes and is handled as a global broadcast in routePacket.
     */
    boolean shouldRoutePacket(int destinationNet, BACnetPacket p) {
        // route only when there is a remote DNET that is not the source interface
        // and the packet is not addressed to us.
        return destinationNet != -1 && destinationNet != 0 && destinationNet != p.getSourceInterface() && !myDataLinkManager.isRouterAddress((BACnetAddress) p.getDestinationAddress());
    }

    /**
     * Only network layer messages are filtered: the first payload byte is peeked without consuming
     * it, and types 18, 19 and 1 stay on this router when hasMore reports data. Application
     * packets are always routable, and a failed peek is treated as routable.
     */
    private boolean routablePacketType(BACnetPacket p) {
        try {
            if (p.getPacketType() == 2) {
                if (trace.verbose) {
                    trace.info(" Packet is NPDU type.");
                }
                byte NPDUType = p.peekByte();
                if (p.hasMore()) {
                    if ((NPDUType == 18) || (NPDUType == 19) ||
                            (NPDUType == 1)) {
                        if (trace.on) {
                            trace.info("Packet is not routable. Not routing. " +
                                    "Packet Type: " + NPDUType);
                        }
                        return false;
                    }
                }
            }
            return true;
        } catch (CommException e) {
            if (trace.on) {
                trace.error("Could not determine packet type, assuming we should route.");
            }
            return true;
        }
    }

    /**
     * Nothing is learned from a source on network 0. A foreign source network becomes an AVAILABLE
     * route for the data link the packet came in on, if the route MAC has that link's MAC length,
     * and a net binding in the device's table, if it has the home address's MAC length. Example: a
     * 1-byte MAC route is not added to a link whose own MAC is 6 bytes.
     */
    void addToRoutingTable(BACnetPacket p, BACnetAddress routingAddress) {
        if (((BACnetAddress) p.getSourceAddress()).getNetwork() != 0) {
            if (!myProtocol.getDataLinkManager().isRouterNetwork(((BACnetAddress) p.getSourceAddress()).getNetwork())) {
                BACnetRouterAddress routeAddress = new BACnetRouterAddress(routingAddress.getNetwork(),
                        routingAddress.getMacAddress(),
                        NetworkReachability.AVAILABLE.getValue(),
                        0);

                BACnetDataLink sourceDataLink = myDataLinkManager.getDataLinkByNetworkNumber(p.getSourceInterface());

                if ((sourceDataLink != null) && (routingAddress.getMacAddress().length == sourceDataLink.getAddress().getMacAddress().length)) {
                    myDataLinkManager.addRouteForDatalink(sourceDataLink, routeAddress);
                }
                if (routingAddress.getMacAddress().length == this.getAddress().getMacAddress().length) {
                    myDevice.getAddressBindingTable().addNetBinding(routeAddress, true);
                }
            } else {
                /* the SINFO network is one of our own networks: possible circular route.
                 * The error is logged only once per batch of retries. */
                BACnetDataLink sourceDataLink = myDataLinkManager.getDataLinkByNetworkNumber(p.getSourceInterface());

                if (sourceDataLink != null) {
                    int datalinkNetwork = ((BACnetAddress) sourceDataLink.getAddress()).getNetwork();
                    int routingNetwork = routingAddress.getNetwork();
                    String msgOut;

                    // crRetries is logged at 0 and reset once it passes 100, so the error appears
                    // on the 1st, 102nd, 203rd occurrence and so on, once per 101 circular-route
                    // packets.
                    if (crRetries > 100) crRetries = 0;
                    if (crRetries == 0) {
                        String sourceAddressStr = CommUtility.createMacAddressString(p.getSourceAddress().getMacAddress());
                        msgOut = "Error: Cannot add native network " + routingNetwork + " to routing table for " + datalinkNetwork + " message SINFO: " + sourceAddressStr + ". Possible circular route.";
                        CommEnvironment.logError(4015, msgOut);
                        if (trace.general) {
                            trace.error(msgOut);
                        }
                    }
                    crRetries++;
                }
            }
        }
    }

    // an unknown source interface counts as routable
    boolean sourceInterfaceRoutable(int sourceInterface) {
        // Uses the same flags as the outgoing path, whose comment says they include both routable
        // and non-routable connections.
        BACnetDataLink dl = myDataLinkManager.findDataLinkForNetwork(sourceInterface, true, true);
        if (dl == null) {
            return true;
        }
        return dl.isRoutable();
    }


    /**
     * Checks run in order: the source link must be routable, then the hop count must be above 1,
     * then the packet is either routed to one DNET or flooded as a global broadcast.
     */
    void routePacket(BACnetPacket packet, int destinationNet, byte bControl)
            throws CommException {

        if (!sourceInterfaceRoutable(packet.getSourceInterface())) {
            trace.info("Dropping packet because source data link " + packet.getSourceInterface() + " is set to non-routable");
            statDroppedPacket.mark();
            return;
        }

        // writeHeader lowers the hop count by one before writing it, so a packet arriving with 2
        // leaves with 1; dropping 0 and 1 here means no forwarded packet carries a hop count of 0.
        if (packet.receivedhopCount == 0) {
            // Network layer PDU with hop count 0 are dropped
            trace.info("Dropping packet because receivedhopCount is " + packet.receivedhopCount + ".  DNET=" + destinationNet);
            statDroppedPacket.mark();
            return;
        }

        if (packet.receivedhopCount == 1) {
            // Network layer PDU with hop count 1 are dropped as well
            trace.info("Dropping packet because receivedhopCount is " + packet.receivedhopCount + ".  DNET=" + destinationNet);
            statDroppedPacket.mark();
            return;
        }

        if (destinationNet != 65535) {
            // if it has a DNET (again not global broadcast)
            // then we need to pass it to routing.......
            determineReachabilityForDestinationAndRoute(packet, destinationNet, bControl);
        } else {
            // For a global broadcast both the destination and the data-link destination become the
            // 0xffff broadcast address, so every data link sends it as a broadcast.
            packet.setDestinationAddress(new BACnetAddress(0xffff, null));
            packet.setDLDestinationAddress(packet.getDestinationAddress());
            if (trace.detail) {
                trace.info("Routing: " + packet.getSourceAddress() + "->" + packet.getDestinationAddress());
            }
            // Each forwarded copy carries the global DNET with a hop count and the original
            // source, so receivers can reply through this router.
            bControl = (byte) (bControl | 0x20 | 0x08);

            // One copy goes to every attached data link except the one the packet came in on; each
            // copy is cloned because writeHeader changes the packet it is given.
            for (BACnetDataLink dl : myDataLinkManager.getDataLinks()) {
                if (((BACnetAddress) dl.getAddress()).getNetwork() == packet.getSourceInterface()) {
                    continue;
                }

                BACnetPacket clonePacket = cloneForRouting(packet);
                dl.send(writeHeader(bControl, clonePacket));
            }
        }
    }

    /**
     * AVAILABLE sends directly when a data link serves the DNET; when
     * handleRoutePacketAvailableIfPossible finds none it returns false and control falls through
     * into the UNDEFINED case. BUSY sends a BUSY reject back; DISCONNECTED and IGNORE only count
     * the drop.
     */
    private void determineReachabilityForDestinationAndRoute(BACnetPacket packet, int destinationNet, byte bControl) throws CommException {
        // it is a specified DNET

        // determine reachability of DNET
        NetworkReachability reachabilityForNetwork = myDataLinkManager.getReachabilityForNetwork(destinationNet);

        switch (reachabilityForNetwork) {
            case AVAILABLE:
                // we know the route,

                if (handleRoutePacketAvailableIfPossible(packet, destinationNet, bControl)) break;
            // Also reached from AVAILABLE when no data link is found for the DNET.
            case UNDEFINED:
                // something we don't know about, let's see if we can find a router
                handleUnknownRoute(packet, destinationNet);
                break;

            case BUSY:
                // TODO: Busy should intelligently hold packet for destination data link
                statNetworkError.mark();
                statRouteUnreachable.mark();
                // The initiator registered under 3 sends rejects here and for oversized messages.
                INetworkServiceInitiator serviceInitiator = myNetworkMessageServer.findRegisteredMessageServiceInitiator(3);
                serviceInitiator.sendReject(packet, NetworkRejectReason.BUSY);
                break;

            case DISCONNECTED:
            case IGNORE:
                statDroppedPacket.mark();
                break;

            default:
                break;
        }
    }

    /**
     * Returns true whenever a data link serves the DNET, whether the packet is sent, rejected or
     * dropped; false only when there is no such link, which lets the caller try an unknown-route
     * search instead.
     */
    private boolean handleRoutePacketAvailableIfPossible(BACnetPacket packet, int destinationNet, byte bControl) throws CommException {
        BACnetDataLink destinationDL = myDataLinkManager.findDataLinkForNetwork(destinationNet, true, true);

        if (destinationDL != null) {
            if (!destinationDL.isRoutable()) {
                trace.info("Dropping packet because destination " + destinationNet + " is not routable.");
                statDroppedPacket.mark();
                return true;
            }

            // if the messageSize is too large, let's send back a reject with message too long.
            if (packet.getBuffer().getBufferSize() > myDevice.getMaxApdu()) {
                statNetworkError.mark();
                INetworkServiceInitiator serviceInitiator = myNetworkMessageServer.findRegisteredMessageServiceInitiator(3);
                serviceInitiator.sendReject(packet, NetworkRejectReason.MESSAGE_TOO_LONG);
                return true;
            }

            // let's not route to a destination that was our source
            if (((BACnetAddress) destinationDL.getAddress()).getNetwork() == packet.getSourceInterface()) {
                if (trace.general) {
                    trace.info("Dropping potentially looped packet: " + packet.getSourceAddress() + "->" + packet.getDestinationAddress());

                }
                statDroppedPacket.mark();
                return true;
            }

            if (trace.general) {
                trace.info("Routing to data link: " + packet.getSourceAddress() + "->" + packet.getDestinationAddress());
            }

            // The DNET is removed when the destination network is the target link's own network
            // and the data-link destination equals the destination; writeHeader then also leaves
            // out the hop count, since both depend on the 0x20 bit.
            if ((destinationNet == ((BACnetAddress) destinationDL.getAddress()).getNetwork()) &&
                    packet.getDLDestinationAddress() != null &&
                    packet.getDLDestinationAddress().equals(packet.getDestinationAddress())) {
                // destination is directly attached -- don't need destination information
                bControl = (byte) (bControl & ~0x20);
            }

            // The source specifier is always added, so the receiver learns the original source
            // network.
            bControl |= 0x08;
            BACnetPacket clonePacket = cloneForRouting(packet);
            destinationDL.send(writeHeader(bControl, clonePacket));
            return true;
        }
        return false;
    }

    @NotNull
    private BACnetPacket cloneForRouting(BACnetPacket p) throws CommException {
        BACnetPacket clonePacket = clonePacketAndCopyBuffer(p);
        final List<DataAttributeProtocol> dataAttributes = p.getDataAttributes();
        if (dataAttributes == null) {
            clonePacket.setDataAttributes(Collections.emptyList());
        } else {
            clonePacket.setDataAttributes(dataAttributes);
        }
        return clonePacket;
    }

    /**
     * A null source is logged and replaced with the address of the data link the packet came in
     * on; a null destination becomes the router's home address with the home network set. The
     * received counter is marked before either change.
     */
    private void sendToTSMLayer(BACnetPacket p) {
        statReceivePacket.mark();
        if (p.getSourceAddress() == null) {
            CommEnvironment.logError(0, "Source address is NULL and passing it up to AppLayer!!! " + p.dump(trace));
            p.setSourceAddress(myDataLinkManager.getDataLinkByNetworkNumber(p.getSourceInterface()).getAddress());
        }
        if (trace.detail) {
            trace.info("Sending to TSM: " + p.getSourceAddress() + "->" + p.getDestinationAddress());
        }
        if (p.getDestinationAddress() == null) {
            if (trace.general) {
                trace.info("***Router Changing Network.  Set to = " + getMyNetwork() + " -- " + getAddress());
            }
            p.setDestinationAddress(getAddress());
            ((BACnetAddress) p.getDestinationAddress()).setNetwork(getMyNetwork());
        }
        myTSMLayer.processReceived(p);
    }

    /**
     * Handles a packet for which no route is known.
     *
     * @param p              packet to route, which has no route
     * @param destinationNet the DNET
     * @throws CommException thrown if it really needed to route and
     *                       there was an error. Need to do something.
     */
    void handleUnknownRoute(BACnetPacket p, int destinationNet) throws CommException {

        // If the resend queue takes the packet, ask the other data links
        // for a router to the destination network.
        // Otherwise send back a reject for this route.
        if (trace.verbose) {
            trace.info("Handle Unknown Route - sends multiple who-is-router.");
        }
        // The resend queue's answer decides the path. If it takes the packet, a Who-Is-Router for
        // the DNET goes out on every data link except the one the packet came from, passing each
        // link's network number twice.
        if (myResendQueue.addToResendQueue(p)) {
            if (trace.general) {
                trace.error("Route not found/looking for route to " + destinationNet);
            }
            for (BACnetDataLinkManager.DataLinkInfo dlinfo : myDataLinkManager.getDataLinkInfoList()) {
                if (trace.verbose) {
                    trace.info("Unknown Route WhoIsRouter: " + dlinfo.networkNumber);
                }

                // don't send to the originator
                if (dlinfo.getNetworkNumber() != p.getSourceInterface()) {
                    myWhoIsRouterService.send(new BACnetPacket(), destinationNet, dlinfo.getNetworkNumber(), dlinfo.getNetworkNumber());
                }
            }
        } else {
            if (trace.general) {
                trace.error("Route not found for " + destinationNet + ". Packet not added to resend queue - sending reject to " + p.getSourceAddress());
            }
            // The reject is addressed back to the sender by copying the source into the
            // destination before sendRejectToNetwork runs.
            p.setDestinationAddress(p.getSourceAddress());
            statNetworkError.mark();
            statRouteNotFound.mark();
            sendRejectToNetwork(p, destinationNet);
        }
    }

    @Override
    protected void processNetworkLayerMessage(BACnetPacket p) {

        // Only the router stack type processes network messages, counting their bytes in the stat
        // group first; other stack types count the packet as dropped. A processing failure is
        // logged and the packet is ignored.
        if (myProtocol.getStackType() == BACnetStackType.ROUTER_BACNETSTACK) {
            try {
                myProtocol.getStatGroup().addIn(p.getBuffer().getBufferSize());
                statReceiveNetworkPacket.mark();
                myNetworkMessageServer.processMessage(p);
            } catch (CommException e) {
                // TODO: need to send a reject packet when packet can't be processed
                if (trace.general) {
                    trace.error("Error occured while processing network layer message", e);
                }
                // Something went wrong.  Note it and move on.

                e.logError("Unexpected data from module " + p.getSourceAddress() +
                        ".  Failure Reason: bad network layer message: " + e.getReason());
            }
        } else {
            if (trace.general) {
                trace.info("Works as a Device, it doesn't process Network Messages.");
            }
            statDroppedPacket.mark();
        }
    }

    @Override
    public void processOutgoingMessage(Packet genericPacket) {
        BACnetPacket p = (BACnetPacket) genericPacket;

        // Log I/O
        if (trace.detail) {
            trace.info("Outgoing: " + p.getSourceAddress() + "->" + p.getDestinationAddress());
        }

        byte control = 0;

        // -1 means no destination address; determineIfBroadcastInternal treats it as global
        // broadcast.
        int destinationNetwork = -1;

        p.getBuffer().captureContext();

        // save originalSourceAddress
        Address originalSourceAddress = p.getSourceAddress();

        p.setOutgoing_pkt(true);

        // set destinationNetwork from packet
        if (p.getDestinationAddress() != null) {
            destinationNetwork = ((BACnetAddress) p.getDestinationAddress()).getNetwork();
        }

        // We may not have the source address set.  If we do, then we set the
        // source control bit when needed.
        if (p.getSourceAddress() != null) {
            int sourceNetwork = ((BACnetAddress) p.getSourceAddress()).getNetwork();
            int homeNetwork = getMyNetwork();

            if (p.getDLDestinationAddress() != null) {
                // A data-link destination, when set, decides the destination network used for the
                // source bit test.
                destinationNetwork = ((BACnetAddress) p.getDLDestinationAddress()).getNetwork();
            }

            // The source specifier is added when source and destination networks differ, the
            // source network is not 0, and either the source network is not one of the router's,
            // or it is the home network while both the source interface and the destination are
            // other networks. Example: source network 7, which is not a router network, sending to
            // network 1 gets the 0x08 bit.
            if ((destinationNetwork != sourceNetwork)
                    && (sourceNetwork != 0)
                    && (!myDataLinkManager.isRouterNetwork(sourceNetwork)
                    || ((homeNetwork == sourceNetwork)
                    && (homeNetwork != p.getSourceInterface())
                    && (homeNetwork != destinationNetwork)))) {
                if (trace.detail) {
                    trace.info("myNetwork: " + homeNetwork + " SourceNetwork: " + sourceNetwork + " DestinationNetwork: " + destinationNetwork);
                }

                control |= 0x08;
            }
        } else {
            // If it is null, then we know it's us
            if (determineIfBroadcast(p)) {
                // determineIfBroadcast also replaces a null destination with the global broadcast
                // address; destinationNetwork keeps -1 in that case.
                statSourcedBroadcastPacket.mark();
            } else {
                statSourcedUnicastPacket.mark();
            }
            // A packet with no source was generated here, so it is sent with the router's home
            // address as its source.
            p.setSourceAddress(getAddress());
        }

        // if it is a network message, set the network message control bit
        if (p.getPacketType() == 2) {
            // The compound assignment narrows back to a byte, so only the 0x80 network message bit
            // ends up set.
            control |= 0xFFFFFF80;
            this.myProtocol.getStatGroup().addOut(p.getBuffer().getBufferSize());
            statSendNetworkPacket.mark();
        }

        else statSendPacket.mark();
        if (p.getDataExpectingReply()) {
            control |= 0x04; // looking for reply
        }

        if ((getAddress() != null) && (p.getDestinationAddress() != null)) {
            if (trace.verbose) {
                trace.info("Outgoing message. My address is " + getAddress().toString(MediaType.UNKNOWN) + " destination is " + p.getDestinationAddress().toString(MediaType.UNKNOWN));
            }
        }

        // Recomputed here because the destination may have changed since the packet arrived.
        p.setBroadcast(determineIfBroadcast(p));
        if (p.isBroadcast()) {
            statBroadcastPacket.mark();
        }

        // Handled locally when addressed to one of the router's addresses while the main data link
        // is not Rnet, or when it is an application broadcast. postToOurselves returns true for
        // unicasts, which end here; broadcasts are also sent on.
        if (((myDataLinkManager.isRouterAddress((BACnetAddress) p.getDestinationAddress())) && !myDataLink.isRnet()) || isBroadcastToThisDevice(p)) {
            if (trace.detail) {
                trace.info("Message is directed to me. My address is " + getAddress().toString(MediaType.UNKNOWN) + " destination is " + p.getDestinationAddress().toString(MediaType.UNKNOWN));
            }
            // destAddress is ourselves, so process it internally.
            // Broadcasts are also sent on.
            if (postToOurselves(p)) return;
        }

        // A true result means the packet was queued, rejected or silently dropped, so nothing more
        // is sent.
        if (determineReachabilityForOutgoingPackets(p, destinationNetwork, originalSourceAddress)) {
            return;
        }

        // A data-link destination, when present, again overrides the network used to choose the
        // data link.
        if (p.getDLDestinationAddress() != null) {
            destinationNetwork = ((BACnetAddress) p.getDLDestinationAddress()).getNetwork();
        }

        // destination data link determination
        boolean includeRoutable = true;
        BACnetDataLink destDataLink = myDataLinkManager.findDataLinkForNetwork(destinationNetwork, includeRoutable, true); // include both routable and non-routable network connections

        // No network, network 65535, or one of the router's own networks with an empty MAC all
        // become a broadcast on the data link. Example: a destination on router network 4 with MAC
        // length 0 is broadcast on that link.
        if ((destinationNetwork == -1) || (destinationNetwork == 65535) || ((myDataLinkManager.isRouterNetwork(destinationNetwork)) && p.getDestinationAddress().getLen() == 0)) {
            // broadcast
            p.setDLDestinationAddress(new BACnetAddress(65535, null));
        } else if (isNonLocalTraffic(destDataLink, destinationNetwork)) {
            // destination datalink is non-local
            if (trace.detail) {
                trace.info("Traffic is Non local. DNET: " + destinationNetwork + " myNet: " + getMyNetwork());
            }
            if (destDataLink != null) {
                p.setDLDestinationAddress(destDataLink.getRoutingTable().getRoute(destinationNetwork));
            }

            if (p.getDLDestinationAddress() == null) {
                // fall back to the address binding table, else send directly
                BACnetAddress netBinding = myDevice.getAddressBindingTable().getNetBinding(destinationNetwork, 0);
                if (netBinding == null) {
                    netBinding = new BACnetAddress(destinationNetwork, p.getDestinationAddress().getMacAddress());
                    if (trace.general) {
                        trace.error("GetRouterAddress failed. We will not use the router but send it directly.");
                    }
                    CommEnvironment.logError(4015, "Could not get router address.  Sending message directly to " + netBinding.toString(MediaType.UNKNOWN));
                }
                p.setDLDestinationAddress(netBinding);
            }
        } else {
            // local traffic -- does not need a router.
            if (trace.detail) {
                trace.info("Traffic is local. DNET: " + destinationNetwork + " myNet: " + getMyNetwork());
            }
            // A local destination needs no router, so the data-link destination is simply the
            // destination network and MAC.
            p.setDLDestinationAddress(new BACnetAddress(destinationNetwork, p.getDestinationAddress().getMacAddress()));
        }

        // We weren't talking to a network so we must have a valid destination.
        // Create the header information and then send it.
        if ((destinationNetwork != 65535) && (destinationNetwork != -1)) {
            // The DNET bit is set only when another router must carry the packet further; on the
            // destination link's own network the header has no DNET and no hop count.
            if (isNonLocalTraffic(destDataLink, destinationNetwork))
            {
                control |= 0x20;
            }

            BACnetPacket sendPacket = writeHeader(control, p);

            if (trace.verbose) {
                trace.info("Outgoing DL Send: " + sendPacket.getSourceAddress() + "->" + sendPacket.getDestinationAddress()
                        + " DLdestination: " + sendPacket.getDLDestinationAddress() + " DL: " + destDataLink);
            }
            // Falls back to the main data link when no link serves the destination network.
            if (destDataLink != null) {
                destDataLink.send(sendPacket);
            } else {
                myDataLink.send(sendPacket);
            }
        } else {
            // broadcast.  Set DADR and DNET to global broadcast.
            if (trace.detail) {
                trace.info("Routing: " + p.getSourceAddress() + "->" + p.getDestinationAddress());
            }
            // Every broadcast leaves with the global DNET and a hop count, whatever the
            // destination was before.
            p.setDestinationAddress(new BACnetAddress(65535, null));
            control |= 0x20;

            // Server-originated packets and network layer messages get a single send on the main
            // data link; other application broadcasts are sent on every data link by
            // handleClientGlobalBroadcast.
            if (p.isFromServer() || p.getPacketType() != 1) {
                BACnetPacket resultPacket = writeHeader(control, p);  // for DL-specific broadcast
                myDataLink.send(resultPacket);
            } else {
                // TODO: should switch based on clients attached to each DL.
                handleClientGlobalBroadcast(p, control);
            }
        }
    }

    /**
     * Returns true when the caller must stop sending. Only a specific DNET, not 0, 65535 or -1, is
     * checked. AVAILABLE falls to the default case and returns false, so the packet goes on to be
     * sent.
     */
    private boolean determineReachabilityForOutgoingPackets(BACnetPacket p, int destinationNetwork, Address originalSourceAddress) {
        // outgoing packet to unspecified, broadcast network, or undetermined network
        if ((destinationNetwork != 0) && (destinationNetwork != 65535) && (destinationNetwork != -1)) {
            // For other than local, or global broadcast, try to determine network reachability
            // determine reachability of DNET

            NetworkReachability reachabilityForNetwork = myDataLinkManager.getReachabilityForNetwork(destinationNetwork);

            switch (reachabilityForNetwork) {
                case UNDEFINED:
                    // Undoes the home-address source set earlier in processOutgoingMessage, so a
                    // packet queued for resend keeps the null source it came in with.
                    if (originalSourceAddress == null && p.getSourceAddress().equals(getAddress())) {
                        // source was set to our own address above; clear it again
                        p.setSourceAddress(null);
                    }

                    try {
                        // A reject-message-to-network that is already a resend is dropped rather
                        // than queued again.
                        if ((p.getResendFlag()) && (isRejectMessageToNetwork(p))) {
                            if (trace.general) {
                                trace.info("Reject Message in output UNDEFINED.");
                            }
                            statDroppedPacket.mark();
                            return true;
                        }

                        handleUnknownRoute(p, destinationNetwork);

                    } catch (CommException e) {
                        // the packet is dropped
                    }

                    return true;
                // These states stop the send without marking any statistic or sending a reject.
                case BUSY:
                case DISCONNECTED:
                case IGNORE:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Sends one clone to every attached data link, with no exception for any link. The source
     * specifier is added unless the packet's source is that link's own address; writeHeader's
     * return value is ignored because it changes and returns the same clone.
     */
    void handleClientGlobalBroadcast(BACnetPacket p, byte control) {
        for (BACnetDataLink dl : myDataLinkManager.getDataLinks()) {
            BACnetPacket clonePacket = (BACnetPacket) p.clone();
            byte cloneControl = control;

            if (!clonePacket.getSourceAddress().equals(dl.getAddress())) {
                cloneControl |= 0x08;
            } else {
                cloneControl &= ~0x08;
            }

            writeHeader(cloneControl, clonePacket);

            if (trace.verbose) {
                trace.info("Outgoing Global Send: " + dl.toString() + " Control: " + cloneControl);
            }
            // TODO: need to spawn each of these
            dl.send(clonePacket);
        }
    }

    /**
     * A broadcast is cloned so the original can still be sent out unchanged. Application packets
     * (type 1) go to the TSM layer as received, and a broadcast clone has its destination set to
     * its own source; network messages (type 2) go to processNetworkLayerMessage. Returns true
     * only for non-broadcasts, which tells the caller to stop.
     */
    boolean postToOurselves(BACnetPacket packet) {
        BACnetPacket localPacket = packet;

        // We need to clone it
        // because we're changing the source and destination.
        if (packet.isBroadcast()) {
            localPacket = (BACnetPacket) packet.clone();
        }

        if (localPacket.getPacketType() == 1) {
            localPacket.setOutgoing_pkt(false);

            if (localPacket.isBroadcast()) {
                localPacket.setDestinationAddress(localPacket.getSourceAddress());
            }
            statReceivePacket.mark();
            myTSMLayer.processReceived(localPacket);
        } else if (localPacket.getPacketType() == 2) {
            statReceiveNetworkPacket.mark();
            processNetworkLayerMessage(localPacket);
        }

        if (!localPacket.isBroadcast()) {
            return true;
        }
        return false;
    }

    /**
     * True only for a network layer message whose next byte is 3; if the byte cannot be peeked the
     * answer is false, and the caller goes on with the resend queue.
     */
    private boolean isRejectMessageToNetwork(BACnetPacket packet) {
        if (packet.getPacketType() == 2) {
            try {
                if (packet.peekByte() == 3) {
                    return true;
                }
                return false;
            } catch (CommException e) {
                if (trace.general) {
                    trace.error("Can't determine if this is a reject to network message.  Continuing with resend queue process. ");
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Fields are written in reverse of the order processIncomingMessage reads them: hop count,
     * source, destination, control and version 1 last. With each byte placed before the previous
     * one, the wire order is version, control, destination, source, hop count. Example: a
     * forwarded packet that arrived with hop count 255 is written with 254.
     */
    BACnetPacket writeHeader(byte control, BACnetPacket packet) {
        if ((control & 0x20) != 0) {
            packet.setReceivedHopCount((byte) (packet.getReceivedHopCount() - 1));
            packet.writeHeaderByte(packet.getReceivedHopCount());
        }

        if ((control & 0x08) != 0) {
            writeNpciAddress(packet, (BACnetAddress) packet.getSourceAddress());
        }

        if ((control & 0x20) != 0) {
            writeNpciAddress(packet, (BACnetAddress) packet.getDestinationAddress());
        }

        packet.writeHeaderByte(control);
        packet.writeHeaderByte((byte) 1);

        // Recomputed because the header may go with a destination changed by the caller.
        packet.setBroadcast(determineIfBroadcast(packet));

        return packet;
    }

    /**
     * Unlike determineIfBroadcastInternal, this changes the packet: a null destination is replaced
     * by the global broadcast address and counts as a broadcast.
     */
    private boolean determineIfBroadcast(BACnetPacket packet) {
        if (packet.getDestinationAddress() == null) {
            packet.setDestinationAddress(new BACnetAddress(0xffff, null));

            return true;
        } else {
            int destinationNet = ((BACnetAddress) packet.getDestinationAddress()).getNetwork();
            return determineIfBroadcastInternal(destinationNet, packet.getDestinationAddress().getLen(), myDataLinkManager.isRouterNetwork(destinationNet));
        }
    }

    /**
     * -1 is treated as global (65535), and any router network is treated as local (0); either way
     * it is a broadcast only when the MAC length is 0. Example: network 5 owned by the router with
     * MAC length 0 gives a local broadcast, while a network 5 the router does not own with MAC
     * length 0 gives false.
     */
    boolean determineIfBroadcastInternal(int destNet, int macLength, boolean isRouterNetwork)
    {
        if (destNet == -1) {
            destNet = 65535;
        }
        if (isRouterNetwork) {
            destNet = 0;
        }
        boolean globalBroadcast =  (destNet == 65535 && macLength == 0);
        boolean localBroadcast = (destNet == 0 && macLength == 0);

        return globalBroadcast || localBroadcast;
    }

    @Override
    protected BACnetAddress getAddress() {
        // The router's address is the home data link's address, and getMyNetwork returns that
        // address's network.
        Address address = myDataLinkManager.getHomeDataLink().getAddress();
        return (BACnetAddress)address;
    }

    @Override
    public int getMyNetwork() {
        BACnetAddress address = getAddress();
        return address.getNetwork();
    }

    /**
     * 65535 is always non-local and 0 always local. Otherwise the network is compared with the
     * destination link's own network, or with the home network when there is no link. Example: a
     * link on network 3 with target 3 is local, while target 9 reached through link 3 is
     * non-local.
     */
    private boolean isNonLocalTraffic(BACnetDataLink destDataLink, int netNumber) {
        if (netNumber == 65535) {
            return true;
        }
        if (netNumber == 0) {
            return false;
        }
        if (destDataLink == null) {
            // compare with the home network
            return (getMyNetwork() != netNumber);
        }
        return ((BACnetAddress) destDataLink.getAddress()).getNetwork() != netNumber;
    }


    public NetworkMessageServer getNetworkMessageServer() {
        return myNetworkMessageServer;
    }

    private boolean isBroadcastToThisDevice(BACnetPacket packet) {
        return isBroadcastToThisDeviceInternal(packet.getPacketType(), packet.isBroadcast());
    }

    /**
     * Only application packets (type 1) count; for them the packet's broadcast flag decides.
     */
    boolean isBroadcastToThisDeviceInternal(int packetType, boolean packetBroadcast)
    {
        if (packetType != 1) return false;

        return(packetBroadcast);
    }

    /**
     * -1 sends a single Who-Is-Router to the global broadcast address; any other network sends one
     * request per attached data link, addressed to that link's network with no MAC, asking for the
     * given network.
     */
    @Override
    public void sendWhoIsRouter(int network) {
        if (network == -1) {
            sendWhoIsRouter(new BACnetAddress(0xFFFF, null), network);
        } else {
            for (BACnetDataLinkManager.DataLinkInfo dlinfo : myDataLinkManager.getDataLinkInfoList()) {
                if (trace.verbose) {
                    trace.info("Send WhoIsRouter to each attached DL: " + dlinfo.networkNumber);
                }
                sendWhoIsRouter(new BACnetAddress(dlinfo.networkNumber, null), network);
            }
        }
    }
}
