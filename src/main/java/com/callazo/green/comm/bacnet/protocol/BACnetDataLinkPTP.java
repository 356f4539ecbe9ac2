/*
 * Serial point-to-point BACnet link to another half router. Each raw read goes to assembleData,
 * which strips escape and XON/XOFF bytes, appends the result to a shared ring buffer and calls
 * processBytes. processBytes watches for the "BACnet\r" opener while unconnected, then scans for
 * 0x55 0xFF frames, builds PTPPackets and hands each to the connection state machine inside
 * ptpHelper. start must run before any data, send or DL_ request, because it creates ptpHelper and
 * fetches netLayer; close stops that helper. The DL_ callbacks report connect (code 4) and
 * disconnect (code 5) to net-layer listeners, and the connect callbacks also announce this
 * router's network.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.CommTrace;
import com.callazo.green.commbase.DataLinkSerial;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.RingBuffer;
import com.callazo.green.commbase.RingBufferException;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;

/**
 * Protocol to send a PTP packet to a connected device.
 */
public class BACnetDataLinkPTP extends DataLinkSerial implements BACnetDataLink
{
    private final static CJTrace trace = new CJTrace(BACnetDataLinkPTP.class);

    /**
     * Holds de-escaped bytes across reads, so a frame split over several reads is parsed once it
     * is complete; it has a capacity of 2048 bytes.
     */
    private RingBuffer ringBuffer = new RingBuffer(2048);

    public static String TRIGGER = "BACnet\r";
    BACnetAddress myAddress = null;
    /**
     * Network 0 with a one-byte MAC; used as the source and destination of the connection notices
     * and the I-Am-Router message.
     */
    private BACnetAddress dummyAddress = new BACnetAddress(0, new byte[1]);
    private String connectPassword;
    private String name;
    private BACnetNetLayer netLayer;
    /**
     * Set when a read ends on an escape byte, so the first byte of the next read is unescaped.
     */
    private boolean escapePending = false;

    /**
     * constructor for BACnetHalfRouter
     *
     * @param addr The address of the router on the other side of the connection
     */
    public BACnetDataLinkPTP(BACnetAddress addr)
    {
        // No serial port in this form; routing uses the given address's network.
        super(null);
        myAddress = addr;
        this.routingTable = new BACnetRoutingTableImpl(addr.getNetwork());
    }

    /**
     * Constructor for BACnetDataLinkPTP
     *
     * @param port     the Serial port providing the connection
     * @param addr     the address of the upper half of the router
     * @param password password to connect (or NULL)
     */
    public BACnetDataLinkPTP(SerialPort port, BACnetAddress addr, String password)
    {
        super(port);
        this.myAddress = addr;
        this.connectPassword = password;
        this.routingTable = new BACnetRoutingTableImpl(addr.getNetwork());
    }

    /**
     * Always reports the link as alive, whatever the connection state.
     */
    public boolean isAlive()
    {
        return true;
    }

    /**
     * This returns the address of the upper half of the BACnet Router.  It does NOT query
     * the devices for their actual address.
     *
     * @return The address of the upper HALF of the Router
     */
    public Address getAddress()
    {
        return this.myAddress;
    }

    public void close()
    {
        super.close();
        // Assumes start has run, since ptpHelper is only created there.
        this.ptpHelper.stop();
    }

    public void start(String name, BACnetProtocol protocol) throws CommException
    {
        super.start(name);
        this.name = name;
        // The helper receives the password, so it can be used when a connection is requested.
        this.ptpHelper = new PTPHelper(this, this.connectPassword);
        this.ptpHelper.start();
        this.netLayer = protocol.getNetLayer();
    }

    public String getName()
    {
        return name;
    }

    protected Packet createPacket(byte[] buffer, int len)
    {
        throw new UnsupportedOperationException("");
    }

    private PTPPacket createPacket() throws RingBufferException
    {
        PTPPacket packet = PTPPacket.loadPacketHeader(ringBuffer);

        // A header that fails validation is left in the buffer, so scanning can resume from the
        // following bytes.
        if (packet.isReceivedHeaderValid())
        {
            if (packet.dataLength == 0)
            {
                packet.complete = true;
                return packet;
            }
            // Waits for two bytes beyond the data length before loading, so a partial frame is
            // never parsed.
            if (ringBuffer.numberBytesAvailable() >= packet.dataLength + 2)
            {
                packet.loadPacketData(ringBuffer);
                if (packet.isReceivedDataValid())
                {
                    packet.complete = true;
                    return packet;
                }
                if (trace.verbose) trace.info(">>>> Invalid data in packet. <<<<");
                return null;
            }
            else
            {
                if (trace.verbose)
                    trace.info("Found valid header but not enough data ... read again.");
                // Moves the read location back six bytes, which by its own comment lets the header
                // be read again once the rest of the frame arrives.
                ringBuffer.resetReadLocation(6); // we had a valid header, remember to read again
                return null;
            }
        }
        else
        {
            if (trace.verbose) trace.info(">>> Invalid header in packet. <<<<");
            return null; // Invalid packet is left in buffer so that it can be scanned for packets
        }
    }

