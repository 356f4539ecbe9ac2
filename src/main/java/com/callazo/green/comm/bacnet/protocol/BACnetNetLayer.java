/*
 * Implements the BACnet network layer between a data link and the transaction (TSM) layer.
 * Outgoing application and network-layer packets get an NPCI header and a data-link next hop
 * before myDataLink.send. Incoming packets are parsed, teach the device's address binding table
 * which neighbour routes to which network, and go either to processNetworkLayerMessage or up to
 * myTSMLayer.processReceived. init must run before any send, because it wires the data link, TSM
 * layer, device and statistics from the protocol object. Queued packets carry type 1 or 2
 * (outgoing) or 3 (incoming), and checkReceiveQueue dispatches on that type. Requests that need an
 * answer block on lock_notification until the receive path hands over the matching ack.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.IStackCounterStatistic;
import com.callazo.green.comm.IStackGaugeStatistic;
import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.IStackThroughput;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.objects.TestRouter;
import com.callazo.green.comm.statistics.CounterThroughputCalculator;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.IDLNotify;
import com.callazo.green.commbase.NetLayer;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * <pre>
 * Wait what is the network number broadcast:
 *
 * When enabled, a received What-Is-Network-Number is answered only after a timeout window.
 * If a Network-Number-Is is heard before the timer goes off we will not broadcast our number.
 *
 * The behavior is controlled with the following property:
 *
 * bacnet.waitwhatisnetworknumber=true
 *
 * </pre>
 */
public class BACnetNetLayer extends NetLayer {
    /**
     * Each log call is gated on the general, detail or verbose flag, so message strings are built
     * only when that level is on.
     */
    private static final CJTrace trace = new CJTrace(BACnetNetLayer.class);

    protected BACnetDataLink myDataLink;
    protected BACnetTSMLayer myTSMLayer;
    protected BACnetDevice myDevice;
    protected BACnetProtocol myProtocol;
    /**
     * Read once per instance at construction, so a later change to the property has no effect on
     * this layer.
     */
    private boolean optionalTimeout = CommEnvironment.getBoolProperty("bacnet.waitwhatisnetworknumber", false);
    /**
     * Capacity of networkReceiveQueue, read once when the class loads; networkProcess blocks once
     * this many packets are waiting.
     */
    private final static int MAX_NETWORK_QUEUE_SIZE = CommEnvironment.getIntProperty("bacnet.netlayer.queue.size", 1500);
    /**
     * Stays null unless setRouter is called. Routing branches check it for null and, except for
     * the router request dispatch in processNetworkLayerMessage, also check isRouter().
     */
    private IRouter myRouter = null;
    private boolean downNetwork = false;

    // statistics
    IStackMeterStatistic statReceivePacket;
    /**
     * Meters for application PDUs sent, for broadcasts counted by updateBroadcastStatistics, and
     * for network-layer PDUs received and sent; all are created in createStatistics.
     */
    IStackMeterStatistic statSendPacket;
    IStackMeterStatistic statBroadcastPacket;
    IStackMeterStatistic statReceiveNetworkPacket;
    IStackMeterStatistic statSendNetworkPacket;
    IStackGaugeStatistic statReceiveQueue;
    /**
     * Counters bumped by checkReceiveQueue and networkProcess; the two throughput calculators
     * derive consumer and producer rates from them.
     */
    IStackCounterStatistic statReceiveQueueGet;
    IStackCounterStatistic statReceiveQueuePut;
    IStackGaugeStatistic netProdRateGauge;
    IStackGaugeStatistic netConsRateGauge;
    IStackThroughput netProdRate;
    IStackThroughput netConsRate;

    public static final byte PORT_INFO_VERSION = 3;


    /**
     * Order matters: processOutgoingMessage marks the send meters without a null check, so
     * statistics are created first. The data link, TSM layer and device are taken from the
     * protocol before sendNetworkNumberIsBroadcast can run, and super.init() runs last.
     */
    public void init(BACnetProtocol protocol) {
        myProtocol = protocol;
        createStatistics(myProtocol.getStatisticsFactory());
        myDataLink = protocol.getDataLink();
        myTSMLayer = protocol.getTSMLayer();
        myDevice = protocol.getDevice();

        if (myProtocol.getSendIAM()) {
            sendNetworkNumberIsBroadcast(true);
        }

        super.init();
    }

    /**
     * Every statistic lives under a "netlayer" child factory. The queue gauge calls
     * getNetworkReceiveQueueSize on demand. The two rate gauges ask calculators built over
     * queue.put and queue.get for a rate with 100.0 as the unit, matching the 100ms in their
     * names.
     */
    void createStatistics(IStackStatisticsFactory factory) {
        IStackStatisticsFactory netFactory = factory.createFactory("netlayer");

        //BACnet Physical port PDU packet stats
        statReceiveNetworkPacket = netFactory.createMeterStatistic("net.receive");
        statSendNetworkPacket = netFactory.createMeterStatistic("net.send");

        //BACnet Application LayerPDU stats
        statSendPacket = netFactory.createMeterStatistic("send");
        statBroadcastPacket = netFactory.createMeterStatistic("send.broadcast");
        statReceiveQueue = netFactory.createGaugeStatistic("queue", this::getNetworkReceiveQueueSize);

        statReceivePacket = netFactory.createMeterStatistic("receive");
        statReceiveQueueGet = netFactory.createCounterStatistic("queue.get");
        statReceiveQueuePut = netFactory.createCounterStatistic("queue.put");
        netProdRate = new CounterThroughputCalculator(statReceiveQueuePut);
        netConsRate = new CounterThroughputCalculator(statReceiveQueueGet);

        netProdRateGauge = netFactory.createGaugeStatistic("queue.prod.packets.100ms", () -> netProdRate.getRatePerUnit(100.0F));
        netConsRateGauge = netFactory.createGaugeStatistic("queue.cons.packets.100ms", () -> netConsRate.getRatePerUnit(100.0F));
    }

    public String toString() {
        return "BACnetNetLayer (" + getMyNetwork() + ") (" + getAddress() + ") ";
    }


    /**
     * Until a router is set, the router branches in processOutgoingMessage, processIncomingMessage
     * and processNetworkLayerMessage are skipped.
     */
    public void setRouter(IRouter router) {
        myRouter = router;
    }

    public void start(String name) {
        super.start(name);
    }

