package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.MSTPDongleDataLink;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;

/**
 * Interface for MsTp Data Link Layer
 */
public class BACnetDataLinkMstpDongle extends MSTPDongleDataLink implements BACnetDataLink
{
    private final static CJTrace trace = new CJTrace(BACnetDataLinkMstpDongle.class);

    private int myNetwork = 58163;
    private byte station = (byte) 0x50; // 80 dec
    private int baudrate = 76800;

    private BACnetNetLayer netLayer;

    private BACnetRoutingTable routingTable;

    /**
     * Construct BACnetDataLinkMstp
     *
     * @param port          the serial port
     * @param retries       the number of tries to send data
     * @param timeout       the timeout for sending data on the serial port
     * @param baudrate      the baud rate to which the serial port should be set
     * @param networkNumber the network number of this data link
     * @param stationid     the MSTP station of this data link
     */
    public BACnetDataLinkMstpDongle(SerialPort port, TuningParameter retries, TuningParameter timeout, int baudrate, int networkNumber, byte stationid)
    {
        // The station id goes to the parent as well as being kept here, because the address, the
        // receive filter and startReceiving all use this class's own copy.
        super(port, retries, timeout, stationid);
        myNetwork = networkNumber;
        station = stationid;
        this.baudrate = baudrate;
        // The routing table is keyed on the network number given to the constructor; changing
        // myNetwork afterwards does not rebuild it.
        routingTable = new BACnetRoutingTableImpl(myNetwork);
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
     * Get the address of this data link (its network and station).
     *
     * @return the address of this data link.
     */
    public Address getAddress()
    {
        // The address is always a one-byte MAC holding the station number, e.g. station 0x50 gives
        // network myNetwork, MAC {0x50}.
        byte[] address = new byte[1];
        address[0] = this.station;
        return new BACnetAddress(this.myNetwork, address, null);
    }

    public BACnetRoutingTable getRoutingTable()
    {
        return this.routingTable;
    }

    /**
     * Get the type of this data link as specified by <code>ALCRouterInfo</code>.
     *
     * @return Datalink type
     */
    public int getDatalinkType()
    {
        return ALCRouterInfo.getDatalinkTypeFromMediaType(MediaType.MS_TP);
    }

    public void start(String name, BACnetProtocol protocol) throws CommException
    {
        super.start(name);
        netLayer = protocol.getNetLayer();
    }

    public boolean isHalfRouter() { return false; }


    /**
     * transmit the packet.
     *
     * @param p the packet to be transmitted
     */
    public void send(BACnetPacket p)
    {
        MSTPDonglePacket packet = null;
        // A service choice of 0x30 is sent as an ACK built from the original packet, not as an
        // NPDU, and always uses frame type 6.
        if (p.getServiceChoice() == 0x30)
        {
            packet = MSTPDonglePacket.createACK(p);
            packet.frameType = 6;
        }
        else
        {
            packet = MSTPDonglePacket.createTxNPDU(p.getBuffer().getData(), (BACnetAddress) p.getDestinationAddress());
            // Frame type 5 is used when a reply is expected and 6 when it is not, so the
            // data-expecting-reply flag must be set before send is called.
            packet.frameType = p.getDataExpectingReply() ? (byte) 5 : (byte)6;
        }

        // The data-link and source addresses are copied after the frame is built, so they apply to
        // both the ACK and the NPDU branches.
        packet.setDLDestinationAddress(p.getDLDestinationAddress());
        packet.setSourceAddress(p.getSourceAddress());
        // approximate outgoing length: data plus MSTP overhead
        int length = p.getBuffer().getData().length + 31;
        // Only the statistics counter sees the estimate; the frame itself is sized by the packet,
        // e.g. 20 data bytes are counted as 51.
        DLObservable.addOut(length);
        super.send(packet);
    }

    /**
     * Extract data from the packet (much of the MSTP header was already removed.)
     * extract source address and then pass up to network layer.
     *
     * @param p the packet to be processed
     */
    protected void process(Packet p)
    {
        // The source address object is changed in place, so anything holding the same address
        // later sees network 0 as well.
        BACnetAddress sa = (BACnetAddress) p.getSourceAddress();
        // packets from our own network are treated as local (network 0)
        if (sa.getNetwork() == myNetwork)
            sa.setNetwork(0);
        netLayer.networkProcess(p);
    }

    /**
     * Since only NPDU packets (and debugging packets) are sent to the network layer via the Multiplexer
     * data link layer packets cannot be discarded immediately.  They must be saved and then discarded
     * in the network layer.  Therefore we need to check if we "own" the packet
     *
     * @param packet received
     * @return true if this is a packet to be processed by this data link layer
     */
    protected boolean isMyPacketType(MSTPDonglePacket packet)
    {
        // The parent's check has to pass first; after that, non-NPDU frames are always accepted,
        // while NPDUs must also be addressed to this station.
        if (super.isMyPacketType(packet))
        {
            if (packet.isNPDUPacket())
            {
                Address destReceived = packet.getDestinationAddress();
                if (destReceived != null)
                {
                    byte[] mac = destReceived.getMacAddress();
                    // An NPDU is accepted when it is sent to this station or to MAC 0xff
                    // (broadcast); a null address or null MAC rejects it, and only the first MAC
                    // byte is compared.
                    if (mac != null && (mac[0] == this.station || (mac[0]&0xff)==0xff))
                        return true;
                }
                return false;
            }
            else
                return true;
        }
        return false;
    }

    /**
     * Generate the debug dump string for the MsTp datalink
     *
     * @param p Packet received
     * @return debug dump string
     */
    protected String debugDump(Packet p)
    {
        StringBuffer sb = new StringBuffer();
        if (p instanceof MSTPDonglePacket)
        {
            sb.append(BACnetDebug.tsByteArray(((MSTPDonglePacket) p).getData(), -1));
            return sb.toString();
        }
        return super.debugDump(p);
    }

    /**
     * Initializes the data link and starts receiving with the configured baud rate, network and station
     *
     * @throws CommException if a communications error occurs
     */
    protected void initializeDataLink() throws CommException
    {
        // The parent is initialised before receiving starts, so the port is ready before the baud
        // rate, network and station are applied.
        super.initializeDataLink();
        this.startReceiving(this.baudrate, this.myNetwork, this.station);
    }

    protected void closeDataLink()
    {
        // Receiving is stopped before the parent closes, in the reverse order of
        // initializeDataLink.
        this.stopReceiving();
        super.closeDataLink();
    }

    public void DL_CONNECT_request() { }

    public void DL_DISCONNECT_request() { }

    public void push(byte[] data, int length)
    {
        assembleData(data, length);
    }
}
