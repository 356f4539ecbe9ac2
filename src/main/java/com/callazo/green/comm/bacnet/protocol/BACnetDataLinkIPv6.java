package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetBVLCSender;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettings;
import com.callazo.green.comm.bacnet.watchers.Wireshark_IPV6_Watcher;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Optional;

/**
 * BACnet/IPv6 data link (ASHRAE 135 Annex U) over the UDP sockets of DataLinkIPv6: adds and
 * strips the BVLL (type 0x82) with the virtual MAC addresses (VMAC, 3 octets) of the nodes,
 * answers address resolution, and keeps the VMAC table of the nodes heard.
 * <p>
 * The network layer works with the native B/IPv6 addresses (16 octet IPv6 address and port), as
 * for BACnet/IPv4; the VMACs only travel in the BVLL. The own VMAC is the device instance when
 * one is given, else a random one checked with Address-Resolution. The link acts as a node (and
 * foreign device client); it does not act as a BBMD.
 */
public class BACnetDataLinkIPv6 extends DataLinkIPv6 implements BACnetDataLink, BACnetBVLCSender
{
    private static final CJTrace trace = new CJTrace(BACnetDataLinkIPv6.class);

    /** BVLL type of BACnet/IPv6. */
    public static final byte BVLL_TYPE_IPV6 = (byte) 0x82;

    /** Address of a BDT entry that has no address (yet), e.g. a name that could not be resolved. */
    public static final byte[] DEFAULT_IPV6_BDT_ADDRESS = new byte[16];

    // BVLC-Result codes (Annex U.2.1.1)
    private static final int RESULT_ADDRESS_RESOLUTION_NAK = 0x0030;
    private static final int RESULT_VIRTUAL_ADDRESS_RESOLUTION_NAK = 0x0060;
    private static final int RESULT_REGISTER_FOREIGN_DEVICE_NAK = 0x0090;
    private static final int RESULT_DELETE_FDT_ENTRY_NAK = 0x00A0;
    private static final int RESULT_DISTRIBUTE_BROADCAST_NAK = 0x00C0;

    /**
     * A native B/IPv6 address is 16 octets of IPv6 address followed by the 2 octet UDP port.
     */
    private static final int NATIVE_ADDRESS_LENGTH = 18;
    private static final int MAX_VMAC = 0x3FFFFF;   // device instances are 22 bits

    /**
     * A 3 octet virtual MAC address.
     */
    public static class VirtualMACAddress
    {
        private final int value;

        public VirtualMACAddress(int value)
        {
            // Only the low 24 bits are kept, so a larger value wraps instead of failing.
            this.value = value & 0xFFFFFF;
        }

        public VirtualMACAddress(byte[] octets)
        {
            // This reads the first three octets, most significant first, so the array must hold at
            // least three. For example, {0x01, 0x02, 0x03} gives 0x010203.
            this(((octets[0] & 0xFF) << 16) | ((octets[1] & 0xFF) << 8) | (octets[2] & 0xFF));
        }

        public byte[] getVMACAddress()
        {
            // The most significant octet comes first, the same order the byte constructor reads.
            return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
        }

        public int getIntVMACAddress()
        {
            return value;
        }

        public boolean equals(Object o)
        {
            return o instanceof VirtualMACAddress && ((VirtualMACAddress) o).value == value;
        }

        public int hashCode()
        {
            return value;
        }

        public String toString()
        {
            return Integer.toString(value);
        }
    }

    private static final SecureRandom random = new SecureRandom();

    private final BACnetVMACAddressTable vmacTable = new BACnetVMACAddressTableImpl();
    private final FDClientSupplierIpv6Impl fdClientSupplier = new FDClientSupplierIpv6Impl(this);
    private final int ipMode;
    private volatile VirtualMACAddress myVMACAddress;
    private volatile boolean instanceVMAC;
    private volatile boolean pendingAddressResolution;
    private boolean acceptFDRegistrations;
    private BVLCHelper bvlcHelper;
    private BACnetNetLayer netlayer;
    private Wireshark_IPV6_Watcher capture;
    private boolean isRouter;
    private boolean routable = true;
    private int portIdentifier = 1;
    private int datalinkType = 9;   // BACnet/IPv6 (network-type ipv6)

