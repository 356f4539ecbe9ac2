/*
 * Runs a UDP/IPv4 data link: a main socket is bound to the configured address and, on Unix-like
 * systems, a second socket is bound to the subnet broadcast address on the same port. Each socket
 * has its own PacketSource thread that feeds one bounded queue. read() drains that queue, filters
 * by whitelist and by the link's own address and port, copies the payload into a subclass-built
 * Packet and stamps source and destination addresses. send() chooses broadcast or unicast and,
 * under sendMonitor, rebinds the sockets when they look unusable. The status field gates sending
 * and is updated by the init, start, reinit and close paths, while a static set records the
 * addresses of open links for isKnownAddress.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.IStackCounterStatistic;
import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.IStackThroughput;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettings;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettingsImpl;
import com.callazo.green.comm.bacnet.watchers.Wireshark_IP_Watcher;
import com.callazo.green.comm.statistics.CounterThroughputCalculator;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.BaseDataLink;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.DLStatGroup;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.SystemHelper;
import com.callazo.green.common.AOpenHelper;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DataLinkIP2 extends BaseDataLink
{
    private static final CJTrace trace = new CJTrace(DataLinkIP2.class);
    /**
     * Shared by every instance. The constructor adds the link's address, close removes it, and
     * reinitializeDataLink removes it before changing the MAC and adds it back afterwards.
     */
    private static final Set<Address> knownAddresses = new HashSet<>();

    /**
     * Size of the buffer allocated for each receive. A datagram longer than this is truncated by
     * DatagramSocket.receive to the first 5120 bytes.
     */
    private static final int MAX_UDP_PACKET_EXPECTED = 5120;
    /**
     * Capacity of the receive queue, read from a property with a default of 150. When the queue is
     * full, PacketSource blocks in put and stops reading its socket until read() takes a packet.
     */
    private static final int MAX_PACKETS_QUEUE_SIZE = CommEnvironment.getIntProperty("bacnet.ipv4.receive.queue.size",150);

    /**
     * Serializes sending and socket re-initialization.
     */
    private final Object sendMonitor = new Object();

    /**
     *  Set when socket fails to open at startup.
     **/
    private boolean initSocketFailure = false;

    /**
     *  Tracks latest status of this DataLink.
     **/
    private BACnetDataLink.BACnetDataLinkStatus myBACnetDataLinkStatus;

    /**
     * BACnet whitelist verification
     */
    private final BACnetWhitelistSettings bacnetWhitelistSettings;

    /**
     * Meter which counts packets rejected by the whitelist check.
     */
    private IStackMeterStatistic whitelistRejectStat;

    /**
     * Router settings option.
     */
    private boolean isRouter = false;

    /**
     * Counts datagrams put into the queue.
     */
    private IStackCounterStatistic statProdCounter;

    /**
     * Counts datagrams taken from the queue.
     */
    private IStackCounterStatistic statConsCounter;

    /**
     * These four meters stay null until start() receives a non-null factory; updateTxStatistics
     * and updateRxStatistics return early while any pair is null.
     */
    public IStackMeterStatistic rxUnicastCounter;
    public IStackMeterStatistic rxBroadcastCounter;
    public IStackMeterStatistic txUnicastCounter;
    public IStackMeterStatistic txBroadcastCounter;

    /**
     * A calculator to determine rate of production.
     */
    private IStackThroughput prodRate;
    /**
     * A calculator to determine rate of consumption.
     */
    private IStackThroughput consRate;

    /**
     * The local loopback address as an array of bytes.
     */
    private static final byte[] IPV4_LOOPBACK_ADDRESS = {(byte) 127, (byte) 0, (byte) 0, (byte) 1};
    /**
     * The broadcast address for loopback
     */
    private static final byte[] IPV4_LOOPBACK_BCAST_ADDRESS = {(byte) 127, (byte) 255, (byte) 255, (byte) 255};


    /**
     * Returns true only for an address whose link has been constructed and not yet closed; null
     * returns false.
     */
    public static boolean isKnownAddress(Address address)
    {
        if (address == null) return false;
        return knownAddresses.contains(address);
    }

    /**
     * The main socket, drained by thePacketSource. close nulls it, and
     * initializeDataLinkForAddress replaces it.
     */
    private DatagramSocket theSocket;
    /**
     * Created only on Unix-like systems and drained by theBroadcastPacketSource, which marks its
     * packets as broadcast.
     */
    private DatagramSocket theBroadcastSocket;

    /**
     * Resolved lazily by getBroadcastInet on first use and then kept; reinitializeDataLink does
     * not clear it.
     */
    private InetAddress broadcastInet = null;

    private PacketSource thePacketSource;
    private PacketSource theBroadcastPacketSource;
    /**
     * Stays 0 when the constructor gets a non-positive port, and checkPortValid then makes init
     * fail.
     */
    private int port = 0;
    /**
     * In send, a link whose address is loopback on any other port goes through
     * reinitializeDataLink before each send.
     */
    static final int TEST_PORT = 65530;

    /**
     * Shared by both PacketSource threads as producers; read() is the single consumer. close
     * clears it.
     */
    private BlockingQueue<MyDatagramPacket> packets;
    /**
     * Left null when the address is loopback or the lookup fails. reinitializeDataLink looks it up
     * again by name to find a new address.
     */
    private NetworkInterface myNetworkInterface;
    private BACnetAddress myAddress;
    Wireshark_IP_Watcher capture;

    /**
     * Sets up state only; no socket is bound until initialization. Instance field initializers
     * such as addressList run before this body, so getInetAddress can use its cache here. An
     * address that cannot be resolved surfaces as CJRuntimeException from this constructor.
     */
    public DataLinkIP2(int port, BACnetAddress address, BACnetWhitelistSettings bacnetWhitelistSettings)
    {
        if(trace.on)
        {
            trace.info("Max queue size is: " + MAX_PACKETS_QUEUE_SIZE);
            trace.info("Max UDP receive size is: " + MAX_UDP_PACKET_EXPECTED);
        }
        if (port > 0)
        {
            this.port = port;
        }
        packets = new LinkedBlockingQueue<>(MAX_PACKETS_QUEUE_SIZE);
        myAddress = address;
        // memorizing the NetworkInterface that corresponds to myAddress
        // this will be used during default re-initialization
        try {
            myInetAddress = getInetAddress(address);
            // A loopback address has no interface to remember. A SocketException is swallowed and
            // leaves myNetworkInterface null, which reinitializeDataLink handles by its loopback
            // path.
            if (!myInetAddress.isLoopbackAddress()) myNetworkInterface = NetworkInterface.getByInetAddress(myInetAddress);
        } catch (SocketException e) {/* ignored */}
        knownAddresses.add(address);
        DLObservable = new DLStatGroup("DataLinkIP", 1000000);
        myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_INIT;
        this.bacnetWhitelistSettings = bacnetWhitelistSettings;
    }

    // Uses default whitelist settings
    DataLinkIP2(int port, BACnetAddress address)
    {
        this(port, address, new BACnetWhitelistSettingsImpl());
    }

    /**
     * For subclasses that do not go through the socket setup; the queue, address and port stay
     * unset.
     */
    protected DataLinkIP2()
    {
        bacnetWhitelistSettings = null; // always null
    }

    /**
     * A zero-length address is printed as "broadcast"; otherwise the address is printed in
     * BACNET_IP form with its subnet string. The port is appended in both cases.
     */
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        if (getAddress().getLen() == 0)
            s.append("broadcast");
        else
        {
            Address address = getAddress();
            s.append(address.toString(MediaType.BACNET_IP));
            s.append(" subnet=").append(address.getSubnetString());
        }
        s.append(" port=").append(getPort());
        return s.toString();
    }

    /**
     * Resets the failure flag on each call so that a retry can succeed. Any failure in validation
     * or in super.init() sets initSocketFailure and ERROR status before the exception propagates,
     * and start() later reads that flag.
     */
    public void init(boolean isRouter) throws CommException 
    {
        this.isRouter = isRouter;
        initSocketFailure = false;
        try 
        {
            validateIPParameters();
            super.init();
        }
        catch(CommException exception)
        {
            initSocketFailure = true;
            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
            throw exception;
        }
        catch (IllegalArgumentException illegalArgumentException)
        {
            initSocketFailure = true;
            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
            // IllegalArgumentException is not a CommException, so it is rethrown as CommException
            // 107 to keep the declared contract.
            throw new CommException(107);
        }
    }

    private boolean checkPortValid()
    {
        // Accepts 1 through 65535 inclusive, so the default port of 0 is rejected.
        return ((port > 0) && (port <= 65535));
    }

    private boolean validAddress(byte[] address, int length)
    {
        return (address.length == length);
    }

    private boolean validMacAddress()
    {
        // Accepts a MAC of exactly 6 or exactly 4 bytes; a 5-byte MAC fails.
        return (validAddress(myAddress.getMacAddress(), 6)) || (validAddress(myAddress.getMacAddress(), 4));
    }

    private boolean validSubnet()
    {
        return validAddress(myAddress.getSubnet(), 4);
    }

    private boolean validIP2Parameters()
    {
        // Port, MAC length and a 4-byte subnet must all hold; if any one fails,
        // validateIPParameters throws CommException 102.
        return checkPortValid() && (validMacAddress() && (validSubnet()));
    }

    private void validateIPParameters() throws CommException
    {
        if (validIP2Parameters()) return;
        throw new CommException(102);
    }

    @Override
    public boolean isAlive()
    {
        // A link whose status is INIT, ERROR or CLOSE is reported as not alive even if the base
        // class considers it alive.
        return super.isAlive() && myBACnetDataLinkStatus == BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY;
    }

    public void start(String name, IStackStatisticsFactory factory)
    {
        // The status is decided after super.start. isAlive already requires OKAY, which
        // initializeDataLinkForAddress sets after a successful bind, and a failed init() forces
        // ERROR.
        super.start(name);

        if (this.isAlive() && !initSocketFailure)
            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY;
        else 
            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;

        // With a null factory, no statistics are created and every counter and meter stays null;
        // each use site checks for null.
        if (factory != null)
        {
            whitelistRejectStat = factory.createMeterStatistic("whitelist_rejections");
            factory.createGaugeStatistic("packets.queue", () -> (long) packets.size());
            statProdCounter = factory.createCounterStatistic("packets.queue.put");
            statConsCounter = factory.createCounterStatistic("packets.queue.poll");
            rxUnicastCounter = factory.createMeterStatistic("rx_unicast_count");
            rxBroadcastCounter = factory.createMeterStatistic("rx_broadcast_count");
            txUnicastCounter = factory.createMeterStatistic("tx_unicast_count");
            txBroadcastCounter = factory.createMeterStatistic("tx_broadcast_count");
            // The rate calculators sample the put and poll counters, so they exist only when the
            // counters do. They feed the two gauges that the names describe as per-100ms rates.
            prodRate = new CounterThroughputCalculator(statProdCounter);
            consRate = new CounterThroughputCalculator(statConsCounter);
            factory.createGaugeStatistic("packets.queue.put.packets.100ms", () -> prodRate.getRatePerUnit(100.0F));
            factory.createGaugeStatistic("packets.queue.poll.packets.100ms", () -> consRate.getRatePerUnit(100.0F));
        }
    }

    public void close()
    {
        // Status is set to CLOSE first, so isOperational turns false and send ignores packets
        // while teardown runs.
        myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_CLOSE;
        initSocketFailure = false;
        super.close();
        // Drops any received datagrams still queued. The sockets are only nulled here; closing
        // them and stopping the receive threads is done in closeDataLink.
        packets.clear();
        theSocket = null;
        theBroadcastSocket = null;
        knownAddresses.remove(myAddress);
    }

    public BACnetAddress getAddress()
    {
        return myAddress;

    }
    /**
     * Keeps the link's own address and the destination addresses stamped on received packets on
     * the same network number. mainSocketLocalAddress is cast and used without a null check, so
     * this must follow socket initialization.
     */
    public void setNetwork(int networkNumber)
    {
    	myAddress.setNetwork(networkNumber);
    	((BACnetAddress)mainSocketLocalAddress).setNetwork(networkNumber);
        if(broadcastLocalAddress != null)
            ((BACnetAddress)broadcastLocalAddress).setNetwork(networkNumber);
    }

    public int getPort()
    {
        return port;
    }

    public String detailsAboutSocket()
    {
        // Reports the bound local address and port of the main socket only; the broadcast socket
        // is not described.
        if(theSocket == null)
            return " Socket is not open.";

        return " LocalAddress=" + theSocket.getLocalAddress() + " LocalPort=" + theSocket.getLocalPort();
    }

    /**
     * Does nothing unless status is OKAY. Failures are logged and traced rather than thrown, so
     * the caller never learns whether the datagram left.
     */
    public void send(Packet p)
    {
        InetAddress ia = null;
        int sendPort = 0;
        byte[] buf = p.getData();

        if (isOperational()) {
            byte[] mac;
            try {
                mac = p.getDLDestinationAddress().getMacAddress();
            } catch (Exception e) { //To catch if we try to use a SerialAddress rather than an IP address
                mac = null;
            }

            // A zero-length destination or a missing MAC selects broadcast, which goes to
            // getBroadcastInet on the link's own port. Unicast takes the port from the MAC.
            boolean broadcast = (p.getDLDestinationAddress().getLen() == 0) || (mac == null);
            try {
                if (broadcast) {
                    ia = getBroadcastInet();
                    sendPort = port;
                } else {
                    // this bad - cant send packet without destination address
                    if (p.getDLDestinationAddress().getLen() < 6) {
                        String msg = "Destination Address is invalid.  Can not send this packet. Address must be a valid IP address. " + p.getDLDestinationAddress();
                        if (trace.general)
                            trace.error(msg);
                        CommEnvironment.logError(4015, msg);
                        return;
                    }

                    ia = getInetAddress(p.getDLDestinationAddress());
                    sendPort = CJCommUtility.getPortFromIPAddress(mac, 0);
                }

                if(capture != null)
                    capture.watch_packet(getAddress(), p.getDLDestinationAddress(), p);

                // The counters and the capture run before the actual send, so a datagram that
                // later fails to send is still counted and captured.
                updateTxStatistics(broadcast);

                if(trace.verbose)
                    trace.info("OUT(" + sendPort + "): " + debugDump(p));

                DatagramPacket datagram = new DatagramPacket(buf, buf.length, ia, sendPort);

                // Serializes the socket checks, rebinding and sending, so one thread cannot send
                // on a socket that another thread is replacing. The monitor is re-entrant, so a
                // retry from the BindException path can take it again.
                synchronized (sendMonitor) {
                    if( (theSocket == null) ||
                        (!theSocket.isBound()) ||
                        (theSocket.isClosed()) ||
                        (myInetAddress.isLoopbackAddress() && (port !=TEST_PORT)) ) {
                        
                        // When rebinding fails, status becomes ERROR and this packet is dropped.
                        // Later sends are also dropped until something sets the status back to
                        // OKAY.
                        if (reinitializeDataLink()) {
                            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY;
                        } else {
                            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
                            CommEnvironment.logError(4016,"Socket reinitialize failed. The datagram could not be sent from: "+myAddress);
                            return;
                        }
                    }

                    DLObservable.updateRawOut(buf.length);
                    
                    if (theSocket != null) {
                        theSocket.send(datagram);
                    } else {
                        CommEnvironment.logError(4016,"Socket is null prior to send. The datagram could not be sent from: "+myAddress);
                    }
                }
            } catch (NoRouteToHostException e) {
                // NoRouteToHostException and BindException are subclasses of IOException and must
                // be caught before it; these two host errors share log code 4015.
                if (trace.general)
                    trace.error("IP packet to " + ia + " failed, NoRouteToHostException ", e);
                CommEnvironment.logError(4015,"Host could not be found.  No packet sent. " + e.getMessage());
            } catch (UnknownHostException e) {
                if (trace.general)
                    trace.error("IP packet to " + ia + " failed, UnknownHostException ", e);
                CommEnvironment.logError(4015,"Host could not be found.  No packet sent. " + e.getMessage());
            } catch (BindException e) {
                // After a successful rebind, the packet is retried by calling send again, which
                // re-checks the status and the socket.
                if (reinitializeDataLink()) {
                    myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY;
                    // Retry the packet
                    send(p);
                } else {
                    myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
                    CommEnvironment.logError(4016,"Reinitialize failed and could not resend. " + e.getMessage());
                }
            } catch (IOException e) {
                if (trace.general)
                    trace.error("IP packet to " + ia + " failed, IOException ", e);
                CommEnvironment.logError(4016,"No request could be made due to input/output exception. Trying to send to Address:"+ia+" Port: "+sendPort+". "+e.getMessage());
            }
        }
    }

    /**
     * Records one transmit per call, on the broadcast or the unicast meter; it does nothing before
     * statistics are created.
     */
    private void updateTxStatistics(boolean broadcast) {
        if (txUnicastCounter == null || txBroadcastCounter == null)
            return;
        if (broadcast)
            txBroadcastCounter.mark();
        else
            txUnicastCounter.mark();
    }

    /**
     * Called from processRxPacketCaptureAndStatistics with the broadcast flag taken from the
     * cloned packet.
     */
    void updateRxStatistics(boolean broadcast) {
        if (rxUnicastCounter == null || rxBroadcastCounter == null)
            return;
        if (broadcast)
            rxBroadcastCounter.mark();
        else
            rxUnicastCounter.mark();
    }

    /**
     * Clears each thread's alive flag before interrupting it and closing the sockets. Closing
     * makes a blocked receive throw, and with the flag already false the thread neither logs nor
     * sleeps but leaves its loop. The socket fields keep their closed sockets until they are
     * reinitialized or nulled by close.
     */
    protected void closeDataLink() 
    {
        if (thePacketSource != null) {
            thePacketSource.bAlive.set(false);
            thePacketSource.interrupt();
        }
        if (theBroadcastPacketSource != null) {
            theBroadcastPacketSource.bAlive.set(false);
            theBroadcastPacketSource.interrupt();
        }
        if (theSocket != null) theSocket.close();
        if (theBroadcastSocket != null) theBroadcastSocket.close(); 
    }

    /**
     * Binds to the address resolved at construction, or to the loopback fallback. Both bind
     * failures and unresolvable addresses set ERROR status and become CommException 107 with the
     * message also logged under 4016.
     */
    protected void initializeDataLink() throws CommException
    {
        try {
            initializeDataLinkForAddress(myInetAddress);
            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY;
        } catch (SocketException e) {
            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
            String msg = "Socket for port="+port+" and IpAddress="+myInetAddress+" can not be opened. Check that these numbers are correct for your machine. ";
            if(trace.general)
                trace.error(msg,e);
            CommEnvironment.logError(4016, msg+e.getMessage());
            throw new CommException(msg,107);
        } catch (UnknownHostException e) {
            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
            String msg = "Invalid IP address used for socket ";
            if(trace.general)
                trace.error(msg,e);
            CommEnvironment.logError(4016, msg+e.getMessage());
            throw new CommException(msg,107);
        }

    }

    /**
     * A failure here can leave theSocket null. The broadcast socket is only attempted after the
     * main socket is bound and its reader is started.
     */
    private void initializeDataLinkForAddress(InetAddress iaddr) throws SocketException, UnknownHostException
    {
        theSocket = null;
        boolean boundToLoopback = false;

        try {
            theSocket = createAndInitSocket(new InetSocketAddress(iaddr, port), true);
            // A link configured on a loopback address sends broadcasts to its subnet broadcast
            // (getBroadcastInet), so it listens there too; only the fallback below uses 127.255.255.255.
        } catch(SocketException e) {
            if(!isRouter) {
                throw e;
            }
            // Try to bind to the loopback address instead
            InetAddress loopbackInetAddress = InetAddress.getByAddress(IPV4_LOOPBACK_ADDRESS);
            theSocket = createAndInitSocket(new InetSocketAddress(loopbackInetAddress,port), true);
            boundToLoopback = true;
            // With myInetAddress now loopback, every send on a port other than TEST_PORT first
            // calls reinitializeDataLink to look for a real interface address.
            myInetAddress = loopbackInetAddress;
            if(trace.detail)
                trace.info("IP socket temporarily bound to fallback address.");
        }
        // Recorded from the socket's actual local address; read() stamps it as the destination of
        // unicast packets.
        mainSocketLocalAddress = convertInetAddressToAddress(theSocket.getLocalAddress(), null, this.port);
        thePacketSource = new PacketSource(theSocket, false);
        thePacketSource.start();
        if(trace.detail)
            trace.info("IP datalink layer up on port " + theSocket.getLocalPort() + ".");

        // create two sockets on unix based systems, one for the BCAST address and another for the actual IP
        if (SystemHelper.isOsUnixBased()) {
            if (!boundToLoopback) {
                theBroadcastSocket = createAndInitSocket(new InetSocketAddress(getBroadcastInet(),port), true);
            } else {
                theBroadcastSocket = createAndInitSocket(new InetSocketAddress(InetAddress.getByAddress(IPV4_LOOPBACK_BCAST_ADDRESS),port), true);
            }
            broadcastLocalAddress = convertInetAddressToAddress(theBroadcastSocket.getLocalAddress(), null, this.port);
            theBroadcastPacketSource = new PacketSource(theBroadcastSocket, true);
            theBroadcastPacketSource.start();
        }
    }

    /**
     * <p>Rebinds the sockets to the current IPv4 address of the remembered
     * NetworkInterface when that address differs from the one in use.</p>
     *
     * <p>So that the socket can be reinitialized to bind to a new network interface, the
     * NetworkInterface is remembered even if it currently does not have a viable IP address.</p>
     * 
     * @return true if reinitialize was successful.
     */
    private boolean reinitializeDataLink()
    {
        if (trace.general) trace.info("Re-initializing data link");
        try
        {
            // Without a remembered interface, only a loopback address continues, borrowing the
            // local host's interface if that is not loopback; any other address fails.
            if (myNetworkInterface == null) {
                InetAddress addr = getInetAddress(myAddress);
                if (!addr.isLoopbackAddress()) {
                    if (trace.detail) trace.info("reinitializeDataLink failed because there is no stored NetworkInterface");
                    return false;
                }
                
                // this means we are using a local interface.  Is there any way it could change?
                try {
                    InetAddress localHostAddr = InetAddress.getLocalHost();
                    if (!localHostAddr.isLoopbackAddress()) {
                        myNetworkInterface = NetworkInterface.getByInetAddress(localHostAddr);
                    }
                } catch (UnknownHostException e) {/* ignored */}
            } else {
                // The interface is looked up again by name so that its current addresses are seen;
                // it becomes null if the interface has gone away.
                myNetworkInterface = NetworkInterface.getByName(myNetworkInterface.getName());
            }

            if (myNetworkInterface == null) {
                if (trace.detail) trace.info("reinitializeDataLink failed because the NetworkInterface cannot be found");
                return false;
            }

            InetAddress newAddr = CommUtility.findFirstNonLoopbackIPv4Address(myNetworkInterface);
            if (newAddr == null) {
                if (trace.detail) trace.info("reinitializeDataLink failed because the NetworkInterface does not have a non-loopback IPv4 address");
                return false;
            }
            
            // An unchanged address returns false, so rebinding happens only when the interface
            // address has actually moved.
            if (newAddr.equals(myInetAddress)) {
                if (trace.detail) trace.info("reinitializeDataLink failed because the NetworkInterface does not have a different address");
                return false;
            }
            
            CommEnvironment.logInfo(4016, "Closing data link due to IP address change.  Attempting to re-initialize.");
            
            closeDataLink();
            knownAddresses.remove(myAddress);
            myAddress.setMacAddress(newAddr.getAddress());
            knownAddresses.add(myAddress);
            myInetAddress = newAddr;
            initializeDataLinkForAddress(newAddr);

            return true;
        }
        catch(SocketException e)
        {
            String msg ="Socket cannot be rebound: ";
            if(trace.general)
                trace.error(msg,e);
            CommEnvironment.logError(4016,msg+e.getMessage());
            return false;
        }
        catch(Exception ex)
        {
            String msg = "Socket cannot be rebound for unknown reason: ";
            if(trace.general)
                trace.error(msg, ex);
            CommEnvironment.logError(4016, msg+ex.getMessage());
            return false;
        }
    }

    private DatagramSocket createAndInitSocket(InetSocketAddress inetSocketAddress, boolean broadcast) throws SocketException
    {
        // Reuse is enabled because the main socket and the broadcast socket bind the same port;
        // it only takes effect when set before the bind.
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(inetSocketAddress);

        // Every call in the link passes true, so both sockets can send to broadcast addresses.
        s.setBroadcast(broadcast);
        // The timeout makes receive return every 5 seconds even with no traffic, so PacketSource
        // rechecks its alive flag.
        s.setSoTimeout(5000); // 5 seconds
        return s;
    }

    /**
     * DatagramPacket does not carry information about if a packet is
     * broadcast or not.  This class wraps the packet with a boolean
     * broadcast.
     */
    private class MyDatagramPacket
    {
        /**
         * Set by PacketSource when the datagram came from the broadcast socket; read() and the
         * capture code use it on Unix-like systems.
         */
        boolean broadcast = false;
        DatagramPacket dPacket;
        
        public MyDatagramPacket(byte buf[], int length)
        {
            dPacket = new DatagramPacket(buf, length);
        }
        
        public void setBroadcast(boolean value)
        {
            broadcast = value;
        }
        public boolean getBroadcast()
        {
            return broadcast;
        }
    }

    /**
     * Receives packets from a socket, and puts them in a queue.
     * There are two PacketSource - one for broadcast and one for unicast.
     */
    private class PacketSource extends Thread
    {
        /**
         * Atomic because closeDataLink clears it from another thread while run() polls it.
         */
        private final AtomicBoolean bAlive = new AtomicBoolean(true);
        DatagramSocket socket;
        final boolean broadcast;
        PacketSource(DatagramSocket socket, boolean broadcast)
        {
            // The thread name carries the port and a broadcast suffix, so the two receive threads
            // can be told apart.
            super("IPv4 Receive ("+port+") " + (broadcast ? "broadcast" : ""));
            this.socket = socket;
            this.broadcast = broadcast;
        }

        public boolean isBroadcast()
        {
            return broadcast;
        }

        /**
         * Loops until bAlive is cleared. A receive timeout is not an error, while any other
         * failure is logged and followed by a one-second pause.
         */
        public void run()
        {
            try
            {
                // The budget of 100 is never reset by successful receives, so the 100th failure
                // over the thread's whole life, counted while it is alive, ends it.
                int tries = 100;
                if (socket == null)
                    System.out.println("PacketSource socket is null.  Cannot listen for incoming packets.");
                while(bAlive.get())
                {
                    try
                    {
                        // A new buffer is needed for each receive because the queued packet keeps
                        // referring to its buffer until read() copies the data.
                        byte buffer[] = new byte[MAX_UDP_PACKET_EXPECTED];
                        MyDatagramPacket datagram = new MyDatagramPacket(buffer, buffer.length);
                        if (socket == null)
                            System.out.println("PacketSource socket is null");
                        socket.receive(datagram.dPacket);
                        if (this.isBroadcast())
                            datagram.setBroadcast(true);
                        // Blocks while the queue is full. The put counter is incremented only
                        // after the datagram is actually queued.
                        packets.put(datagram);
                        if(statProdCounter != null)
                            statProdCounter.inc();
                    }
                    catch (SocketTimeoutException e)
                    {
                        //  nothing need be done here
                    }
                    catch (Throwable e)
                    {
                        if(trace.general)
                            trace.error("Throwable exception occurred: ", e);
                        // A "socket closed" exception on a socket that is still open is logged
                        // under 4017 and does not cost a retry.
                        if (e.toString().equals("java.net.SocketException: socket closed") && !socket.isClosed())
                        {
                            CommEnvironment.logError(4017, "Encountered SocketException: "+ e.getMessage() + ". Ignoring because the socket is not closed");
                        }
                        else if (bAlive.get())
                        {
                            String stackTrace = CJIO.traceToString(e);
                            CommEnvironment.logError(4017, "SocketException: "+e.getMessage() +"Thread: "+ Thread.currentThread().getName() +", Stack Trace: " + stackTrace);
                            
                            try{
                                Thread.sleep(1000);
                            }catch(InterruptedException ignored){
                                Thread.currentThread().interrupt();
                            }
                            tries--;
                            // Rethrowing hands the failure to the outer handler, which closes the
                            // whole link and stops both receive threads.
                            if (tries == 0)
                                throw e;
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                if(trace.general)
                    trace.error("Throwable exception occurred thread ending ", e);
                CommEnvironment.logError(4017,"Too many errors. DataLink layer ending. "+e.getMessage());
                // Closes both sockets and stops both threads, not only the one that failed.
                closeDataLink();
            }
        }
    }

    private boolean dropDuplicate(DatagramPacket datagram)
    {
        // Matches datagrams whose source is this link's own address and port, such as its own
        // broadcasts received back. The trace is written unconditionally.
        if(datagram.getAddress().equals(myInetAddress) && datagram.getPort() == port)
        {
            trace.info("Dropping packet -- from me.");
            return true;
        }
        return false;
    }

    /**
     * Reads packets from the queue, waiting until one passes the whitelist.
     * A packet sent from this data link's own address and port is not returned.
     *
     * @return the Packet read, or null if it was sent by this data link.
     */
    protected Packet read() throws InterruptedException
    {
        DatagramPacket datagram;

        MyDatagramPacket mydatagram;
        try
        {
            // Never returns on an empty queue: it polls in 3-second slices and keeps waiting until
            // a datagram passes the whitelist. Each rejected datagram marks the rejection meter.
            while(true)
            {
                mydatagram = packets.poll(3L, TimeUnit.SECONDS);

                if(mydatagram == null)
                    continue;
                if (bacnetWhitelistSettings.checkWhitelist(mydatagram.dPacket.getAddress()))
                    break;
                if (whitelistRejectStat != null)
                    whitelistRejectStat.mark();
            }
        }
        catch(Exception e)
        {
            if(trace.on)
                trace.error("Read threw exception: ", e);
            // Any failure, including interruption during poll, reaches the caller as
            // InterruptedException.
            throw new InterruptedException();
        }

        // An echo of this link's own datagram yields null after passing the whitelist and is not
        // counted by the poll counter.
        if(dropDuplicate(mydatagram.dPacket))
            return null;

        if(statConsCounter != null)
            statConsCounter.inc();
        
        datagram = mydatagram.dPacket;
        // Only the received bytes are copied, starting at the datagram's offset; for example, a
        // 200-byte datagram in the 5120-byte buffer becomes a 200-byte array.
        byte[] data = new byte[datagram.getLength()];
        System.arraycopy(datagram.getData(), datagram.getOffset(), data, 0, datagram.getLength());
        Packet p = createPacket(data, datagram.getLength());
        if(trace.verbose) 
            trace.info("IN(" + datagram.getPort() + "): " + debugDump(p));

        DLObservable.updateRawIn(datagram.getLength());

        // The source address is built by the subclass from the sender's IP and port, with no MAC
        // bytes passed.
        p.setSourceAddress(convertInetAddressToAddress(datagram.getAddress(), null, datagram.getPort()));

        // On Unix-like systems, the socket a packet arrived on decides whether its destination is
        // the broadcast or the main local address.
        if (SystemHelper.isOsUnixBased()) {
            if (mydatagram.broadcast)
                p.setDestinationAddress(broadcastLocalAddress);
            else
                p.setDestinationAddress(mainSocketLocalAddress);
        } else {
            p.setDestinationAddress(mainSocketLocalAddress);
        }

        processRxPacketCaptureAndStatistics(p, mydatagram.broadcast);
        return p;
    }

    /**
     * This has the effect of packet capture of IPv4 packets, and additionally
     * call updateRxStatistics() for the Observable based statistics
     *
     * @param packet the received packet
     * @param broadcast whether the packet arrived on the broadcast socket
     */
    void processRxPacketCaptureAndStatistics(Packet packet, boolean broadcast)
    {
        //If we are dealing with an IPv4 packet
        try {
            // Only a packet whose first byte is 0x81 is counted or captured; any other packet, a
            // null packet, or a failed peek skips both.
            if(packet == null || packet.peekByte() != (byte) 0x81) return;
        } catch (CommException e) {
            if(trace.general)
                trace.info("DataLinkIP2: IPv4 packet capture peekByte() error." + e.getMessage());
            return;
        }

        // The broadcast flag is set on a clone, so the packet returned by read() keeps its own
        // flag.
        Packet capturePacket = (Packet) packet.clone();
        // Unix-like systems take the flag from the receiving socket. Elsewhere only one socket
        // exists, so the flag is true when the second byte equals 0x0b.
        if (SystemHelper.isOsUnixBased()) {
            ((BACnetPacket) capturePacket).setBroadcast(broadcast);
        } else {
            try {
                byte tmpFunction = capturePacket.getBuffer().peekLocation(1);
                ((BACnetPacket) capturePacket).setBroadcast(tmpFunction == 0x0b);
            } catch (CommException e) {
                if(trace.general)
                    trace.info("DataLinkIP2: IPv4 packet capture peekByte() error." + e.getMessage());
                return;
            }
        }

        updateRxStatistics(((BACnetPacket)capturePacket).isBroadcast());

        // Receive statistics are updated even when no capture watcher is set.
        if (capture == null) return;
        capture.watch_packet(capturePacket.getSourceAddress(), getAddress(), capturePacket);
    }

    /**
     * Synchronized so that concurrent senders resolve and cache the address only once. Once a
     * value is cached, it is returned with no further checks.
     */
    private synchronized InetAddress getBroadcastInet()
            throws UnknownHostException
    {
        //check if iVu system
        if (null == broadcastInet) {
            // In the environment that CommEnvironment.isAOpen reports, a loopback firmware address
            // is used as the broadcast target when the helper reports the cable plugged in. The
            // helper is told which case applied.
            if (CommEnvironment.isAOpen()) {
                //Check if MSTP Cable is plugged in and 
                //if firmware address is loop back address
                InetAddress inetAddr = getAOpenFirmwareAddress();
                if (inetAddr != null && inetAddr.isLoopbackAddress() && AOpenHelper.isMSTPCablePluggedIn()) {
                    broadcastInet = inetAddr;
                    AOpenHelper.setIsIVuBroadcastAddressLoopback(true);
                    return broadcastInet;
                } else
                    AOpenHelper.setIsIVuBroadcastAddressLoopback(false);
            }
            // The subnet string is resolved as the broadcast target; an unresolvable string raises
            // UnknownHostException to send or to the socket setup.
            broadcastInet = InetAddress.getByName(myAddress.getSubnetString());
        }
        return broadcastInet;
    }

    /**
     * Returns the AOpen firmware IP as an InetAddress
     *
     * @return Returns the AOpen firmware IP as an InetAddress
     */
    private InetAddress getAOpenFirmwareAddress() {
        InetAddress inetAddress;
        inetAddress = null;
        // Returns null when the helper has no address or when conversion fails; a conversion
        // failure is also logged as a fault.
        String firmwareAddress = AOpenHelper.getAOpenFirmwareAddress();
        if (firmwareAddress != null) {
            try {
                byte[] addressBytes = CommUtility.convertIpAddress(firmwareAddress);
                inetAddress = InetAddress.getByAddress(addressBytes);
            } catch (Exception e) {
                CommEnvironment.logFault("Cannot get InetAddress for "+firmwareAddress, e);
                return null;
            }
        }
        return inetAddress;
    }

    /**
     * Resolved in the constructor, replaced by the loopback fallback or by a rebind. Used for
     * binding, for the loopback check in send and for echo detection in read().
     */
    private InetAddress myInetAddress; // the IP address that can be used for binding the incoming socket
    /**
     * Caches resolutions keyed by Address for getInetAddress; nothing removes entries.
     */
    private final Map<Address, InetAddress> addressList = new HashMap<>();

    private synchronized InetAddress getInetAddress(Address addr)
    {
        if(addressList.containsKey(addr))
            return addressList.get(addr);
        // dotted decimal address
        byte[] mac = addr.getMacAddress();
        try
        {
            InetAddress ia = InetAddress.getByName((mac[0]&0xFF) + "."
                    + (mac[1]&0xFF) + "."
                    + (mac[2]&0xFF) + "."
                    + (mac[3]&0xFF));
            addressList.put(addr, ia);
            return ia;
        }
        catch(UnknownHostException e)
        {
            throw new CJRuntimeException("Can't find Inet Address by dotted IP of " + addr);
        }
    }

    public BACnetDataLink.BACnetDataLinkStatus getMyBACnetDataLinkStatus()
    {
        return myBACnetDataLinkStatus;
    }

    /**
     * Called by read() with a fresh array holding exactly the received bytes; length equals the
     * array length.
     */
    protected abstract Packet createPacket(byte[] buffer, int length);


    // This subclass implementation depends on whether this is a network card address or a loop back one.
    private Address mainSocketLocalAddress;
    private Address broadcastLocalAddress;

    /**
     * read() passes null for macAddress when building the source address and the socket setup does
     * the same for local addresses, so implementations must accept a null MAC.
     */
    public abstract Address convertInetAddressToAddress(InetAddress inetAddress, byte[] macAddress, int port);


    /**
     * Determine if this can be used to send packets.
     * Packets can be sent if status is DATA_LINK_OKAY.
     * @return true if status is DATA_LINK_OKAY.
     * @see BACnetDataLink.BACnetDataLinkStatus
     */
    public boolean isOperational()
    {
        // send checks this before doing anything, so any status other than OKAY silently drops
        // outgoing packets.
        return getMyBACnetDataLinkStatus() == BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY;
    }

    /**
     * Sets the status of this data link.
     * @param status the status to set.
     */
    void setIpv4BACnetDataLinkStatus(BACnetDataLink.BACnetDataLinkStatus status)
    {
        // Package-private setter that changes the status directly without touching sockets or
        // threads, and so affects sending and isAlive at once.
        this.myBACnetDataLinkStatus = status;
    }
}
