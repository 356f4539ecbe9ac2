package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.bacnet.BACnetBVLCSender;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettings;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettingsImpl;
import com.callazo.green.comm.bacnet.watchers.Wireshark_IP_Watcher;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BACnetDataLinkIP extends DataLinkIP2 implements BACnetDataLink, BACnetBVLCSender
{
    private final static CJTrace trace = new CJTrace(BACnetDataLinkIP.class);
    private final BACnetRoutingTable myRoutingTable;

    private int myIPMode = 0;

    private boolean myAcceptFDRegistration = false;

    private BACnetNetLayer netlayer;

    private int portIdentifer;
    private int datalinkType = ALCRouterInfo.getDatalinkTypeFromMediaType(MediaType.BACNET_IP);

    private byte[] subnetMask;
    private byte[] defaultGateway;
    private boolean isRouter = false;

    private final BBMDClientSupplierIpv4Impl bbmdClientSupplier;
    private boolean isRoutable = true;

    // Device roles of a BACnet/IP device
    static final byte IP_MODE_NORMAL = 0;
    static final byte IP_MODE_FOREIGN = 1;
    static final byte IP_MODE_BBMD = 2;

    static final byte[] DEFAULT_IPV4_BDT_ADDRESS = {(byte) 0, (byte) 0, (byte) 0, (byte) 0};

    //BBMD
    private BroadcastDistributionTable broadcastDistributionTable = new BroadcastDistributionTable();
    private ForeignDeviceRegistrationTable foreignDeviceRegistrationTable = new ForeignDeviceRegistrationTable();

    private BVLCHelper bvlcHelper;
    private IStackStatisticsFactory dlfactory;
    private IStackMeterStatistic statIn, statOut;

    private ExecutorService bdtWorkerPool;
    private static final int BDT_WORKER_THREAD_COUNT = 10; //Maximum number of workers thread

    //NAT features
    IPV4NATRouting ipv4NATRouting = IPV4NATRouting.instance;

	/**
	 * Create a IP Data link based on IP address and port
	 * @param port  port number
	 * @param address This is the ip address plus the port number
	 * for the subnet - byte[0-3]
	 * @param ipMode device role (normal, foreign or BBMD)
	 * @param acceptFDRegistration FD flag to register or not.
	 * @param bacnetWhitelistSettings Controls whether to allow or deny packets.
	 */
	public BACnetDataLinkIP(int port, BACnetAddress address, int ipMode, boolean acceptFDRegistration, BACnetWhitelistSettings bacnetWhitelistSettings)
	{
        super(port, address, bacnetWhitelistSettings);

        // Capture is set up before any traffic, and only when the capture_ip_enable property is
        // set; a failed start is printed and ignored.
        setupCapture(port, address);

        myRoutingTable = new BACnetRoutingTableImpl(address.getNetwork());

        myIPMode = ipMode;
        myAcceptFDRegistration = acceptFDRegistration;
        subnetMask = address.getSubnet();

        bbmdClientSupplier = new BBMDClientSupplierIpv4Impl(this);
	}

    /* Used by test suite */
    BACnetDataLinkIP(int port, BACnetAddress address, byte mode, boolean allowFDT, BACnetNetLayer testNetLayer)
    {
        this(port, address, mode, allowFDT, new BACnetWhitelistSettingsImpl());
        // Set after the delegated constructor so tests can use a stub net layer; start() would
        // replace it.
        netlayer = testNetLayer;
    }

    /** Creates a BACnet IP DataLink, set to normal for BBMD operations, and won't allow FD requests
     * @param port port number
     * @param address This is the ip address plus the port number for the subnet - byte[0-3]
     */
    public BACnetDataLinkIP(int port, BACnetAddress address)
    {
        this(port,address, IP_MODE_NORMAL, false, new BACnetWhitelistSettingsImpl());
    }

    /* This constructor is to be used as a stub for test cases */

    protected BACnetDataLinkIP()
    {
        // The stub leaves these final fields null, so paths that use the routing table or BBMD
        // supplier are not usable on it.
        myRoutingTable = null;
        bbmdClientSupplier = null;
    }


    private void setupCapture(int port, BACnetAddress address){
        if (CommEnvironment.getBoolProperty("capture_ip_enable", false)){
            capture = new Wireshark_IP_Watcher();
            capture.setDefaultAddress(address.getMacAddress(), port, address.getSubnet());
            String fn_base = CommEnvironment.getCaptureFileName("capture_ip_filename", "ip_capture");
            capture.setFilename(fn_base + System.currentTimeMillis() + ".pcap");
            capture.setFilepath(CommEnvironment.getCaptureDir().getPath());
            try{
                capture.start_watcher();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Packet createPacket(byte[] buffer, int len)
    {
        return new BACnetPacket(buffer, len);
    }

    private boolean isMyTypePacket(Packet genericPacket)
    {
        // Only the first byte is consumed here; process() goes on reading the function and length
        // bytes from the same cursor.
        BACnetPacket p = (BACnetPacket)genericPacket;
        try
        {
            // 0x81 is the BVLC type for BACnet/IP; any other first byte drops the packet silently.
            if (p.readByte() == (byte) 0x81)
                return true;
            if (trace.detail)
                trace.info("First byte does not equal 0x81");
        }
        catch(CommException e){}

        return false;
    }

    protected void process(Packet packet)
    {
        if (!isOperational() || packet == null)
            return;

        if (!isMyTypePacket(packet))
            return;

        try
        {
            // The BVLC length is read past but not checked against the received size.
            byte function = packet.readByte();
            packet.readByte(); // length MSB
            packet.readByte(); // length LSB

            // Inbound statistics are counted only for packets that passed the 0x81 check.
            DLObservable.addIn(packet.getBuffer().getBufferSize());
            statIn.mark();

            switch(function)
            {
                // Result, Read-BDT-Ack and Read-FDT-Ack all answer earlier requests, so they are
                // handed to the helper that waits for replies.
                case 0x00: //BVLCResult
                case 0x03:
                case 0x07:
                    if(trace.verbose) trace.info("BVLC ACK or RESULT");
                    bvlcHelper.setResults(packet, function);
                    break;
                case 0x01: //WriteBroadcastDistributionTable
                    // Write-BDT over the network is always refused; the BDT changes only through
                    // addBDTEntry and removeBDT.
                    sendBVLCNak(packet, function);
                    break;
                case 0x02: //ReadBroadcastDistributionTable
                    if (isBBMDMode())
                    {
                        getBDTTableData(packet.getSourceAddress());
                    }
                    else
                        sendBVLCNak(packet, function);
                    break;
                case 0x04: //ForwardedNPDU
                    forwardedNPDU(packet);
                    break;
                case 0x05: // Register with BBMD
                    // Registration is ACKed only when this is a BBMD, registrations are accepted,
                    // and the table accepts the entry; each other case gets a NAK.
                    if (isBBMDMode() && myAcceptFDRegistration &&
                            foreignDeviceRegistrationTable.addEntry(packet.getSourceAddress().getMacAddress(), packet))
                    {
                        sendBVLCAck(packet);
                        // Listener event 14 is raised whenever the FDT changes through the
                        // network.
                        netlayer.notifyListeners(14, getAddress().getNetwork());
                    }
                    else
                        sendBVLCNak(packet, function);
                    break;
                case 0x06: //Read FDT
                    if (isBBMDMode() && myAcceptFDRegistration)
                    {
                        getFDTTableData(packet.getSourceAddress());
                    }
                    else
                        sendBVLCNak(packet, function);
                    break;
                case 0x08: //DeleteFDTEntry
                    if (isBBMDMode() && myAcceptFDRegistration)
                    {
                        Buffer dataBuffer = packet.getBuffer();  // Set dataBuffer with the BACnet request portion only
                        // The six bytes are the IP address and port of the entry to delete, read
                        // right after the BVLC header.
                        if (foreignDeviceRegistrationTable.removeEntry(dataBuffer.readBytes_fast(6))) {
                            sendBVLCAck(packet);
                            netlayer.notifyListeners(14, getAddress().getNetwork());
                        } else {
                            sendBVLCNak(packet, function);
                        }
                    }
                    else
                        sendBVLCNak(packet, function);
                    break;
                case 0x09: //DistributeBroadcastToNetwork
                    distributeBroadcast(packet);
                    break;
                case 0x0a: //OriginalUnicastNPDU
                    // The receiving interface is tagged with this port's network number so routing
                    // knows where the packet came from.
                    packet.setSourceInterface(super.getAddress().getNetwork());
                    netlayer.networkProcess(packet);
                    break;
                case 0x0b: //OriginalBroadcastNPDU
                    originalBroadcast(packet);
                    break;
            }
        }
        catch (CommException e)
        {
            if (trace.on)
                trace.error("Error occurred while processing DL message. ", e);
            if (netlayer != null)
            {
                // Listener event 13 carries a DataLinkError; a null netlayer skips the notice,
                // which covers packets that arrive before start().
                netlayer.notifyListeners(13,
                        new DataLinkError(super.getAddress().getNetwork(),
                                "Error occurred while processing DL message. ", e));
            }
        }
    }

    /**
     * Prepends the four-byte BVLC header. Header bytes are written in reverse order (LSB, MSB,
     * type, 0x81), so writeHeaderByte evidently pushes each byte in front of the previous one and
     * the finished header reads 0x81, type, length MSB, length LSB. The length counts the header
     * itself, e.g. a 20-byte NPDU gives 24, written as 0x00 0x18.
     */
    void addDataLinkInfoToPacket(Packet p, byte BVLCType)
    {
        int size = p.getPacketSize();
        size += 4;
        p.writeHeaderByte((byte) size);//length LSB
        p.writeHeaderByte((byte) (size >> 8));//length MSB
        p.writeHeaderByte(BVLCType);
        p.writeHeaderByte((byte) 0x81); //BACnet IP specific
    }

    protected BVLCHelper getBvlcHelper()
    {
        return bvlcHelper;
    }

    @Override
    public void start(String name, BACnetProtocol protocol) throws CommException {

        int BVLCretries = protocol.getClientRetries();
        // Five hundred ms less than the confirmed request timeout, so a BVLC retry ends before the
        // request above it times out; e.g. 3000 ms gives 2500 ms.
        int BVLCtimeout = protocol.getConfirmedRequestTimeout() - 500; //half a second less than the confirmed request timeout
        bvlcHelper = new BVLCHelper(this, BVLCretries, BVLCtimeout);
        bbmdClientSupplier.setBvlcHelper(bvlcHelper);
        netlayer = protocol.getNetLayer();
        
        IStackStatisticsFactory ipStatsFactory = createStatistics(protocol.getStatisticsFactory());
        super.start(name, ipStatsFactory);
        // start up worker pool
        if (isBBMDMode() && isOperational())
        {
            bdtWorkerPool = Executors.newFixedThreadPool(BDT_WORKER_THREAD_COUNT);
        }
    }

    @Override
    public void init() throws CommException {
        // The router flag has to be set through setIsRouter before init to take effect.
        super.init(isRouter);
    }

    IStackStatisticsFactory createStatistics(IStackStatisticsFactory factory){
        // Statistics are made once; a later start reuses them until close() disposes of the
        // factory.
        if(dlfactory == null){
            dlfactory = factory.createFactory("ipv4."+portIdentifer);
            statIn = dlfactory.createMeterStatistic("in");
            statOut = dlfactory.createMeterStatistic("out");
        }
        return dlfactory;
    }

    /** Closes the port
     */
    @Override
    public void close()
    {
        // shutdown worker pool
        if (isBBMDMode() && isOperational() && bdtWorkerPool != null)
        {
            bdtWorkerPool.shutdown();
            try {
                if (!bdtWorkerPool.awaitTermination(5, TimeUnit.SECONDS))
                    bdtWorkerPool.shutdownNow();
            } catch (InterruptedException e) {
                bdtWorkerPool.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        cleanStatistics();
        super.close();
    }

    private void cleanStatistics(){
        if(dlfactory != null){
            dlfactory.dispose();
            dlfactory =  null;
        }
    }

    public void setIsRouter(boolean isRouter)
    {
        this.isRouter = isRouter;
    }

    public boolean isHalfRouter()
    {
        // This link is never a half router.
        return false;
    }

    public void send(BACnetPacket p)
    {
        try
        {
            if (p.isBroadcast())
            {
                send(p, (byte) 0x0b);
                // Sent locally first; forwardNPDU then reads past the header that send just added,
                // so this order matters.
                forwardNPDU(p); //BBMD code, forward to other BBMDs and registered FDs
            }
            else
                send(p, (byte) 0x0a);
        }
        catch(Exception e)//catching all exceptions since this will probably be a general failure to send.
        {
            if (trace.on) trace.error("Send Error: " + e);
            if (netlayer != null)
            {
                if ( p == null || p.getSourceAddress() == null )
                    netlayer.reportIndication(super.getAddress().getNetwork(), "IPv4 could not send packet. ", e);
                else
                    netlayer.reportIndication(super.getAddress().getNetwork(), "IPv4 could not send packet to " + p.getSourceAddress(), e);
            }
            else
            {
                CommEnvironment.logError(1000, "Null net layer while IPv4 sending message with exception " + e);
                if (trace.general)
                    trace.error("Null net layer while IPv4 sending message with exception ", e);
            }
        }
    }


    void send(BACnetPacket p, byte BVLCType)
    {
        // When not operational, the packet is dropped quietly with no statistics and no header
        // added.
        if (!isOperational())
            return;

        DLObservable.addOut(p.getBuffer().getBufferSize());
        statOut.mark();

        // If registered as Foreign Device and packet is broadcast then send as unicast
        // to Foreign Device Registration address not as broadcast.
        if (bbmdClientSupplier.registeredAsForeignDevice() && p.isBroadcast() && p.getPacketType() != 0x03)
        {
            // The clone is changed instead of the caller's packet, so the original keeps no BVLC
            // header or altered destination.
            BACnetPacket newPacket = (BACnetPacket) p.clone();

            newPacket.setDLDestinationAddress(bbmdClientSupplier.getFdRegistration());
            addDataLinkInfoToPacket(newPacket, (byte) 0x09);
            super.send(newPacket);
        }
        else
        {
            // A broadcast that is not type 0x03 is always sent as Original-Broadcast-NPDU,
            // whatever type the caller asked for.
            if (p.isBroadcast() && p.getPacketType() != 0x03)
                BVLCType = 0x0b; //change to BROADCAST
            addDataLinkInfoToPacket(p, BVLCType);
            super.send(p);
        }
    }

    public Address convertInetAddressToAddress(InetAddress ia, byte[] subnetMask, int port) {
        // B/IP MAC layout: four IP bytes, then the port high byte and low byte, e.g. port 47808
        // (0xBAC0) gives 0xBA, 0xC0.
        byte[] mac = new byte[6];
        System.arraycopy(ia.getAddress(), 0, mac, 0, 4);
        mac[4] = (byte) ((port >> 8) & 0xff);
        mac[5] = (byte) (port & 0xff);
        return new BACnetAddress(super.getAddress().getNetwork(), mac, subnetMask);
    }

    void getBDTTableData(Address toAddress) throws CommException {
        int numberOfBDTEntries = 0;
        BACnetPacket packet = BACnetPacket.createDLPacket();
        packet.setDLDestinationAddress(toAddress);
        List<BroadcastDistributionEntry> bdtEntries = broadcastDistributionTable.getEntries();
        numberOfBDTEntries = bdtEntries.size();
        // An empty BDT still gets a Read-BDT-Ack (0x03) with no entries.
        if( numberOfBDTEntries != 0 ) {
            for (BroadcastDistributionEntry thisEntry : bdtEntries) {
                for (int addressIndex = 0; addressIndex < 4; addressIndex++)
                    packet.writeByte(thisEntry.addr[addressIndex]);
                // Each BDT entry is ten bytes: IP, port high/low, then the four-byte broadcast
                // mask.
                packet.writeByte((byte) ((thisEntry.port / 256) & 0xff));
                packet.writeByte((byte) (thisEntry.port % 256));
                for (int addressIndex = 0; addressIndex < 4; addressIndex++)
                    packet.writeByte(thisEntry.broadcast[addressIndex]);
            }
        }
        send(packet, (byte) 0x03);
    }

    void getFDTTableData(Address toAddress) throws CommException {
        int numberOfFDTEntries = 0;
        BACnetPacket packet = BACnetPacket.createDLPacket();
        packet.setDLDestinationAddress(toAddress);
        List<ForeignDeviceRegistrationEntry> fdtEntries = foreignDeviceRegistrationTable.getEntries();
        numberOfFDTEntries = fdtEntries.size();
        if( numberOfFDTEntries != 0 ) {
            for (ForeignDeviceRegistrationEntry thisEntry : fdtEntries) {
                for (int addressAndPortIndex = 0; addressAndPortIndex < 6; addressAndPortIndex++)
                    packet.writeByte(thisEntry.addressAndPort[addressAndPortIndex]);
                // Each FDT entry is ten bytes: address and port, time-to-live, then seconds left
                // until expiry. Both are cut to 16 bits with no clamping.
                packet.writeByte((byte) ((thisEntry.timeToLive / 256) & 0x00ff));
                packet.writeByte((byte) (thisEntry.timeToLive % 256));
                // Seconds left are worked out from wall-clock epoch seconds at the time of the
                // read.
                long rttl = thisEntry.currentExpirationTime - Instant.now().getEpochSecond();
                packet.writeByte((byte) ((rttl / 256) & 0x00ff));
                packet.writeByte((byte) (rttl % 256));
            }
        }
        send(packet, (byte) 0x07);
    }

    private void sendBVLCAck(Packet packet) throws CommException
    {
        BACnetPacket newpacket = BACnetPacket.createDLPacket();
        newpacket.setDLDestinationAddress(packet.getSourceAddress());
        // Two zero bytes make the Result code 0x0000, success.
        newpacket.writeByte((byte) 0);
        newpacket.writeByte((byte) 0);
        send(newpacket, (byte) 0);
    }

    private void sendBVLCNak(Packet packet,byte BVLCType) throws CommException
    {
        BACnetPacket newpacket = BACnetPacket.createDLPacket();
        newpacket.setDLDestinationAddress(packet.getSourceAddress());
        // Result code high byte; the low byte picks the NAK for the function that was refused. Any
        // other function gets only this one byte.
        newpacket.writeByte((byte) 0);
        //NAK(value) depends on the Request used
        switch (BVLCType)
        {
            case 0x01:
                newpacket.writeByte((byte) 0x10);
                break;
            case 0x02:
                newpacket.writeByte((byte) 0x20);
                break;
            case 0x05:
                newpacket.writeByte((byte) 0x30);
                break;
            case 0x06:
                newpacket.writeByte((byte) 0x40);
                break;
            case 0x08:
                newpacket.writeByte((byte) 0x50);
                break;
            case 0x09:
                newpacket.writeByte((byte) 0x60);
                break;
        }


        send(newpacket, (byte) 0);
    }

    public BACnetRoutingTable getRoutingTable()
    {
        return myRoutingTable;
    }

    public void removeBDT() {
        broadcastDistributionTable.removeAllEntries();
    }

    public void addBDTEntry(BroadcastDistributionEntry bdtEntry) {
        broadcastDistributionTable.addEntry(bdtEntry);
    }

    public void removeFDT() {
        foreignDeviceRegistrationTable.removeAllEntries();
    }

    public void createFDTEntry(ForeignDeviceRegistrationEntry fdtEntry) {
        foreignDeviceRegistrationTable.createEntry(fdtEntry);
    }

    public List<ForeignDeviceRegistrationEntry> getFDT() {
        return foreignDeviceRegistrationTable.getEntries();
    }

    public boolean isBBMDMode()
    {
        return myIPMode == IP_MODE_BBMD;
    }

    public void DL_CONNECT_request(){ /*do nothing since no connection of any type needed*/};

    public void DL_DISCONNECT_request(){ /*do nothing since no connection of any type needed*/};

    public int getPortIdentifier()
    {
        return portIdentifer;
    }

    public void setPortIdentifier(int portIdentifier)
    {
        portIdentifer = portIdentifier;
    }

    public int getDatalinkType()
    {
        return datalinkType;
    }

    public void setDatalinkType(int type)
    {
        datalinkType = type;
    }

    public byte[] getSubnetMask()
    {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMaskStr) {
        if (subnetMaskStr != null) {
            try {
                subnetMask = CommUtility.convertIpAddress(subnetMaskStr);
            }
            catch (CJException e) {
                // this is invalid subnetMask set to ff.ff.ff.0
                subnetMask = new byte[4];
                subnetMask[0] = (byte) 255;
                subnetMask[1] = (byte) 255;
                subnetMask[2] = (byte) 255;
                subnetMask[3] = (byte) 0;
            }
        }
    }

    public byte[] getDefaultGateway()
    {
        return defaultGateway;
    }

    public void setDefaultGateway(String defaultGatewayStr) {
        if (defaultGatewayStr != null) {
            try {
                defaultGateway = CommUtility.convertIpAddress(defaultGatewayStr);
            }
            catch (CJException e) {
                // this is invalid defaultGatway set to 0.0.0.0
                defaultGateway = new byte[4];
                defaultGateway[0] = 0;
                defaultGateway[1] = 0;
                defaultGateway[2] = 0;
                defaultGateway[3] = 0;
            }
        }
    }

    @Override
    public void setupNatConfiguration(boolean natState, int type, String address, int port) {
        ipv4NATRouting.setupNatConfiguration(natState, type, address, port);
    }

    @Override
    public boolean isNatInError() {
        return ipv4NATRouting.isNATInError();
    }

    public boolean getAcceptFDRegistrations()
    {
        return myAcceptFDRegistration;
    }

    public void setAcceptFDRegistrations(boolean acceptFDRegistrations)
    {
        myAcceptFDRegistration = acceptFDRegistrations;
        // Turning registrations off also empties the FDT, so no stale foreign devices keep getting
        // forwards.
        if(!acceptFDRegistrations)
            foreignDeviceRegistrationTable.removeAllEntries();
    }

    public BACnetDataLinkStatus getDataLinkStatus()
    {
        return getMyBACnetDataLinkStatus();
    }

    void sendToAllInBDT(Packet packet)
    {
        if (isBBMDMode() && isOperational()) // Make sure we are set up for this
        {
            if(bdtWorkerPool != null) // Sanity check
            {
                List<BroadcastDistributionEntry> bdtEntries = broadcastDistributionTable.getEntries();
                for (BroadcastDistributionEntry bdtEntry : bdtEntries)
                { // Use DNS worker thread
                    // Each peer gets its own clone, as workers run at the same time and each sets
                    // its own destination; name resolution happens off the receive thread.
                    IPv4DnsWorker dnsWorker = new IPv4DnsWorker(this, bdtEntry, (Packet) packet.clone());
                    bdtWorkerPool.execute(dnsWorker);
                }
            }
        }
    }

    void sendToAllInFDT(Packet packet, Address excludedAddress)
    {
        // Only a BBMD that accepts foreign device registrations sends to the FDT
        if (isBBMDMode() && myAcceptFDRegistration)
        {
            List<ForeignDeviceRegistrationEntry> fdtEntries = foreignDeviceRegistrationTable.getEntries();
            for (ForeignDeviceRegistrationEntry fdtEntry : fdtEntries)
            {
                if (excludedAddress != null && fdtEntry.isMacComponentEqual(excludedAddress.getMacAddress()))
                    continue; // skip excluded address

                Address address = new Address(fdtEntry.getAddressAndPort(), null);
                // The same packet is sent again with a new destination each pass, so it is changed
                // in place; callers should not expect its old addresses afterwards.
                packet.setDLDestinationAddress(address);
                packet.setDestinationAddress(address);
                super.send(packet);
            }
        }
    }

    void subnetBroadcast(BACnetPacket packet)
    {
            // Broadcast to all on the local subnet
            packet.setBroadcast(true);
            // Network 0xffff with no MAC marks a local broadcast.
            packet.setDLDestinationAddress(new BACnetAddress(0xffff, (byte[]) null));
            super.send(packet);
    }

    private void addOriginatorToForward(Packet packet, Address originatorAddress) throws CommException
    {
        // Originator field is exactly six bytes, the B/IP address of the original sender.
        Buffer buffer = new Buffer(6);
        byte[] mac = originatorAddress.getMacAddress();
        // This link's own address holds only the four IP bytes; the originator also needs its port.
        if (mac.length == 4)
            mac = new byte[]{mac[0], mac[1], mac[2], mac[3], (byte) (getPort() >> 8), (byte) getPort()};

        // When NAT routing is enabled and resolved for this port, the originator address
        // is replaced by the configured NAT address.
        if(ipv4NATRouting.isNATEnabled() && ipv4NATRouting.getNATPort() == getPort() && ipv4NATRouting.isNATResolved())
            mac = ipv4NATRouting.getNATAddress().getMacAddress();
        buffer.writeBytes(mac,0,6);
        packet.putBuffer(buffer);
    }

    /**
     * Forwards a broadcast NPDU sent by this device to all peer BBMDs in the BDT and all
     * registered foreign devices in the FDT. The originator address added to the NPDU is the
     * address of this device, or the NAT address when NAT routing applies.
     * @param packet the broadcast packet that was sent
     * @throws CommException
     */
    private void forwardNPDU(Packet packet) throws CommException {

        // Only a BBMD forwards its own broadcasts; other devices rely on the local broadcast
        // alone.
        if (!isOperational() || !isBBMDMode()) // Make sure we are set up for this
            return;

        try {
            // Create new BACnetPacket with a BACnet datatlink layer header
            BACnetPacket newPacket = BACnetPacket.createDLPacket();

            addOriginatorToForward(newPacket, super.getAddress());

            // skip the BVLC header to the start of the NPDU
            packet.setReadCursor(packet.getReadCursor() + 4);
            newPacket.putBuffer(packet.getBuffer()); // add original destination npdu
            addDataLinkInfoToPacket(newPacket, (byte) 0x04); // add forwarded npdu header

            // Send to all in BDT and in FDT
            sendToAllInBDT(newPacket);
            sendToAllInFDT(newPacket, null);
        } catch (CommException e) {
            if (trace.general) trace.error("Error processing forwardNPDU ", e);
            CommEnvironment.logError(1000, "Error processing forwardNPDU " + e.toString());
            // The error is logged here and rethrown, so send() still reports the failure.
            throw e;
        }
    }

    void forwardedNPDU(Packet packet) throws CommException {
        // A BBMD redistributes a Forwarded_NPDU only if the originator is a peer BBMD in the BDT.
        boolean peerFound = false;
        boolean myselfFound = false;
        boolean unicast = false;

        if (isBBMDMode())
        {
            Address sourceAddress = packet.getSourceAddress();
            List<BroadcastDistributionEntry> bdtEntries = broadcastDistributionTable.getEntries();
            for (BroadcastDistributionEntry bdtEntry : bdtEntries)
            {
                // Matching uses the MAC component (IP and port) only. Once both this device's own
                // entry and the sender's peer entry are found, the scan stops.
                if (bdtEntry.isMacComponentEqual(sourceAddress.getMacAddress()))
                    peerFound = true;
                else if (bdtEntry.isMacComponentEqual(super.getAddress().getMacAddress()))
                {
                    // check for mask of FFFFFFFF
                    myselfFound = true;
                    // A broadcast mask of all 0xff in this device's own BDT entry means peers send
                    // to it directly rather than as a directed broadcast, so this BBMD must
                    // rebroadcast locally itself.
                    if ( Arrays.equals(bdtEntry.broadcast, new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}) )
                        unicast = true;
                }
                if (peerFound && myselfFound)
                    break;
            }

            if (!peerFound)
            {
                // With an empty BDT, Forwarded-NPDUs from any source are still passed to the net
                // layer; only when a BDT is configured is an unknown sender dropped.
                if (bdtEntries.size() > 0) // BBMD on?
                {
                    CommEnvironment.logInfo(4015, "Unknown BBMD device: " + sourceAddress.toString());
                    return;
                }
            }
            else
            {
                BACnetPacket newPacket = (BACnetPacket) packet.clone();
                // The clone's read cursor is rewound to the captured context so the FDT copy
                // carries the whole Forwarded-NPDU body, including the originator address still to
                // be read below.
                newPacket.getBuffer().reset();

                // send original broadcast to FD table but send to BDT relies on broadcast.
                // However we need to get on the correct subnet though with a unicast/direct message
                if(unicast)
                {
                    byte[] myIp = super.getAddress().getMacAddress();
                    byte[] srcIp = sourceAddress.getMacAddress();
                    myIp = new byte[]{(byte) (myIp[0] & subnetMask[0]), (byte) (myIp[1] & subnetMask[1]),
                                      (byte) (myIp[2] & subnetMask[2]), (byte) (myIp[3] & subnetMask[3])};
                    srcIp = new byte[]{(byte) (srcIp[0] & subnetMask[0]), (byte) (srcIp[1] & subnetMask[1]),
                            (byte) (srcIp[2] & subnetMask[2]), (byte) (srcIp[3] & subnetMask[3])};

                    if(!Arrays.equals(myIp, srcIp) ) // only broadcast locally if the source is on another subnet
                        subnetBroadcast(newPacket);
                }

                // Send to all registered foreign devices
                sendToAllInFDT(newPacket, null);
            }
        }

        // Now forward to Router to be routed
        byte[] address = packet.getBuffer().readBytes(6);
        BACnetAddress newAddress = new BACnetAddress(super.getAddress().getNetwork(),address);
        packet.setSourceAddress(newAddress);
        packet.setSourceInterface(super.getAddress().getNetwork());
        netlayer.networkProcess(packet);
    }

    private void originalBroadcast(Packet packet) throws CommException
    {
        if(isBBMDMode())
        {
            // The captured context is what reset() returns to below; without it the net layer
            // would see a buffer already consumed by putBuffer.
            packet.getBuffer().captureContext();  // Make sure we reset after fowarding the packet
            BACnetPacket newPacket = BACnetPacket.createDLPacket();
            addOriginatorToForward(newPacket, packet.getSourceAddress());// Needs to have the address where the packet came from on the LAN

            newPacket.putBuffer(packet.getBuffer()); // add original destination npdu
            addDataLinkInfoToPacket(newPacket,(byte) 0x04); // add forwarded npdu header

            // Now forward to other BBMDs in the BDT and to the FDT
            sendToAllInBDT(newPacket);
            sendToAllInFDT(newPacket, null);


            // This must run after both sends, because the forwarded copies share the NPDU bytes
            // read from this buffer.
            packet.getBuffer().reset(); // reset packet because it will be used again in NetLayer
        }
        //then send locally
        packet.setSourceInterface(super.getAddress().getNetwork());
        ((BACnetPacket)packet).setBroadcast(true);
        netlayer.networkProcess(packet);
    }

    private void distributeBroadcast(Packet packet) throws CommException
    {
        if (isBBMDMode() && myAcceptFDRegistration)
        {
            Address sourceAddress = packet.getSourceAddress();
            List<ForeignDeviceRegistrationEntry> fdtEntries = foreignDeviceRegistrationTable.getEntries();
            for (ForeignDeviceRegistrationEntry fdtEntry : fdtEntries)
            {
                if (fdtEntry.isMacComponentEqual(sourceAddress.getMacAddress()))
                {
                    packet.getBuffer().captureContext();  // Make sure we reset after fowarding the packet
                    BACnetPacket newPacket = BACnetPacket.createDLPacket();
                    addOriginatorToForward(newPacket, packet.getSourceAddress());// Needs to have the address where the packet came from on the LAN

                    newPacket.putBuffer(packet.getBuffer()); // add original destination npdu
                    addDataLinkInfoToPacket(newPacket,(byte) 0x04); // add forwarded npdu header

                    // BBMD Broadcasts packet to it's own subnet
                    subnetBroadcast(newPacket);

                    // Now forward to other BBMDs in the BDT and to the other foreign devices
                    sendToAllInBDT(newPacket);
                    // The sender is excluded so a foreign device does not receive its own
                    // broadcast back.
                    sendToAllInFDT(newPacket, sourceAddress);

                    // Same order rule as in originalBroadcast: reset only after every forward has
                    // consumed the buffer.
                    packet.getBuffer().reset(); // reset packet because it will be used again in NetLayer
                    packet.setSourceInterface(super.getAddress().getNetwork());
                    netlayer.networkProcess(packet); // Now process it locally
                    return;
                }
            }
            // Reached only when no FDT entry matches the sender; control then falls through to the
            // NAK, the same answer given when this device is not a BBMD accepting registrations.
            CommEnvironment.logError(4015, "Unknown foreign device: " + sourceAddress.toString());
        }

        // BBMD Cannot or refuse to perform requested service
        sendBVLCNak(packet, (byte) 0x09);
    }

    @Override
    public Optional<BBMDClientSupplier> getBBMDClientSupplier() {
        // One object serves as BBMD, FD and tunnel client supplier; it is null only after the test
        // stub constructor.
        return Optional.of(bbmdClientSupplier);
    }

    @Override
    public Optional<FDClientSupplier> getFDClientSupplier() {
        return Optional.of(bbmdClientSupplier);
    }

    @Override
    public Optional<TunnelExecutorClientSupplier> getTunnelExecutorClientSupplier() {
        return Optional.of(bbmdClientSupplier);
    }
    @Override
    public void sendDataLinkMessage(BACnetPacket packet, byte bvlcType) {
        send(packet, bvlcType);
    }

    public void startCapture(Wireshark_IP_Watcher watcher)throws IOException{
        this.capture = watcher;
        if(capture != null)
            capture.start_watcher();
    }

    public void stopCapture(){
        if(capture != null)
            capture.end_watcher();
        this.capture = null;
    }

    @Override
    public boolean isRoutable() {
        return isRoutable;
    }

    @Override
    public void setRoutable(boolean isRoutable) {
        this.isRoutable = isRoutable;
    }
}