    /**
     * @param deviceInstance instance of the local device, which becomes the VMAC (-1 or out of
     * range: a random VMAC is used)
     * @param port UDP port of unicast traffic
     * @param address the local IPv6 address (with or without port)
     * @param multicastPort UDP port of the multicast group
     * @param multicastAddress the BACnet multicast group address
     * @param zoneIndex scope (interface index or name) of link-local addresses; null, empty or "0" for none
     * @param ipMode 0 normal node, 1 foreign device; BBMD mode is not provided by this link
     * @param acceptFDRegistration whether foreign devices may register (needs BBMD mode)
     * @param whitelistSettings the senders accepted
     */
    public BACnetDataLinkIPv6(int deviceInstance, int port, BACnetAddress address, int multicastPort, BACnetAddress multicastAddress,
                              String zoneIndex, int ipMode, boolean acceptFDRegistration, BACnetWhitelistSettings whitelistSettings)
    {
        // A zone of "0" means no zone, the same as null or empty.
        super(port, address, multicastPort, multicastAddress, zoneIndex == null || zoneIndex.isEmpty() || zoneIndex.equals("0") ? null : zoneIndex, whitelistSettings);
        this.ipMode = ipMode;
        this.acceptFDRegistrations = acceptFDRegistration;
        setMyVMACAddress(deviceInstance);
        if (ipMode == 2 && trace.general)
            trace.error("BACnet/IPv6 BBMD mode is not provided; the link runs as a node.");
    }

    // ================================================================== VMAC

    /**
     * Uses the device instance as the VMAC (Annex U.5); a missing or invalid instance gives a
     * random VMAC.
     */
    public void setMyVMACAddress(int deviceInstance)
    {
        // Instances 0 to 0x3FFFFF fit the 22 bit range and are used as they are. -1 and anything
        // outside the range fall back to a random VMAC.
        if (deviceInstance >= 0 && deviceInstance <= MAX_VMAC)
        {
            myVMACAddress = new VirtualMACAddress(deviceInstance);
            instanceVMAC = true;
        }
        else
        {
            myVMACAddress = generateRandomVMACAddress();
            instanceVMAC = false;
        }
    }

    public VirtualMACAddress getMyVMACAddress()
    {
        return myVMACAddress;
    }

    /**
     * @return the VMAC in use when it is a random one (to be checked for duplicates), or a new
     * random one
     */
    public VirtualMACAddress getMyRandomVMACAddress()
    {
        // Only an instance VMAC is replaced. A random VMAC already in use is returned unchanged,
        // so repeated calls give the same value until updateMyVMACAddress changes it.
        if (instanceVMAC)
        {
            myVMACAddress = generateRandomVMACAddress();
            instanceVMAC = false;
        }
        return myVMACAddress;
    }

    /**
     * @return a random VMAC above the device instance range (0x400000 to 0xFFFFFE), as Annex U
     * asks of nodes without an instance
     */
    public VirtualMACAddress generateRandomVMACAddress()
    {
        // nextInt excludes its bound, so the highest result is 0x400000 + 0xBFFFFE = 0xFFFFFE, and
        // 0xFFFFFF is never chosen.
        return new VirtualMACAddress(0x400000 + random.nextInt(0xFFFFFF - 0x400000));
    }

    public void updateMyVMACAddress(VirtualMACAddress vmac)
    {
        myVMACAddress = vmac;
        instanceVMAC = false;
    }

    public void setPendingAddressResolution(boolean pending)
    {
        pendingAddressResolution = pending;
    }

    public boolean isPendingAddressResolution()
    {
        return pendingAddressResolution;
    }

