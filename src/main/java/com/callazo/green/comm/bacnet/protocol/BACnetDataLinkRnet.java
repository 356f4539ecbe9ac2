package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.RnetDataLink;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.IDLNotify;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.commbase.api.CommRnetLocalAccessDeniedException;
import com.callazo.green.commbase.api.CommRnetUnconfiguredException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;

/**
 * Manages an RNet datalink and sends packets to it.
 */
public class BACnetDataLinkRnet extends RnetDataLink implements BACnetDataLink
{
    private final static CJTrace trace = new CJTrace(BACnetDataLinkRnet.class);

    private boolean ignoreRealAddress = false;
    /**
     * -1 means the network has not been set; getRoutingTable and getEffectiveSourceAddress check
     * for this value.
     */
    int myNetwork = -1;
    private byte myMac = (byte)80;
    private byte[] myDestination = {0};
    /**
     * Built while myNetwork is still -1; setNetwork and setDestination rebuild it whenever they
     * change its parts.
     */
    private Address rnetHereAddress = new BACnetAddress(this.myNetwork, this.myDestination);
    private boolean suppressBroadcasts = false;
    private IDLNotify unconfNotify;
    private TuningParameter RnetRetries;
    private TuningParameter RnetTimeout;
    private static final int TIME_BETWEEN_NOTIFY = 60000;
    private CJTimer notifyTime = new CJTimer();
    private BACnetNetLayer netLayer;
    private BACnetRoutingTable routingTable;
    private BACnetRoutingTable homeRoutingTable;
    private IDLNotify myNotification = null;

    private void registerWaiting(IDLNotify notifyObject)
    {
        this.myNotification = notifyObject;
    }

    class RnetMessageNotify implements IDLNotify
    {
        RnetPacket packet = null;

        public void setResults(Object result)
        {
            this.packet = (RnetPacket) result;
        }
    }


    /**
     * Construct  BACnetDataLinkRnet
     *
     * @param port    the serial port
     * @param retries the number of tries to send data
     * @param timeout the timeout for sending data on the serial port
     */
    public BACnetDataLinkRnet(SerialPort port, boolean unused, TuningParameter retries, TuningParameter timeout)
    {
        super(port);
        this.unconfNotify = null;
        this.RnetRetries = retries;
        this.RnetTimeout = timeout;
        this.routingTable = new BACnetRoutingTableImpl(0);
    }

    /**
     * Construct  BACnetDataLinkRnet
     *
     * @param port the serial port
     */
    public BACnetDataLinkRnet(SerialPort port, boolean unused, IDLNotify unconfiguredNotification, TuningParameter retries, TuningParameter timeout)
    {
        super(port);
        this.unconfNotify = unconfiguredNotification;
        this.RnetRetries = retries;
        this.RnetTimeout = timeout;
        this.routingTable = new BACnetRoutingTableImpl(0);
    }

    public void setSuppressBroadcasts(boolean suppress)
    {
        this.suppressBroadcasts = suppress;
    }

    public BACnetRoutingTable getRoutingTable()
    {
        // homeRoutingTable is only created in setNetwork, so until then the network-0 table is
        // returned.
        if (this.myNetwork == -1)
            return this.routingTable;
        return this.homeRoutingTable;
    }

    public boolean isRnet()
    {
        return true;
    }

    /**
     * Not supported by this data link.
     *
     * @param existingBuffer the byte array
     * @param length         of the data within the array
     * @return never returns
     */
    protected Packet createPacket(byte[] existingBuffer, int length)
    {
        throw new UnsupportedOperationException("");
    }

    /**
     * Closes the Rnet datalink
     */
    protected void closeDataLink()
    {
        // on close, it would be nice to send a message to all the Rnet devices connected to the host
        // and tell them to clear their address caches.
        super.closeDataLink();
    }

    /**
     * Get the address of this data link (its network and Rnet MAC).
     *
     * @return the address of this data link.
     */
    public Address getAddress()
    {
        byte[] address = new byte[1];
        address[0] = this.myMac;
        return new BACnetAddress(this.myNetwork, address, null);
    }


    private Address getSourceAddress()
    {
        return new BACnetAddress(this.myNetwork, this.myDestination, null);
    }

    public Address getEffectiveSourceAddress(Address addr)
    {
        // Once the network is known, replies from the host's MAC, or from any MAC when
        // ignoreRealAddress is set, are reported as the configured host address.
        if ((this.myNetwork != -1) && (this.ignoreRealAddress || (this.rnetHereAddress.isMacComponentEqual(addr))))
            return this.rnetHereAddress;
        return addr;
    }