    /**
     * Since we are connecting to another router (i.e.: another half BACnetRouter, the packets
     * are still routable
     *
     * @return true always.
     */
    public boolean isHalfRouter()
    {
        return true;
    }

    private void processBytes()
    {
        // Six is the least number of bytes checked for before any scan; fewer bytes simply wait
        // for the next read.
        while (ringBuffer.numberBytesAvailable() >= 6)
        {
            if (!ptpHelper.csm.isConnected())
            {
                if (trace.detail) trace.info("Not Connected - check for TRIGGER");
                try
                {
                    // The opener is only sought while unconnected; a match raises an incoming
                    // connect and ends this pass, and any remaining bytes wait for the next read.
                    if (isOpenerFound())
                    {
                        ptpHelper.csm.incomingConnect();
                        break;
                    }
                } catch (RingBufferException e)
                {
                    CommEnvironment.logFault("Exception in ring buffer", e);
                    break;
                }
            }
            if (trace.verbose) trace.info("Check packet for 55FF");
            try
            {
                // A false result has already consumed at least one byte, so the loop moves forward
                // through noise.
                if (isMyTypePacket())
                {
                    PTPPacket packet = createPacket();
                    if (packet != null)
                    {
                        if (CommTrace.isDetail())
                        {
                            String msg = "IN(PTP): ";
                            CommTrace.info(msg, packet);
                        }
                        this.ptpHelper.csm.doConnectionStateMachine(packet);
                    }
                    else
                        break; // incomplete or invalid packet
                }
            } catch (RingBufferException e)
            {
                CommEnvironment.logFault("Exception in ring buffer", e);
                break;
            }
        }
    }

    protected void assembleData(byte[] readBuffer, int numBytes)
    {
        // remove escapes and flow control characters
        byte[] newbuffer = new byte[numBytes];
        byte ch;
        int newCount = 0, i = 0;

        for (i = 0; i < numBytes; i++)
        {
            ch = readBuffer[i];
            if (escapePending)
            {
                escapePending = false;
                // Example: a read ending in 0x10 sets escapePending, and a next read starting with
                // 0x91 yields 0x11 (0x91 & 0x7f).
                newbuffer[newCount] = (byte)(ch & (byte)0x7f);
            }
            else if (ch == (byte) 0x10) // escape
            {
                if (i + 1 >= numBytes)
                {
                    // escaped byte arrives with the next read
                    escapePending = true;
                    continue;
                }
                ++i;
                ch = readBuffer[i];
                // An escaped byte keeps only its low seven bits, so 0x10 followed by 0x90 becomes
                // a literal 0x10.
                newbuffer[newCount] = (byte)(ch & (byte)0x7f);
            }
            else if (ch == (byte) 0x11 // XON
                    || ch == (byte) 0x13) // XOFF
            {
                // Flow-control bytes that are not escaped are dropped and do not advance newCount.
                continue;
            }
            else
                newbuffer[newCount] = ch;
            newCount++;
        }

        if (CommTrace.isVerbose())
            CommTrace.info("IN(RAW): ", newbuffer);
        try
        {
            // Only the first newCount bytes are added. On failure the fault is logged, those bytes
            // are lost, and the bytes already in the buffer are still processed.
            ringBuffer.add(newbuffer, newCount);
        } catch (RingBufferException e)
        {
            CommEnvironment.logFault("Failed to add bytes to ring buffer. ", e);
        }

        processBytes();
    }

    protected void process(Packet p)
    {
        DLObservable.addIn(p.getData().length);
        this.netLayer.networkProcess(p);
    }

    private boolean isMyTypePacket() throws RingBufferException
    {
        // The first byte is consumed here even on a mismatch, which moves the scan forward.
        if (ringBuffer.getByte() != 0x55)
            return false;
        else if ((ringBuffer.getByte()&0xff) != 0xff)
        {
            // Moves the read location back one byte, so a second byte that is not 0xFF can be
            // checked again as a possible 0x55.
            ringBuffer.resetReadLocation(1);
            return false;
        }
        return true;
    }