    public BACnetVMACAddressTable getMyBACnetVMACTable()
    {
        return vmacTable;
    }

    @Override
    public BACnetVMACAddressTable getVMACAddressTable()
    {
        return vmacTable;
    }

    /**
     * Writes a VMAC into the contents of a BVLL message being built (the target VMAC of an
     * Address-Resolution).
     */
    public void setSourceVMACAddressIntoPacket(byte[] vmac, Packet packet) throws CommException
    {
        packet.writeBytes(vmac, 0, 3);
    }

    /**
     * @return the native B/IPv6 address of this link
     */
    public Address getNativeAddress()
    {
        return getAddress();
    }

    private void learn(VirtualMACAddress vmac, Address nativeAddress)
    {
        // Our own VMAC is never stored, and entries need a native MAC address. This keeps a
        // looped-back message of ours, or a node claiming our VMAC, from mapping it to another
        // address.
        if (nativeAddress != null && nativeAddress.getMacAddress() != null && vmac.getIntVMACAddress() != myVMACAddress.getIntVMACAddress())
            vmacTable.addEntry(new BACnetVirtualMACAddress(vmac.getIntVMACAddress(), nativeAddress.getMacAddress()));
    }

    // ================================================================== start / stop

    @Override
    public void start(String name, BACnetProtocol protocol) throws CommException
    {
        int retries = protocol.getClientRetries();
        // The timeout is 500 ms under the confirmed request timeout but never below 500 ms: 3000
        // gives 2500, and 800 gives 500.
        int timeout = Math.max(500, protocol.getConfirmedRequestTimeout() - 500);
        // The helper is set up before super.start so that results arriving as soon as the sockets
        // run reach it; process skips them while it is null.
        bvlcHelper = new BVLCHelper(this, retries, timeout);
        fdClientSupplier.setBvlcHelper(bvlcHelper);
        netlayer = protocol.getNetLayer();
        super.start(name, protocol.getStatisticsFactory() == null ? null : protocol.getStatisticsFactory().createFactory("ipv6." + portIdentifier));
        // Only a random VMAC is checked, and only if the link came up operational. A daemon thread
        // keeps start from waiting on the resolution retries.
        if (!instanceVMAC && isOperational())
        {
            // a random VMAC must not be in use by another node
            Thread resolver = new Thread(() -> new BVLCAddressResolutionWorker(this, bvlcHelper).resolve(), "IPv6 VMAC resolution");
            resolver.setDaemon(true);
            resolver.start();
        }
    }

    @Override
    public void init() throws CommException
    {
        super.init(isRouter);
    }

    public void setIsRouter(boolean isRouter)
    {
        this.isRouter = isRouter;
    }

    public boolean isHalfRouter()
    {
        return false;
    }

    public void DL_CONNECT_request()
    {
    }

    public void DL_DISCONNECT_request()
    {
    }

    public Address getEffectiveSourceAddress(Address address)
    {
        return address;
    }

    public BACnetDataLink.BACnetDataLinkStatus getDataLinkStatus()
    {
        return getMyBACnetDataLinkStatus();
    }

    public int getPortIdentifier() { return portIdentifier; }

    public void setPortIdentifier(int portIdentifier) { this.portIdentifier = portIdentifier; }

    public int getDatalinkType() { return datalinkType; }

    public void setDatalinkType(int type) { datalinkType = type; }

    public boolean isRoutable() { return routable; }

    public void setRoutable(boolean routable) { this.routable = routable; }

    public boolean getAcceptFDRegistrations() { return acceptFDRegistrations; }

    public void setAcceptFDRegistrations(boolean accept) { acceptFDRegistrations = accept; }

    public Optional<FDClientSupplier> getFDClientSupplier()
    {
        return Optional.of(fdClientSupplier);
    }

    public boolean isForeignDeviceMode()
    {
        return ipMode == 1;
    }