    public void setNetwork(int net)
    {
        this.myNetwork = net;
        this.rnetHereAddress = new BACnetAddress(this.myNetwork, this.myDestination);
        this.homeRoutingTable = new BACnetRoutingTableImpl(this.myNetwork);
    }

    public void setDestination(byte[] dest)
    {
        this.myDestination = dest;
        this.rnetHereAddress = new BACnetAddress(this.myNetwork, this.myDestination);

    }

    public void setIgnoreRealAddress(boolean ignoreRealAddress)
    {
        this.ignoreRealAddress = ignoreRealAddress;
    }

    public void start(String name, BACnetProtocol protocol) throws CommException
    {
        super.start(name);
        this.netLayer = protocol.getNetLayer();
    }

    /**
     * Pass the packet up to the network layer
     *
     * @param p the packet to be processed
     */
    protected void process(Packet p)
    {
        this.netLayer.networkProcess(p);
    }

    public boolean isHalfRouter()
    {
        return false;
    }

    /**
     * Wrap the packet in an Rnet frame and send it
     *
     * @param p the BACnetPacket to send
     */
    public void send(BACnetPacket p)
    {
        int length = p.getBuffer().getBufferSize();
        RnetPacket packet = new RnetPacket(p.getBuffer().getData(), length);
        // Suppressing broadcasts switches to a different pair of frame types; within each pair,
        // the first is used when a reply is expected.
        if (suppressBroadcasts)
            packet.frameType = p.getDataExpectingReply() ? (byte) -76 : (byte) -75;
        else
            packet.frameType = p.getDataExpectingReply() ? (byte) -74 : (byte) -73;
        packet.rnetDestination = 0; // this byte is required but not actually used.
        packet.rnetSource = this.myMac;
        packet.dataLength = length;
        byte[] stream = packet.getBytes();
        // The packet's buffer is replaced with the full Rnet frame, so the caller's packet no
        // longer holds the plain NPDU after this call.
        p.setBuffer(new ASNBuffer(stream));
        DLObservable.addOut(stream.length);
        super.send(p);
    }

    /**
     * Generate the debug dump string for the Rnet datalink
     *
     * @param p Packet received
     * @return debug dump string
     */
    protected String debugDump(Packet p)
    {
        StringBuffer sb = new StringBuffer();
        if (p instanceof RnetPacket)
        {
            sb.append(BACnetDebug.tsByteArray(((RnetPacket) p).getBytes(), -1));
            return sb.toString();
        }
        return super.debugDump(p);
    }

    protected void processRnetPacket(RnetPacket packet)
    {
        if (packet != null)
        {
            if (trace.detail)
                trace.info("IN ( Rnet:" + packet.rnetSource + "): " + debugDump(packet));
            DLObservable.addIn(packet.getBuffer().getBufferSize());
            if (packet.frameType == -72) // host unconfigured
            {
                if (trace.verbose) trace.info("Host Unconfigured error.  Host needs to be downloaded.");
                // The unconfigured notice is rate-limited to once per TIME_BETWEEN_NOTIFY (60 s);
                // the timer is reset on every unconfigured frame, so a steady stream of them stays
                // silent.
                if (this.notifyTime.elapsed() > TIME_BETWEEN_NOTIFY)
                {
                    if (this.unconfNotify != null)
                        this.unconfNotify.setResults(null);
                    else
                        System.out.println("Host Unconfigured.  Host needs to be downloaded before communications will work.");
                }
                this.notifyTime.clear();
            }

            if (packet.frameType == -70
                    || packet.frameType == -69)
            {

                if (trace.verbose) trace.info("Frame type for packet is " + packet.frameType);

                // A response frame wakes the single thread registered by askHostId, and the
                // registration is cleared so a later frame cannot be delivered to it.
                if (this.myNotification != null)
                {
                    synchronized (this.myNotification)
                    {
                        this.myNotification.setResults(packet);
                        this.myNotification.notify(); // this class is designed with only one client in mind, with one our
                        this.myNotification = null;     // more clients, the buffer should be a Vector and notifier notify all.
                    }
                }
            }
            // forward data packets to the upper layer
            if (packet.frameType == -76
                    || packet.frameType == -75)
            { // good packet
                this.notifyTime.clear(); // clear the timer in case an "Unconfigured" packet comes in and fools us into thinking its configured.
                packet.setSourceAddress(this.getSourceAddress());
                if (trace.verbose) trace.info("IN data: " + BACnetDebug.tsByteArray(packet.getBuffer().getData(), -1));
                this.process(packet);
            }
        }
    }