    /**
     * The data link is closed only while it is alive, and its reference is cleared after the base
     * close. Any later call that touches myDataLink needs reConfigDataLink first.
     */
    public void close() {
        if (myDataLink != null && myDataLink.isAlive()) {
            myDataLink.close();
        }
        super.close();

        myDataLink = null;
    }

    /**
     * Goes straight to the data link; no NPDU is built.
     */
    public void sendEstablishConnectionToMe() {
        myDataLink.DL_CONNECT_request();
    }

    public void sendDisconnectConnectionToMe() {
        myDataLink.DL_DISCONNECT_request();
    }

    /**
     * Builds an Establish-Connection-To-Network NPDU: the message type, the network as two bytes
     * high byte first, then 0xff. For network 1000 (0x03E8) the payload is 08 03 E8 FF. Packet
     * type 2 makes processOutgoingMessage set the network-message control bit. Failures are
     * logged, not thrown.
     */
    public void sendEstablishConnectionToNetwork(BACnetAddress addr, int network) {
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(addr);

        try {
            p.writeByte((byte) 0x08);  // Network Layer Message Type
            p.writeByte((byte) (network >> 8));
            p.writeByte((byte) network);
            p.writeByte((byte) 0xff);

            // send as a network layer message
            p.setPacketType(2);
            processOutgoingMessage(p);

        } catch (CommException e) {
            String msg = "Internal error occurred sending a request for EstablishConnectionToNetwork.";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);
        }
    }

    /**
     * Same layout as the establish request, but with type 0x09 and no trailing byte; for example
     * 09 03 E8 for network 1000.
     */
    public void sendDisconnectConnectionToNetwork(BACnetAddress addr, int network) {
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(addr);

        try {
            p.writeByte((byte) 0x09);  // Network Layer Message Type
            p.writeByte((byte) (network >> 8));
            p.writeByte((byte) network);

            // send as a network layer message
            p.setPacketType(2);
            processOutgoingMessage(p);
        } catch (CommException e) {
            String msg = "Internal error occurred sending a request for DisconnectConnectionToNetwork.";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);
        }
    }

    /**
     * The network is appended only when it is 0 or greater. Passing -1 sends the bare message
     * type, which in BACnet asks about every network. Example: network 5 gives 00 00 05, and
     * network -1 gives just 00.
     */
    public void sendWhoIsRouter(BACnetAddress dest, int network) {
        BACnetPacket p;
        p = new BACnetPacket();

        p.setDestinationAddress(dest);
        try {
            p.writeByte((byte) 0x00);  // Network Layer Message Type

            if (network > -1) {
                p.writeByte((byte) (network >> 8));
                p.writeByte((byte) network);
            }
            p.setPacketType(2);

            processOutgoingMessage(p);
        } catch (CommException e) {
            String msg = "Internal error occurred sending a request for WhoIsRouter.";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);

        }
    }

    /**
     * The payload buffer follows an empty network-layer header. For a broadcast only the data-link
     * destination is set; otherwise the NPDU destination is set and processOutgoingMessage chooses
     * the data-link hop. Clearing the source makes processOutgoingMessage fill it with
     * getAddress() on both its router and non-router paths.
     */
    public void sendNpduServiceInitiatorMessage(Buffer payloadBuffer, BACnetAddress destination, boolean isBroadcast) {
        // create a new empty NL packet
        BACnetPacket p = BACnetPacket.createNLPacket();
        p.setSourceAddress(null);

        // a broadcast is addressed at the data link level only
        if (isBroadcast) {
            p.setDLDestinationAddress(destination);
        } else {
            p.setDestinationAddress(destination);
        }

        try {
            p.putBuffer(payloadBuffer);
            processOutgoingMessage(p);
        } catch (CommException e) {
            String msg = "Internal error occurred sending an NDPU message";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);
        }
    }

    /**
     * Delegates to NetworkNumberIsServiceInitiate and passes the network number as all three of
     * send's network arguments. A CommException is logged and not rethrown, so callers such as the
     * What-Is-Network-Number timer never see it.
     */
    public void sendNetworkNumberIs(BACnetPacket p, int network, boolean isNetworkNumberConfigured) {
        try {
            NetworkNumberIsServiceInitiate networkNumberIsServiceInitiate = new NetworkNumberIsServiceInitiate(this, myProtocol);
            networkNumberIsServiceInitiate.send(p, network, network, network);
        } catch (CommException e) {
            String msg = "Internal error occurred sending NetworkNumberIs.";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);
        }
    }

    /**
     * The destination is network 0 with no MAC, which determineIfBroadcast classes as a local
     * broadcast when that address reports length 0.
     */
    public void sendWhoIsRouter(int network) {
        sendWhoIsRouter(new BACnetAddress(0, null), network);
    }

    /**
     * One port entry from an Initialize-Routing-Table-Ack, as parsed in
     * sendInitializeRoutingTable: destination network, port ID, port info length and the raw port
     * info bytes.
     */
    public static class BACnetPortInfo {
        int dnet;
        int pid;
        int plen;
        byte[] pinfo;

        BACnetPortInfo(int dnet, int pid, int plen, byte[] pinfo) {
            this.dnet = dnet;
            this.pid = pid;
            this.plen = plen;
            this.pinfo = pinfo;
        }

        public String toString() {
            return dnet + " : " + pid + " : " + BACnetDebug.tsByteArray(pinfo, 0);
        }
    }

    /**
     * Sends Initialize-Routing-Table with a port count of 0, which in BACnet asks for the table
     * without changing it, then blocks until the ack arrives. If there is no reply or a read
     * fails, the exception is logged and the list holds whatever entries were parsed so far,
     * possibly none.
     */
    public List<BACnetPortInfo> sendInitializeRoutingTable(BACnetAddress destination) {
        Buffer buffer;
        List<BACnetPortInfo> pinfo_list = new ArrayList<BACnetPortInfo>();

        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(destination);

        try {
            p.writeByte((byte) 0x06);  // Network Layer Message Type
            p.writeByte((byte) 0);     // 0 - none will be included

            // Makes processOutgoingMessage set the expecting-reply bit 0x04 in the control byte.
            p.setDataExpectingReply(true);
            p.setPacketType(2);

            buffer = sendNetworkMessageAndWaitWithRetries(p);

            // Ack layout after its type byte: a port count, then for each port a two-byte network,
            // a port ID, an info length and that many info bytes.
            int ports = buffer.readByte();
            for (int i = 0; i < ports; i++) {
                // readByte sign-extends the high byte, so the next line masks the result to 16
                // bits. Example: bytes 0x80 0x01 give -128<<8 | 0x01 = 0xFFFF8001, which masks to
                // 0x8001 = 32769.
                int dnet = buffer.readByte() << 8 | (int) buffer.readByte() & 0xff;
                dnet &= 0xffff;
                int pid = buffer.readByte();
                int plen = buffer.readByte();
                byte pinfo[] = new byte[plen];
                for (int j = 0; j < plen; j++)
                    pinfo[j] = buffer.readByte();

                pinfo_list.add(new BACnetPortInfo(dnet, pid, plen, pinfo));
            }
        } catch (CommException e) {
            String msg = "Internal error occurred sending a request for WhoIsRouter.";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);

        }
        return pinfo_list;
    }

    /**
     * The destination is built from a device address property and a fixed subnet mask, each turned
     * into a BACnet/IP MAC with the given port. A negative network becomes 0 before it is used in
     * both the address and the payload. A parse failure becomes CommException 102, which the outer
     * catch logs.
     */
    public void sendRequestServicePortRouting(int network, int port) {
        // the controller at the other end of the service port; a setting may name another address
        String connectionDeviceIpAddress = CommEnvironment.getProperty("connection.bacnetipserviceport.deviceaddress", "169.254.1.1");
        String connectionDeviceSubnetMask = "255.255.255.248";

        try {
            if (network < 0) network = 0;

            BACnetAddress addr;
            try {
                byte[] mac = CJCommUtility.parseMacAddressString(connectionDeviceIpAddress, MediaType.BACNET_IP, port);
                byte[] subnetMac = CJCommUtility.parseMacAddressString(connectionDeviceSubnetMask, MediaType.BACNET_IP, port);
                addr = new BACnetAddress(network, mac, subnetMac);
            } catch (CJException e) {
                throw new CommException(102);
            }

            BACnetPacket p = new BACnetPacket();
            p.setDestinationAddress(addr);

            // Payload: type 0x84, a 0x00 byte, the low byte of the device's private vendor
            // identifier, then the network high byte first. Example: vendor 24 and network 7 give
            // 84 00 18 00 07.
            p.writeByte((byte) 0x84);  // Network Layer Message Type

            int vendorID = myDevice.getPrivateVendorIdentifier();
            p.writeByte((byte) 0x00);
            p.writeByte((byte) vendorID);
            p.writeByte((byte) (network >> 8));
            p.writeByte((byte) (network));

            p.setPacketType(2);
            processOutgoingMessage(p);
        } catch (CommException e) {
            String msg = "Internal error occurred sending a request for ServicePortRouting.";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);
        }
    }

    /**
     * A net of -1 targets network 65535 through getBACnetAddress; version selects the port-info
     * list version the peer is asked to return.
     */
    public void sendRequestRouterPortInfo(int net, int version) {
        BACnetAddress addr = getBACnetAddress(net);
        sendRequestRouterPortInfoTo(addr, version);
    }

    public void sendRequestRouterPortInfo(int net, byte[] mac, int version) {
        BACnetAddress addr = new BACnetAddress(net, mac);
        sendRequestRouterPortInfoTo(addr, version);
    }

    /**
     * Payload: type 0x82, 0x00, the low byte of ALC_VENDOR_ID and the requested version byte; for
     * example 82 00 18 03 for version 3.
     */
    private void sendRequestRouterPortInfoTo(BACnetAddress addr, int versionOfListInfoToReturn) {
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(addr);

        try {
            p.writeByte((byte) 0x82);  // Network Layer Message Type

            int vendorID = ALC_VENDOR_ID;
            p.writeByte((byte) 0x00);
            p.writeByte((byte) vendorID);
            p.writeByte((byte) versionOfListInfoToReturn);

            p.setPacketType(2);
            processOutgoingMessage(p);
        } catch (CommException e) {
            String msg = "Internal error occurred sending a request for RouterPortInfo.";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);
        }
    }

    /**
     * Maps -1 to the global network 65535 and uses no MAC; any other value is kept as given.
     */
    private BACnetAddress getBACnetAddress(int net) {
        BACnetAddress addr;
        if (net == -1) {
            addr = new BACnetAddress(65535, null);
        } else {
            addr = new BACnetAddress(net, null);
        }
        return addr;
    }

    /**
     * Packets waiting to be processed by the network layer.
     */
    public BlockingQueue<Packet> networkReceiveQueue =
            new LinkedBlockingQueue<Packet>(MAX_NETWORK_QUEUE_SIZE);

    /**
     * Handles at most one packet per call and waits up to 1000 ms for it; a timeout or interrupt
     * returns without doing anything. Types 1 and 2 are sent through processOutgoingMessage, type
     * 3 goes to processIncomingMessage, and any other type is only traced.
     */
    protected void checkReceiveQueue() {
        Packet p = checkQueue(1000);

        if (p == null)
            return;

        // take out of queue
        if (statReceiveQueueGet != null) statReceiveQueueGet.inc();

        switch (p.getPacketType()) {
            case 1: // outgoing application message
            case 2: // outgoing network layer message
                processOutgoingMessage(p);
                break;
            case 3: // incoming packet
                processIncomingMessage(p);
                break;
            default:
                if (trace.general) trace.error("Packet type not as expected for processing in BACnetNetLayer.  Found: " + p.getPacketType());
        }
    }

    /**
     * An interrupt during the wait is treated like a timeout and yields null.
     */
    public Packet checkQueue(int timeout) {
        try {
            return networkReceiveQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch(InterruptedException e) {
            return null;
        }
    }

    public long getNetworkReceiveQueueSize() {
        return networkReceiveQueue.size();
    }

    /**
     * Entry point for packets from the data link. Marking a packet type 3 is what makes
     * checkReceiveQueue route it to processIncomingMessage. put blocks while the queue is full; on
     * interrupt the packet is not queued and the thread's interrupt flag is set again.
     */
    public void networkProcess(Packet p) {
        if (p == null)
            return;

        // put it on the queue as an incoming packet
        p.setPacketType(3);
        try {
            networkReceiveQueue.put(p);
        } catch (InterruptedException e) {
            String msg = "Net layer queue put() with Thread: " + Thread.currentThread().getId();
            if (trace.general) trace.error(msg, e);
            Thread.currentThread().interrupt();
        }
        if (statReceiveQueuePut != null) statReceiveQueuePut.inc(); // put to queue
    }


    /**
     * Listeners get event code 13 with a DataLinkError, then the TSM layer is told the same
     * network, text and exception.
     */
    public void reportIndication(int network, String msg, Exception e) {
        notifyListeners(13, new DataLinkError(network, msg, e));
        myTSMLayer.report_indication(network, msg, e);
    }

    /**
     * Builds the NPCI header for the packet and hands it to the data link.
     * Packets addressed to this device, and application broadcasts, are also processed locally.
     * @param genericPacket message to send
     */
    public void processOutgoingMessage(Packet genericPacket) {
        // Callers must pass a BACnetPacket; any other Packet fails this cast.
        BACnetPacket p = (BACnetPacket) genericPacket;
        if (trace.detail) trace.info("Outgoing: "
                + (p.getSourceAddress() == null ? "null" : p.getSourceAddress()) + "->"
                + (p.getDestinationAddress() == null ? "null" : p.getDestinationAddress()));

        int destinationNetwork;
        int sourceNetwork;
        byte control = 0x00;

        // Set Router Source address correctly
        if (myRouter != null && myRouter.isRouter()) {

            // Acting as a router, a caller-supplied source is kept. It is marked with 0x08, so it
            // is written into the header, when it lies on a nonzero network other than ours. A
            // missing source becomes this layer's own address.
            sourceNetwork = -1;
            // if the source is set then check to see if it is a local device
            if (p.getSourceAddress() != null) {
                sourceNetwork = ((BACnetAddress) p.getSourceAddress()).getNetwork();
                if (getMyNetwork() != sourceNetwork && sourceNetwork != 0) {
                    control |= 0x08;
                }
            } else {
                // if the source is not set then we have to set it to the device mac and the network
                p.setSourceAddress(getAddress());
            }
        } else {
            // Without a router the source is always replaced by this layer's address, whatever the
            // caller set.
            p.setSourceAddress(getAddress());
        }

        // Type 2 sets the network-message bit 0x80 and adds the buffer size to the protocol's
        // outgoing byte total. Every other type is counted as an application send.
        if (p.getPacketType() == 2) {
            control |= 0x80;
            myProtocol.getStatGroup().addOut(p.getBuffer().getBufferSize());

            // count network layer packets
            statSendNetworkPacket.mark();
        } else {
            statSendPacket.mark();
        }

        // if we want to receive then turn on this bit
        if (p.getDataExpectingReply()) {
            control |= 0x04;
        }

        // A missing destination ends the send with IllegalStateException; the CommException
        // handlers in the send helpers do not catch it.
        if (p.getDestinationAddress() == null) {
            throw new IllegalStateException("Programmer error: packet must be set up with a Destination Address. ");
        }

        if (trace.verbose) trace.info("Outgoing message. My address is " + getAddress().toString(MediaType.UNKNOWN) + " destination is " + p.getDestinationAddress().toString(MediaType.UNKNOWN));

        // check to see if it is broadcast
        destinationNetwork = ((BACnetAddress)p.getDestinationAddress()).getNetwork();
        // The broadcast flag is stored on the packet and used below. Because && binds tighter than
        // ||, local handling runs for a unicast to our own address on a data link that is not
        // Rnet, or for any type 1 broadcast; network-layer broadcasts are not looped back.
        p.setBroadcast(determineIfBroadcast(p, destinationNetwork));

        // packets addressed to us, and application broadcasts, are processed locally first
        if ((p.getDestinationAddress().equals(getAddress()) && !myDataLink.isRnet()) || p.isBroadcast() && p.getPacketType() == 1) {
            if (trace.detail) trace.info("Message is directed to me. My address is " + getAddress().toString(MediaType.UNKNOWN) + " destination is " + p.getDestinationAddress().toString(MediaType.UNKNOWN));
            if (trace.verbose) trace.info("IN(" + CJCommUtility.getPortFromIPAddress(myDataLink.getAddress().getMacAddress(), 47808) + "): " + debugDump(p));

            // a broadcast is copied so that a copy is still sent out after local processing
            BACnetPacket savedPacket = p;
            // Local handling reads from p, so a broadcast is cloned first and the clone is what
            // goes out afterwards. A unicast to ourselves returns after local handling and never
            // reaches the data link.
            if (p.isBroadcast()) {
                savedPacket = (BACnetPacket) p.clone();
            }

            // Network messages are processed as if they had been received, and application
            // messages go straight to the TSM layer.
            if (p.getPacketType() == 2) {
                processNetworkLayerMessage(p);
            } else if (p.getPacketType() == 1) {
                myTSMLayer.processReceived(p);
            }

            if (!savedPacket.isBroadcast()) {
                return;
            }
            p = savedPacket;
        }

        // broadcasts go to the global broadcast address on the data link
        int myNetworkNumber = getMyNetwork();
        if (destinationNetwork == -1 || destinationNetwork == 65535 || (destinationNetwork == myNetworkNumber && p.getDestinationAddress().getLen() == 0)) {
            p.setDLDestinationAddress(new BACnetAddress(65535, null));
        } else {
            //find out where to send the message
            if (p.getDLDestinationAddress() == null) {
                // For another network the next hop is the router bound to that network in the
                // device's address binding table. If none is known, the message goes to the
                // destination MAC directly and error 4015 is logged.
                if (isNonLocalTraffic(destinationNetwork)) {
                    p.setDLDestinationAddress(
                        myDevice.getAddressBindingTable().getNetBinding(destinationNetwork, 0));

                    if (p.getDLDestinationAddress() == null) {
                        p.setDLDestinationAddress(new BACnetAddress(destinationNetwork, p.getDestinationAddress().getMacAddress()));
                        if (trace.general) {
                            trace.error("GetRouterAddress failed. We will not use the router but send it directly.");
                        }
                        CommEnvironment.logError(4015, "Could not get router address.  Sending message directly to " + p.getDLDestinationAddress().toString(MediaType.UNKNOWN));
                    }
                } else
                {
                    p.setDLDestinationAddress(new BACnetAddress(destinationNetwork, p.getDestinationAddress().getMacAddress()));
                }
            }
        }

        if (myRouter != null && myRouter.isRouter()) {
        }

        // a half router must indicate that the source address is not the half router address
        if (myDataLink.isHalfRouter()) {
            control |= 0x08;
        }

        // if we have a remote address in the destination set the control byte.
        if (isNonLocalTraffic(destinationNetwork)) {
            control |= 0x20;
        }

        // Header bytes are written in this order: hop count, source, destination, control,
        // version. That is the reverse of the order processIncomingMessage reads them: version,
        // control, destination, source, hop count.
        if ((control & 0x20) != 0) {  //is there a destination?
            p.writeHeaderByte((byte) 0xFF); //reserve a byte for hop count
        }

        if ((control & 0x08) != 0) { //source exist
            writeNpciAddress(p, (BACnetAddress) (p.getSourceAddress()));
        }

        if ((control & 0x20) != 0) { //destination exist
            writeNpciAddress(p, (BACnetAddress) (p.getDestinationAddress()));
        }

        p.writeHeaderByte(control);
        p.writeHeaderByte((byte) 1); //version

        if (trace.verbose) trace.info("Outgoing DL Send: " + p.getSourceAddress() + "->" + p.getDestinationAddress() + " DL: " + myDataLink);

        myDataLink.send(p);
    }

    //this should be overwritten to check that the address is still valid
    protected BACnetAddress getAddress() {
        // Reads the data link's address on every call, so it follows reConfigDataLink.
        return (BACnetAddress) myDataLink.getAddress();
    }

    /**
     * A configured network number of -1 means none is set, and the network of the data link
     * address is used instead. Example: configured 1000 returns 1000; configured -1 with a data
     * link on network 5 returns 5.
     */
    public int getMyNetwork() {
        if (myProtocol.getNetworkNumber() == -1) {
            return getAddress().getNetwork();
        } else {
            return myProtocol.getNetworkNumber();
        }
    }

    private boolean amIUpNetwork() {
        return !downNetwork;
    }

    public void setDownNetworkStatus() {
        downNetwork = true;
    }

    /**
     * Counts an incoming NPDU as a broadcast when its destination is the global network 65535, or
     * our own network with a null or empty MAC. Broadcasts to other networks are not counted.
     */
    private void updateBroadcastStatistics(BACnetAddress destinationAddress) {
        int destinationNet = destinationAddress.getNetwork();

        if (destinationNet == 65535) {
            myProtocol.getStatGroup().updateBroadcast();
            statBroadcastPacket.mark();
        } else if (destinationNet == getMyNetwork()) {
            byte[] mac = destinationAddress.getMacAddress();
            if (mac == null || mac.length == 0) { // it is a local broadcast
                myProtocol.getStatGroup().updateBroadcast();
                statBroadcastPacket.mark();
            }
        }
    }

    /**
     * <pre>
     * Processes incoming messages based on whether or not it is a network layer message or not.
     *
     * Calls processNetworkLayerMessage if it is a network layer message.
     *
     * Will send the NPDU up TSMLayer.
     * </pre>
     *
     * @param genericPacket packet to process.
     */
    public synchronized void processIncomingMessage(Packet genericPacket) {
        BACnetPacket p = (BACnetPacket) genericPacket;

        p.setLocal_packet(true);    // local unless a destination address is present

        if (trace.detail) trace.info("Incoming: " + p.getSourceAddress() + "->" + p.getDestinationAddress());

        try {
            // The NPCI is read in wire order: version, control, destination if bit 0x20, source if
            // bit 0x08, then hop count if 0x20. The rest is the network message or the APDU.
            int type = p.readByte();

            // A packet with any version other than 1 is dropped without a log entry.
            if (type == 1) { //version should be one
                byte bControl = p.readByte();

                if ((bControl & 0x20) != 0) { //destination present
                    p.setDestinationAddress(p.readNpciAddress());
                    p.setLocal_packet(false);
                }

                // DL addresses are not set in general
                p.setDLDestinationAddress(p.getSourceAddress());
                // Both data-link addresses now hold the neighbour that sent the frame; the router
                // binding below takes its MAC from the data-link destination.
                p.setDLSourceAddress(p.getSourceAddress());

                if ((bControl & 0x08) != 0) { //source present
                    // The data link may map the address read from the header to an effective
                    // address before it becomes the packet's source.
                    Address effectiveSource = myDataLink.getEffectiveSourceAddress(p.readNpciAddress());

                    p.setSourceAddress(effectiveSource);

                    // remember the router the remote source is reached through
                    if ((((BACnetAddress) p.getSourceAddress()).getNetwork() != 0)
                            && (p.getDLDestinationAddress() != null)) {
                        // A source on a nonzero network tells the binding table that this
                        // neighbour's MAC routes to that network, with status and performance 0.
                        BACnetRouterAddress address = new BACnetRouterAddress(
                                ((BACnetAddress) p.getSourceAddress()).getNetwork(),
                                p.getDLDestinationAddress().getMacAddress(), 0, 0);
                        myDevice.getAddressBindingTable().addNetBinding(address, true);
                    }
                }

                // The hop count byte follows the source address and is present only together with
                // a destination.
                int hopCount = 0;

                if ((bControl & 0x20) != 0) { //destination present
                    hopCount = (int) p.readByte();

                    // Broadcast statistics are updated only for packets that carry an NPCI
                    // destination.
                    updateBroadcastStatistics((BACnetAddress)p.getDestinationAddress());

                    int destinationNet = ((BACnetAddress) p.getDestinationAddress()).getNetwork();
                    // Traffic for a network that is not ours, not global and not our exact address
                    // is routed away here. A router passes it to the TSM layer with the source
                    // network rewritten to ours; a non-router drops it. Example with our network
                    // 1000: destination 2001 takes this branch, while 1000 and 0 fall through.
                    if (destinationNet != 0 && destinationNet != getMyNetwork()
                            && destinationNet != 65535
                            && !p.getDestinationAddress().equals(myDataLink.getAddress())) {

                        if (myRouter != null && myRouter.isRouter()) {
                            ((BACnetAddress) p.getSourceAddress()).setNetwork(getMyNetwork());

                            if (trace.general) {
                                trace.info("Routing to TSM: " + p.getSourceAddress() + "->" + p.getDestinationAddress());
                            }

                            myTSMLayer.processReceived(p);
                        }

                        return;
                    } else if (destinationNet == 65535) {
                        // On a router a global broadcast goes to the TSM layer and stops, so it
                        // never reaches processNetworkLayerMessage. On a non-router it continues
                        // to the local handling below.
                        if (myRouter != null && myRouter.isRouter()) {
                            if (trace.general) {
                                trace.info("Broadcast router to TSM: " + p.getSourceAddress() + "->" + p.getDestinationAddress());
                            }
                            myTSMLayer.processReceived(p);
                            return;
                        }
                    }
                }


                if ((bControl & 0x80) != 0) { //network layer message
                    processNetworkLayerMessage(p);
                } else {
                    // A missing source is logged with a dump and replaced by the data link address
                    // before the packet goes up.
                    if (p.getSourceAddress() == null) {
                        CommEnvironment.logError(0,
                                "Source address is NULL and passing it up to AppLayer!!! " + p.dump(trace));
                        p.setSourceAddress(myDataLink.getAddress());
                    }

                    if (trace.detail) trace.info("Sending to TSM: " + p.getSourceAddress() + "->" + p.getDestinationAddress());
                    // a router that receives a packet without a destination sets it to our network
                    if (myRouter != null && myRouter.isRouter() && p.getDestinationAddress() == null) {
                        if (trace.general) trace.info("***Router Changing Network.  Set to = " + getMyNetwork() + " -- " + getAddress());
                        // TestRouter instances keep the missing destination; other routers give
                        // the packet this layer's address, with its network set to getMyNetwork().
                        if( !(myRouter instanceof TestRouter)){
                        p.setDestinationAddress(getAddress());
                        ((BACnetAddress) p.getDestinationAddress()).setNetwork(getMyNetwork());
                    }
                    }

                    myTSMLayer.processReceived(p);
                }
            }
        } catch (CommException e) {
            // A CommException while parsing, such as running out of bytes, abandons only this
            // packet; later packets are processed as usual.
            String msg = "Error occured while processing incoming message from module " + p.getSourceAddress() + ".  Message ignored.";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);
            if (trace.verbose) trace.info("NL.processIncomingMessage Error:" + e + " " + p.dump(trace));
        }
    }

    /**
     * Network 0 and our own number are local. Example with our network 1000: 0 and 1000 give
     * false, 2001 gives true.
     */
    protected boolean isNonLocalTraffic(int netNumber) {
        if (netNumber != 0 && netNumber != getMyNetwork()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Process message at network layer.
     *
     * @param p message to process.
     */
    protected void processNetworkLayerMessage(BACnetPacket p) {
        try {
            int network = 0, status = 0, performance = 0, reason = 0;
            BACnetRouterAddress address = null;
            BACnetRouterAddressBinding addressBinding = null;

            // Each message reaching this method, including types that are ignored, adds to the
            // protocol's incoming byte total and the receive meter.
            myProtocol.getStatGroup().addIn(p.getBuffer().getBufferSize());
            statReceiveNetworkPacket.mark();

            // A half-router data link handles all types in processHalfRouterMessages and skips
            // both switches below, including the router dispatch.
            if (myDataLink.isHalfRouter()) {
                processHalfRouterMessages(p);
            } else {

                // The type byte is read once; both this switch and the router switch below see the
                // packet positioned just after it.
                byte type = p.readByte();
                switch (type) {

                    // Port-info and service-port responses are handed to their own executors along
                    // with this layer.
                    case (byte) 0x83:
                        new PortInfoPortResponseServiceExecute(this).execute((byte) 0x83, p);
                        break;

                    case (byte) 0x85:
                        new ServicePortResponseServiceExecute(this).execute((byte) 0x85, p);
                        break;

                    // Two-byte networks are read until the payload is empty. Each becomes a
                    // status-1 binding to the sender's MAC, is stored and is announced with
                    // listener code 2. Example: payload 00 05 00 07 binds networks 5 and 7.
                    case 0x01:
                        // Network Layer Message - I-am-Router-To-Network
                        //   Process I-am Router To Network

                        while (p.getPacketSize() != 0) {
                            network = readNetwork(p);
                            status = 1;
                            address = new BACnetRouterAddress(network, p.getSourceAddress().getMacAddress(), status, 0);

                            if (trace.verbose) trace.info("I-AM-ROUTER-TO-NETWORK received: network = " + network);

                            myDevice.getAddressBindingTable().addNetBinding(address, true);
                            notifyListeners(2, address);
                        }
                        break;

                    // The binding pairs the offered network with the sender's network and MAC,
                    // status 2 and the performance byte. It is only reported to listeners with
                    // code 1, not stored.
                    case 0x02:
                        // Network Layer Message - I-Could-Be-Router-To-Network
                        network = readNetwork(p);
                        performance = p.readByte();
                        status = 2;

                        address = new BACnetRouterAddress(((BACnetAddress)p.getSourceAddress()).getNetwork(), p.getSourceAddress().getMacAddress(), status, performance);
                        addressBinding = new BACnetRouterAddressBinding(network, address);
                        notifyListeners(1, addressBinding);
                        break;

                    case 0x03:
                        // Network Layer Message - Reject Message to Network
                        new RejectMessageToNetworkServiceExecute(this, myProtocol).execute(0x03, p);
                        break;

                    // Wakes the thread waiting in sendNetworkMessageAndWaitWithRetries. That
                    // thread holds lock_notification, and its wait releases the lock so this block
                    // can enter. Before any waiter has been registered, the ack is ignored.
                    case 0x07:
                        // Initialize-Routing-Table-Ack
                        if (myNotification != null) {
                            synchronized (lock_notification) {
                                myNotification.setResults(p);
                                lock_notification.notify();
                            }
                        }
                        break;

                    // Answered only when the request arrived without an NPCI destination, that is
                    // from the local network.
                    case 0x12:
                        // Network Layer Message - What-Is-Network-Number
                        if (p.getLocal_packet()) {
                            if (optionalTimeout){
                                myDevice.setPendingWhatIsNetworkNumber(true);

                                // Each request creates its own Timer, and the task cancels it
                                // after its single run so the timer thread ends. The reply reuses
                                // the request packet p, which the task captures.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if(!myDevice.didReceiveNetworkNumberIsDuringTimeout()){
                                            sendNetworkNumberIs(p, myProtocol.getNetworkNumber(), true);
                                        } else {
                                            // The heard flag is cleared so the next request starts
                                            // fresh.
                                            myDevice.setReceivedNetworkNumberIsDuringTimeout(false);
                                        }

                                        myDevice.setPendingWhatIsNetworkNumber(false);
                                        timer.cancel();
                                    }
                                }, 10000);
                            } else {
                                sendNetworkNumberIs(p, myProtocol.getNetworkNumber(), true);
                            }
                        }
                        break;

                    case 0x13:
                        // Network Layer Message - Network-Number-Is
                        NetworkNumberIsServiceExecute networkNumberIsServiceExecute = new NetworkNumberIsServiceExecute(this, myProtocol);
                        // The number is processed first. The heard flag is set only while a timed
                        // wait is pending, so an unsolicited Network-Number-Is does not suppress a
                        // later reply.
                        networkNumberIsServiceExecute.execute(0x13, p);

                        // if we hear a Network Number IS message in that timeframe we will not broadcast our message
                        if (optionalTimeout && myDevice.isPendingWhatIsNetworkNumber()) {
                            myDevice.setReceivedNetworkNumberIsDuringTimeout(true);
                        }
                        break;

                    default:
                        break;
                }

                // requests served by the router
                if (myRouter != null) {
                    // These four types fall to default in the switch above and are served only
                    // when a router is set; this dispatch checks for null but not isRouter().
                    // Without a router they are dropped.
                    switch (type) {
                        case (byte) 0x82:
                            myRouter.processRequestRouterPortInfo(p);
                            break;
                        case (byte) 0x84:
                            myRouter.processRequestServicePortRouting(p);
                            break;
                        case 0x00:
                            myRouter.processWhoIsRouter(p);
                            break;
                        case 0x06:
                            myRouter.processInitializeRoutingTable(p);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (CommException e) {
            // The exception's reason is logged and the packet is dropped.
            if (trace.general) trace.error("Error occured while processing network layer message", e);
            e.logError("Unexpected data from module " + p.getSourceAddress() + ".  Failure Reason: bad network layer message: " + e.getReason());
        }
    }

    /**
     * Answers Who-Is-Router-To-Network and Initialize-Routing-Table itself and turns connection
     * requests into data-link connect and disconnect calls. Replies reuse the received packet by
     * readdressing it and resetting its write pointers.
     */
    private void processHalfRouterMessages(BACnetPacket p)
        throws CommException {
        //check the type
        int network = 0, status = 0, performance = 0, reason = 0;
        BACnetRouterAddress address = null;
        BACnetRouterAddressBinding addressBinding = null;

        switch (p.readByte()) {

            case 0x00:
                // Network Layer Message - Who-Is-Router-To-Network
                //   Process Who Is Router To Network
                if (p.getPacketSize() != 0) {
                    network = readNetwork(p);
                }

                // Only a request for any network (no number, read as 0) or for our own network
                // gets an I-Am-Router-To-Network reply. Example with our network 1000: the reply
                // payload is 01 03 E8, sent back to the requester.
                if ((network != 0) && (network != getMyNetwork())) {
                    break;
                }

                // The expecting-reply bit is cleared, so the reply's control byte carries only the
                // network-message bit and any address bits.
                p.setDestinationAddress(p.getSourceAddress());
                p.resetWritePointers();
                p.writeByte((byte) 0x01);
                p.writeByte((byte) (getMyNetwork() >> 8));
                p.writeByte((byte) (getMyNetwork()));

                p.setDataExpectingReply(false);
                p.setPacketType(2);
                processOutgoingMessage(p);
                break;

            case 0x01:
                // Network Layer Message - I-am-Router-To-Network
                //   Process I-am Router To Network
                while (p.getPacketSize() != 0) {
                    network = readNetwork(p);
                    status = 1;
                    address = new BACnetRouterAddress(network, p.getSourceAddress().getMacAddress(), status, 0);

                    if (trace.verbose) trace.info("I-AM-ROUTER-TO-NETWORK received: network = " + network);

                    myDevice.getAddressBindingTable().addNetBinding(address, true);
                    notifyListeners(2, address);
                }

                break;

            case 0x02:
                // Network Layer Message - I-Could-Be-Router-To-Network
                network = readNetwork(p);
                performance = p.readByte();
                status = 2;

                address = new BACnetRouterAddress(((BACnetAddress)p.getSourceAddress()).getNetwork(), p.getSourceAddress().getMacAddress(), status, performance);
                addressBinding = new BACnetRouterAddressBinding(network, address);
                notifyListeners(1, addressBinding);


                break;

            case 0x03:
                // Network Layer Message - Reject Message to Network
                reason = p.readByte();
                network = readNetwork(p);

                status = 3;
                address = new BACnetRouterAddress(((BACnetAddress)p.getSourceAddress()).getNetwork(), p.getSourceAddress().getMacAddress(),  status, 0);
                addressBinding = new BACnetRouterAddressBinding(network, address);

                BACnetRejectMessage rejectMessage = new BACnetRejectMessage(reason, addressBinding);

                notifyListeners(3, rejectMessage);
                break;

            case 0x06:
                // Send an init table response with no ports
                p.setDestinationAddress(p.getSourceAddress());
                p.resetWritePointers();
                // The whole ack payload is 07 00.
                p.writeByte((byte) 0x07);

                // report no ports
                p.writeByte((byte) 0);
                p.setDataExpectingReply(false);
                p.setPacketType(2);
                processOutgoingMessage(p);
                break;

            case 0x07:
                // Initialize-Routing-Table-Ack
                if (myNotification != null) {
                    synchronized (lock_notification) {
                        myNotification.setResults(p);
                        lock_notification.notify();
                    }
                }
                break;

            // Both connection requests act on this data link itself; the network number in the
            // payload is not read.
            case 0x08:
                // Network Layer Message - Establish Connection To Network
                myDataLink.DL_CONNECT_request();
                break;

            case 0x09:
                // Network Layer Message - Disconnect Connection To Network
                myDataLink.DL_DISCONNECT_request();

                break;
            default:
        }
    }

    /**
     * Writes the address in reverse wire order: MAC bytes last to first, then length, network low
     * byte, network high byte. Read forwards, that is network high, network low, length, MAC.
     * Example: network 5 with MAC 0A 0B is written as 0B 0A 02 05 00. Network 0 writes nothing.
     */
    protected void writeNpciAddress(BACnetPacket p, BACnetAddress address) {
        if (address.getNetwork() == 0) {  //this is the local network don't include it
            return;
        }

        for (int i = address.getLen(); i != 0; i--) {
            p.writeHeaderByte(address.getMacAddress()[i - 1]);
        }

        p.writeHeaderByte((byte) address.getLen());
        p.writeHeaderByte((byte) (address.getNetwork()));
        p.writeHeaderByte((byte) (address.getNetwork() >> 8));
    }

    /**
     * Turns the received packet into a Reject-Message-To-Network addressed to its sender, with
     * reason NO_ROUTE and the network high byte first; network 2001 is written as 07 D1.
     */
    protected void sendRejectToNetwork(BACnetPacket p, int network)
        throws CommException {

        p.resetWritePointers();
        p.setDestinationAddress(p.getSourceAddress());

        p.writeByte((byte) 0x03);

        p.writeByte(NetworkRejectReason.NO_ROUTE.getValue());

        p.writeByte((byte) (network >> 8));
        p.writeByte((byte) network);

        p.setDataExpectingReply(false);
        p.setPacketType(2);
        processOutgoingMessage(p);
    }


    /**
     * Read in a 2 byte network number.
     *
     * @param p packet to read.
     * @return the network number.
     * @throws CommException when out of data.
     */
    protected int readNetwork(BACnetPacket p)
        throws CommException {
        // Each byte is masked before the bytes are combined, so a byte of 0x80 or more is not
        // sign-extended. Example: 0x03 0xE8 gives 1000, and 0xFF 0xFF gives 65535.
        return ((int) p.readByte() & 0xFF) << 8 | ((int) p.readByte() & 0xFF);
    }

    /**
     * The clone's write pointers are reset, then the original's data is written into its buffer,
     * as many bytes as the original buffer's size.
     */
    protected BACnetPacket clonePacketAndCopyBuffer(BACnetPacket packet)
        throws CommException {
        BACnetPacket clonePacket = (BACnetPacket) packet.clone();
        clonePacket.resetWritePointers();
        clonePacket.getBuffer().writeBytes(packet.getData(), 0,
                packet.getBuffer().getBufferSize());
        return clonePacket;
    }

    /**
     * The most recent waiter, which the 0x07 handlers call setResults on. Each new request
     * replaces it; nothing clears it.
     */
    private IDLNotify myNotification = null;
    /**
     * Guards the hand-off of an ack between the waiting sender and the receive path.
     */
    private final Object lock_notification = new Object();

    private void registerWaiting(IDLNotify notifyObject) {
        myNotification = notifyObject;
    }

    /**
     * lock_notification is held for the whole exchange, so only one such request runs at a time.
     * Each attempt sends a clone of the request. Example: a 3000 ms APDU timeout and 3 retries
     * wait up to about 9 s before CommNoResponseException. With 0 retries nothing is sent and the
     * exception is thrown at once.
     */
    private Buffer sendNetworkMessageAndWaitWithRetries(BACnetPacket packet)
        throws CommNoResponseException, BACnetClientException
    {
        MessageNotify myAck = new MessageNotify();
        int timeout = myDevice.getApduTimeout();
        int retries = myDevice.getNumberOfApduRetries();

        synchronized (lock_notification) {

            registerWaiting(myAck);

            for (int i = 0; i < retries; i++) {
                processOutgoingMessage((BACnetPacket) packet.clone());
                try {
                    // An interrupt ends this wait early and counts as one missed attempt.
                    lock_notification.wait(timeout);
                } catch (InterruptedException e) {
                }

                // Only a delivered ack stops the retries; a wakeup without one moves on to the
                // next attempt.
                if (myAck.packet != null) break;
            }

            if (myAck.packet == null)
                throw new CommNoResponseException("Module failed to respond to network message after " + retries + " attempts in "
                        + timeout + " millis. ");

            return myAck.packet.getBuffer();
        }
    }

    /**
     * Holds the ack packet passed to setResults; packet stays null until then.
     */
    class MessageNotify implements IDLNotify {
        BACnetPacket packet = null;

        public void setResults(Object result) {
            packet = (BACnetPacket) result;
        }
    }

    /**
     * Replaces the data link reference without closing the previous link; later sends and address
     * lookups use the new one.
     */
    public void reConfigDataLink(BACnetDataLink datalink) {
        myDataLink = datalink;
    }

    /**
     * Sends a Network-Number-Is packet for the configured network number.
     */
    public void sendNetworkNumberIsBroadcast(boolean isNetworkNumberConfigured) {
        // Uses a new empty packet and the configured network number, which is -1 when none is
        // configured.
        BACnetPacket p = new BACnetPacket();
        int network = myProtocol.getNetworkNumber();
        sendNetworkNumberIs(p, network, isNetworkNumberConfigured);
    }

    protected void processReplyPostponed(BACnetPacket p) {

    }

    /**
     * Two lowercase hex digits and a space for each byte of getData(); for example, bytes 0x01
     * 0xAF give "01 af ".
     */
    protected String debugDump(Packet p) {
        byte buf[] = p.getData();

        StringBuffer b = new StringBuffer(buf.length * 2);
        for (int i = 0; i < buf.length; i++) {
            int val = (int) buf[i] & 0xFF;
            if (val < 16) b.append('0');
            b.append(Integer.toHexString(val));
            b.append(" ");
        }

        return b.toString();
    }

    /**
     *
     * How do we really understand when it is ok to broadcast a message?
     * 3 cases:
     *      1 - Local - PDU addressed to my network number with no mac
     *      2 - All - PDU addressed to network 0xffff or -1
     *      3 - Remote - PDU addressed to a remote network, dest BACnetAddress.length = 0
     *
     * @param p PDU packet
     * @param destinationNet destination network of the PDU
     *
     * @return TRUE if broadcast LOCAL/ALL
     *
     */

    boolean determineIfBroadcast(BACnetPacket p, int destinationNet) {
        // Destinations are normalized first: -1 becomes 65535, and both the configured network and
        // the data link's network become 0. Example with configured 1000: destination 1000 with
        // length 0 is a local broadcast, 2001 with length 0 returns false, and 65535 returns true
        // at any length.
        if (destinationNet == -1) destinationNet = 65535;
        if (destinationNet == myProtocol.getNetworkNumber()) destinationNet = 0;
        if (destinationNet == ((BACnetAddress) myDataLink.getAddress()).getNetwork()) destinationNet = 0;

        boolean globalBroadcast = destinationNet == 65535;
        boolean localBroadcast  = destinationNet == 0 && p.getDestinationAddress().getLen() == 0;
        boolean remoteBroadcast = destinationNet != 65535 && destinationNet != 0 && p.getDestinationAddress().getLen() == 0;

        //It is either a global broadcast or broadcast to local network all written with a network with zero.
        return globalBroadcast || localBroadcast;

    }

    /**
     * Used as the vendor field in RouterPortInfo requests, written as 00 18.
     */
    private static final int ALC_VENDOR_ID = 0x0018;

}