    public void startCapture(Wireshark_IPV6_Watcher watcher) throws IOException
    {
        capture = watcher;
        setupCapture(watcher);
        if (watcher != null)
            watcher.start_watcher();
    }

    public void stopCapture()
    {
        if (capture != null)
            capture.end_watcher();
        capture = null;
        setupCapture(null);
    }

    // ================================================================== sending

    /**
     * Sends an NPDU: Original-Broadcast-NPDU for broadcasts (Distribute-Broadcast-To-Network to
     * the BBMD when registered as a foreign device), else Original-Unicast-NPDU.
     */
    public void send(BACnetPacket p)
    {
        try
        {
            // A missing or empty destination counts as a broadcast, and the packet is marked as
            // one before it is sent.
            if (p.isBroadcast() || p.getDLDestinationAddress() == null || p.getDLDestinationAddress().getLen() == 0)
            {
                p.setBroadcast(true);
                if (fdClientSupplier.registeredAsForeignDevice())
                {
                    // A copy is sent so the caller's packet stays a broadcast. The copy goes by
                    // unicast to the registration's BBMD as Distribute-Broadcast-To-Network
                    // (0x0C).
                    BACnetPacket copy = (BACnetPacket) p.clone();
                    copy.setBroadcast(false);
                    copy.setDLDestinationAddress(fdClientSupplier.getFdRegistration());
                    writeHeader(copy, (byte) 0x0C, null);
                    super.send(copy);
                }
                else
                {
                    // Original-Broadcast-NPDU carries no destination VMAC.
                    writeHeader(p, (byte) 0x02, null);
                    super.send(p);
                }
            }
            else
            {
                // Original-Unicast-NPDU is the only NPDU form sent here with a destination VMAC.
                writeHeader(p, (byte) 0x01, destinationVMAC(p.getDLDestinationAddress()));
                super.send(p);
            }
        }
        catch (CommException e)
        {
            // Send failures are reported, not thrown, so callers of send never see a
            // CommException.
            if (netlayer != null)
                netlayer.reportIndication(getAddress().getNetwork(), "IPv6 could not send packet. ", e);
            else if (trace.on)
                trace.error("IPv6 could not send packet", e);
        }
    }

    /**
     * The VMAC of a native address: from the table, else asked from the node with
     * Virtual-Address-Resolution (unless an address resolution of our own is running).
     */
    private byte[] destinationVMAC(Address nativeAddress) throws CommException
    {
        // The table is keyed by the text form of the native address.
        String key = com.callazo.green.common.CJIO.byteArrayToString(nativeAddress.getMacAddress());
        BACnetVirtualMACAddress entry = vmacTable.findVMACAddressEntryByNativeMACAddress(key);
        // No resolution is tried before start (no helper) or while our own Address-Resolution is
        // pending.
        if (entry == null && !pendingAddressResolution && bvlcHelper != null)
        {
            try
            {
                new Ipv6ClientHelper(this).virtualAddressResolution(nativeAddress.getMacAddress());
            }
            catch (CommNoResponseException e)
            {
                // unknown: sent with VMAC 0 below; the node still gets it by its IPv6 address
            }
            // process learns the VMAC from the ACK, so the table is read again.
            entry = vmacTable.findVMACAddressEntryByNativeMACAddress(key);
        }
        // A node whose VMAC stays unknown gets destination VMAC 0.
        return new VirtualMACAddress(entry == null ? 0 : entry.getVirtualMACAddress()).getVMACAddress();
    }