    private boolean isOpenerFound() throws RingBufferException
    {
        // Nothing is read until the whole seven-byte opener could be present.
        if (ringBuffer.numberBytesAvailable() >= TRIGGER.length())
        {
            if (trace.verbose) trace.info("Looking for TRIGGER");
            if (ringBuffer.getByte() != 'B')
            {
                ringBuffer.resetReadLocation(1);
                return false;
            }
            if (trace.verbose) trace.info("Found 'B', looking for more...");
            for (int i = 1; i < TRIGGER.length(); i++)
                if (ringBuffer.getByte() != TRIGGER.charAt(i))
                {
                    // Backing up i bytes after reading i+1 leaves the 'B' consumed and lets the
                    // mismatched byte be scanned again.
                    ringBuffer.resetReadLocation(i);
                    if (trace.verbose)
                        trace.info("Trigger not found because \"" + TRIGGER.charAt(i) + "\" not found.");
                    return false;
                }
            if (trace.verbose) trace.info("TRIGGER Found.");
            return true;
        }
        return false;
    }

    public void send(BACnetPacket p)
    {
        DLObservable.addOut(p.getBuffer().getBufferSize());
        // Frames the data in a PTPPacket sized by the buffer size; the helper does the actual
        // transmission.
        this.ptpHelper.transmit(new PTPPacket(p.getData(), p.getBuffer().getBufferSize()));
    }

    public void DL_CONNECT_request()
    {
        // Asks for a connection only when the state machine is not already connected, so repeated
        // requests are ignored.
        if (!ptpHelper.csm.isConnected())
            ptpHelper.csm.requestConnect(this.connectPassword);
    }

    public void DL_DISCONNECT_request()
    {
        if (ptpHelper.csm.isConnected())
            ptpHelper.csm.requestDisconnect();
    }

    /**
     * A ten-byte packet of zeros that only carries a packet type and source address for the
     * connection notices.
     */
    private BACnetPacket createDummyPacket()
    {
        byte[] bs = new byte[10];
        BACnetPacket p = new BACnetPacket(bs, 10);
        return p;
    }

    public void DL_CONNECT_indication()
    {
        Packet p = createDummyPacket();
        p.setPacketType(4);
        if (trace.verbose) trace.info("DL_CONNECT_INDICATION");
        p.setSourceAddress(dummyAddress);
        // On connect, both indication and confirm announce this router's network to the peer.
        this.syncPtpRoutingTables(p.getSourceAddress());
        // The Boolean tells listeners apart: false here, true for the confirm.
        netLayer.notifyListeners(4, new Boolean(false));
    }

    public void DL_CONNECT_confirm()
    {
        Packet p = createDummyPacket();

        p.setPacketType(6);

        if (trace.verbose) trace.info("DL_CONNECT_CONFIRM");
        p.setSourceAddress(dummyAddress);
        syncPtpRoutingTables(p.getSourceAddress());
        netLayer.notifyListeners(4, new Boolean(true));
    }

    public void DL_DISCONNECT_indication()
    {
        Packet p = createDummyPacket();
        p.setPacketType(5);
        if (trace.verbose) trace.info("DL_DISCONNECT_INDICATION");
        p.setSourceAddress(dummyAddress);
        // Disconnect notices only inform listeners and leave the routing table as it is.
        netLayer.notifyListeners(5, new Boolean(false));
    }

    public void DL_DISCONNECT_confirm()
    {
        Packet p = createDummyPacket();
        p.setPacketType(7);
        if (trace.verbose) trace.info("DL_DISCONNECT_CONFIRM");
        p.setSourceAddress(dummyAddress);
        // we really don't care was the CSM thinks the network number of this address is.
        netLayer.notifyListeners(5, new Boolean(true));
    }

    protected void syncPtpRoutingTables(Address dest)
    {
        try
        {
            int network = this.myAddress.getNetwork();
            System.out.println("SyncRoutingTables: " + dest + ":" + this.myAddress);
            BACnetPacket p = new BACnetPacket();
            p.setDestinationAddress(dest);
            p.writeByte((byte) 1); // I-Am-Router-To-Network
            // The network number is written high byte first, so network 1000 goes out as 0x03 0xE8
            // after the message type byte.
            p.writeByte((byte) (network >> 8));
            p.writeByte((byte) (network));
            p.setDataExpectingReply(false);
            // Any CommException from the net layer is logged and not rethrown, so a failed
            // announcement does not stop the connection.
            p.setPacketType(2);
            this.netLayer.processOutgoingMessage(p);
        } catch (CommException e)
        {
            String msg = "Internal error occurred sending IAmRouter to network.";
            if (trace.general)
                trace.error(msg, e);
            e.logError(msg);
        }
    }

    /**
     * Get the routing Table for this Datalink
     *
     * @return this datalinks routing table
     */
    public BACnetRoutingTable getRoutingTable()
    {
        return this.routingTable;
    }

    /**
     * Set once in each constructor from the given address's network and never replaced.
     */
    private final BACnetRoutingTable routingTable;

    /**
     * Null until start; it holds the connection state machine and the transmit path.
     */
    private PTPHelper ptpHelper = null;
}