    public RnetHost askHostId() throws CommException
    {
        RnetPacket rnetpacket = new RnetPacket();
        rnetpacket.frameType = -71;
        rnetpacket.rnetDestination = 0;
        rnetpacket.rnetSource = this.myMac;
        rnetpacket.dataLength = 0;
        byte[] stream = rnetpacket.getBytes();
        BACnetPacket p = new BACnetPacket(stream, stream.length);
        RnetMessageNotify myAck = new RnetMessageNotify();
        // The lock on myAck is taken before registering, so a response cannot call notify before
        // this thread is waiting.
        synchronized (myAck)
        {
            registerWaiting(myAck);

            for (int i = 0; i < RnetRetries.getValue(); i++)
            {
                super.send((BACnetPacket)p.clone());
                try
                {
                    // wait gives up the lock, which lets processRnetPacket deliver the result;
                    // interrupts are ignored and only use up one attempt.
                    myAck.wait(RnetTimeout.getValue());
                } catch (InterruptedException e)
                {
                }
                if (myAck.packet != null)
                    break;
            }

            if (myAck.packet == null)
                throw new CommNoResponseException("Module failed to respond to Rnet message after "
                        + RnetRetries.getValue() + " attempts in "
                        + RnetTimeout.getValue()
                        + " millis. --- Adjust <" + RnetTimeout
                        + "> tuning parameter to wait longer. ---");
            if (myAck.packet.frameType == -69)
                throw new CommRnetLocalAccessDeniedException("Module blocks Rnet local access connection");
            // The reply body is read as a two-byte network (high byte first), a length-prefixed
            // MAC, then a four-byte device id, high byte first.
            int network = ((myAck.packet.readByte() & 0xff) << 8) + (myAck.packet.readByte() & 0xff);
            int length = (myAck.packet.readByte() & 0xff);
            byte[] mac = new byte[length];
            for (int i = 0; i < length; i++)
                mac[i] = myAck.packet.readByte();
            BACnetAddress addr = new BACnetAddress(network, mac);
            int deviceid = 0;
            for (int j = 3; j >= 0; j--)
                deviceid += (myAck.packet.readByte() & 0xff) << (8 * j);

            if (trace.verbose) trace.info("Network=" + network + " Length=" + length + " mac=" + CJIO.byteArrayToString(mac) + " devid=" + BACnet.intToDisplayString(deviceid));
            RnetHost myHost = new RnetHost(addr, deviceid);
            if (myHost.isUnconfigured())
                throw new CommRnetUnconfiguredException("Device is unconfigured and needs to be downloaded.");
            // The check is skipped until a network has been set or when ignoreRealAddress is on;
            // otherwise the reply must come from the configured host MAC.
            if ((this.myNetwork != -1) && !this.ignoreRealAddress && !addr.isMacComponentEqual(rnetHereAddress))
                throw new CommException(4002,
                        "Wrong Rnet device: expecting device at address " +
                                CJIO.byteArrayToString(this.myDestination) + " but response was from " + CJIO.byteArrayToString(mac));
            return myHost;
        }
    }

    public void DL_CONNECT_request()
    { }

    public void DL_DISCONNECT_request()
    { }

    public void push(byte[] data, int length)
    {
        assembleData(data, length);
    }

    public static void main(String[] args)
    {
        String input = "55ffb5500000107001086123010430c006100e310061300f7e8b";
        byte[] buffer = CJIO.stringToByteArray(input);
        BACnetDataLinkRnet rnet = new BACnetDataLinkRnet(null, true, null, null, null);
        rnet.assembleData(buffer, buffer.length);
    }

    /**
     * Since only NPDU packets (and debugging packets) are sent to the network layer via the Multiplexer
     * data link layer packets cannot be discarded immediately.  They must be saved and then discarded
     * in the network layer.  Therefore we need to check if we "own" the packet
     *
     * @param packet received
     * @return true if this is a packet to be processed by this data link layer
     */
    protected boolean isMyPacketType(RnetPacket packet)
    {
        // Only frames addressed to this link's own MAC are accepted.
        return packet.rnetDestination == this.myMac;
    }
}