    /**
     * Puts the BVLL header in front of the contents: type, function, length, source VMAC and,
     * when given, the destination VMAC.
     */
    private void writeHeader(Packet p, byte function, byte[] destinationVMAC)
    {
        if (destinationVMAC != null)
            for (int i = 2; i >= 0; i--) p.writeHeaderByte(destinationVMAC[i]);
        byte[] source = myVMACAddress.getVMACAddress();
        for (int i = 2; i >= 0; i--) p.writeHeaderByte(source[i]);
        // The length covers the whole BVLL message: what the packet holds now (contents and VMACs)
        // plus the 4 octets of type, function and length. For example, a 10 octet NPDU with both
        // VMACs gives 10 + 6 + 4 = 20.
        int length = p.getPacketSize() + 4;
        // The low octet is written first so that the high octet leads on the wire.
        p.writeHeaderByte((byte) length);
        p.writeHeaderByte((byte) (length >> 8));
        p.writeHeaderByte(function);
        p.writeHeaderByte(BVLL_TYPE_IPV6);
    }

    /**
     * Sends a BVLL message built by a helper. The foreign device client names its requests with
     * the B/IPv4 function codes 5 (Register-Foreign-Device) and 8 (Delete-Foreign-Device-Table-
     * Entry); they are sent as the B/IPv6 functions 0x09 and 0x0A.
     */
    public void sendDataLinkMessage(BACnetPacket packet, byte bvlcFunction)
    {
        byte function = bvlcFunction;
        // All other codes are sent unchanged as B/IPv6 function codes.
        if (function == 5) function = 0x09;
        else if (function == 8) function = 0x0A;
        if (function == 0x03)
        {
            // Address-Resolution is multicast
            packet.setBroadcast(true);
            // Network 65535 with no MAC is the broadcast destination.
            packet.setDLDestinationAddress(new BACnetAddress(65535, (byte[]) null));
        }
        writeHeader(packet, function, null);
        super.send(packet);
    }

    private void sendResult(Address to, int code)
    {
        BACnetPacket r = BACnetPacket.createDLPacket();
        r.setDLDestinationAddress(to);
        try
        {
            r.writeByte((byte) (code >> 8));
            r.writeByte((byte) code);
        }
        catch (CommException e)
        {
            // If the code cannot be written, no BVLC-Result is sent at all.
            return;
        }
        writeHeader(r, (byte) 0x00, null);
        super.send(r);
    }

    private void sendAck(Address to, byte function, byte[] destinationVMAC)
    {
        BACnetPacket r = BACnetPacket.createDLPacket();
        r.setDLDestinationAddress(to);
        writeHeader(r, function, destinationVMAC);
        super.send(r);
    }

    // ================================================================== receiving

    @Override
    protected void process(Packet packet)
    {
        // Datagrams that arrive while the link is not operational are dropped.
        if (!isOperational() || packet == null)
            return;
        BACnetPacket p = (BACnetPacket) packet;
        try
        {
            // Datagrams of other BVLL types are dropped without a reply.
            if (p.readByte() != BVLL_TYPE_IPV6)
                return;
            byte function = p.readByte();
            // The length field is read high octet first.
            int length = ((p.readByte() & 0xFF) << 8) | (p.readByte() & 0xFF);
            // After type, function and length are read, the rest of the datagram plus those 4
            // octets must equal the length. Shorter or longer datagrams are dropped.
            if (length != p.getPacketSize() + 4)
            {
                if (trace.detail) trace.info("BVLL length " + length + " does not match the datagram; dropped");
                return;
            }
            Address source = p.getSourceAddress();
            // The 3 octet source VMAC is read for every function before the switch.
            VirtualMACAddress sourceVMAC = new VirtualMACAddress(p.getBuffer().readBytes(3));
            switch (function)
            {
                case 0x00:  // BVLC-Result
                    learn(sourceVMAC, source);
                    if (bvlcHelper != null) bvlcHelper.setResults(p, (byte) 0);
                    break;
                case 0x01:  // Original-Unicast-NPDU
                    p.getBuffer().readBytes(3);   // destination VMAC: the datagram came to our address
                    learn(sourceVMAC, source);
                    toNetworkLayer(p, false);
                    break;
                case 0x02:  // Original-Broadcast-NPDU
                    learn(sourceVMAC, source);
                    toNetworkLayer(p, true);
                    break;
                case 0x03:  // Address-Resolution
                {
                    learn(sourceVMAC, source);
                    VirtualMACAddress target = new VirtualMACAddress(p.getBuffer().readBytes(3));
                    // Only a request for our VMAC is answered, with an ACK addressed to the
                    // asker's native address and VMAC.
                    if (target.equals(myVMACAddress))
                        sendAck(source, (byte) 0x05, sourceVMAC.getVMACAddress());
                    break;
                }
                case 0x04:  // Forwarded-Address-Resolution
                {
                    VirtualMACAddress target = new VirtualMACAddress(p.getBuffer().readBytes(3));
                    // The asker's native address follows the target VMAC. That address is learned
                    // and answered directly rather than through the node that forwarded the
                    // request.
                    Address original = new Address(p.getBuffer().readBytes(NATIVE_ADDRESS_LENGTH), null);
                    learn(sourceVMAC, original);
                    if (target.equals(myVMACAddress))
                        sendAck(original, (byte) 0x05, sourceVMAC.getVMACAddress());
                    break;
                }
                case 0x05:  // Address-Resolution-ACK
                case 0x07:  // Virtual-Address-Resolution-ACK
                    learn(sourceVMAC, source);
                    if (bvlcHelper != null)
                    {
                        // The cursor is rewound so the helper reads the message from the type
                        // octet.
                        p.setReadCursor(0);
                        bvlcHelper.setResults(p, function);
                    }
                    break;
                case 0x06:  // Virtual-Address-Resolution
                    learn(sourceVMAC, source);
                    // This is answered for every request, since the asker already reached us by
                    // native address and only needs our VMAC.
                    sendAck(source, (byte) 0x07, sourceVMAC.getVMACAddress());
                    break;
                case 0x08:  // Forwarded-NPDU
                {
                    // The original sender's native address follows the source VMAC.
                    Address original = new Address(p.getBuffer().readBytes(NATIVE_ADDRESS_LENGTH), null);
                    learn(sourceVMAC, original);
                    // The source becomes the original node on our network, so replies go to it and
                    // not to the forwarder.
                    p.setSourceAddress(new BACnetAddress(getAddress().getNetwork(), original.getMacAddress()));
                    toNetworkLayer(p, true);
                    break;
                }
                case 0x09:  // Register-Foreign-Device: not a BBMD
                    sendResult(source, RESULT_REGISTER_FOREIGN_DEVICE_NAK);
                    break;
                case 0x0A:  // Delete-Foreign-Device-Table-Entry
                    sendResult(source, RESULT_DELETE_FDT_ENTRY_NAK);
                    break;
                case 0x0C:  // Distribute-Broadcast-To-Network
                    sendResult(source, RESULT_DISTRIBUTE_BROADCAST_NAK);
                    break;
                default:
                    if (trace.detail) trace.info("BVLL function " + function + " ignored");
                    break;
            }
        }
        catch (CommException e)
        {
            if (trace.on)
                trace.error("Error occurred while processing IPv6 DL message. ", e);
            // Decoding errors go to the listeners instead of leaving the receive path.
            if (netlayer != null)
                netlayer.notifyListeners(13, new DataLinkError(getAddress().getNetwork(), "Error occurred while processing DL message. ", e));
        }
    }

    private void toNetworkLayer(BACnetPacket p, boolean multicast)
    {
        p.setReceivedMulticast(multicast);
        p.setSourceInterface(getAddress().getNetwork());
        // A plain Address source is rewrapped as a BACnetAddress on our network; forwarded sources
        // were already set in process.
        if (p.getSourceAddress() != null && !(p.getSourceAddress() instanceof BACnetAddress))
            p.setSourceAddress(new BACnetAddress(getAddress().getNetwork(), p.getSourceAddress().getMacAddress()));
        if (netlayer != null)
            netlayer.networkProcess(p);
    }

    public String toString()
    {
        return "BACnet/IPv6 " + super.toString() + " VMAC " + myVMACAddress;
    }
}
