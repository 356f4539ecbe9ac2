/*
 * Runs a BACnet/IPv6 data link over UDP, where each BACnet MAC is 18 bytes: the 16-byte IPv6
 * address followed by a big-endian 2-byte port. The constructors settle the unicast and multicast
 * addresses, the ports and the network interface, and init checks those values before calling the
 * base init. initializeDataLink opens one unicast and one multicast MulticastSocket and starts a
 * receiving thread for each; both threads feed one shared bounded queue. read drains that queue
 * through the whitelist, builds packets and drops the link's own traffic, while send picks a
 * multicast or unicast destination and writes under sendMonitor, re-initializing the link when the
 * socket is closed or bound to loopback. A status field moves between INIT, OKAY, ERROR and CLOSE,
 * and send only transmits while it is OKAY.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.IStackGaugeStatistic;
import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettings;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettingsImpl;
import com.callazo.green.comm.bacnet.watchers.Wireshark_IPV6_Watcher;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.BaseDataLink;
import com.callazo.green.commbase.DLStatGroup;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.SystemHelper;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base whose subclasses get protected access to the sockets, the receive queue and the
 * receiving threads; the static knownAddresses set is shared by every instance in the JVM.
 */
public abstract class DataLinkIPv6 extends BaseDataLink {

    private static final CJTrace trace = new CJTrace(DataLinkIPv6.class);

    /**
     * Used as the multicast group whenever the configured multicast address does not resolve to a
     * multicast InetAddress, both at initialization and when the sockets are opened.
     */
    private static final String DEFAULT_MULTICAST_ADDRESS_STRING = "ff04::bac0";//<admin-local scope> + 0xBAC0(port #) (hexcode for 47808)
    private static final byte IPV6_MULTICAST_LINK_LOCAL_SCOPE                  = (byte) 2;//link local scope
    /**
     * Full MAC length: 16 address bytes plus 2 port bytes. validIPv6Parameters and
     * addPortToIPv6Address require exactly this length, and getPortNumber only reads a port from
     * MACs at least this long.
     */
    private static final int IPV6_LENGTH                                       = 18;
    // FF02::BAC0 followed by port 0xBAC0
    protected static final byte[] DEFAULT_MULTICAST_ADDRESS                  = new byte[]{(byte)0xFF,IPV6_MULTICAST_LINK_LOCAL_SCOPE,0,0,0,0,0,0,0,0,0,0,0,0,(byte)0xBA,(byte)0xC0,(byte)0xBA,(byte)0xC0};
    /**
     * Minimum MAC length send accepts for a unicast destination; a 16- or 17-byte MAC passes this
     * check and then takes the default port from getPortNumber.
     */
    private static final byte IPV6_MAX_MAC_ADDRESS_WITHOUT_PORT                = 16;

    /**
     * Read once when the class loads, defaulting to 64, and applied as the time-to-live of every
     * socket opened by openIPv6MulticastSocket.
     */
    private static final int IPV6_MULTICAST_HOPS = CommEnvironment.getIntProperty("ipv6.multicast.hops", 64);
    /**
     * Static, so it spans all data links in the process; constructors add their own address, while
     * close and reinitializeDataLink remove it, and isKnownAddress queries it.
     */
    private static Set<Address> knownAddresses = new HashSet<Address>();

    private MulticastSocket mainSocket;
    private MulticastSocket multicastSocket;
    private UDPPacketReceivingThread thePacketSource;
    private UDPPacketReceivingThread theMulticastPacketSource;
    /**
     * One bounded queue filled by both receiving threads and drained by read; its capacity comes
     * from UDPPacketReceivingThread.MAX_PACKETS_QUEUE_SIZE, and close clears it and sets it to
     * null.
     */
    private BlockingQueue<UDPPacketReceivingThread.UDPDatagramPacket> recPacketQueue;

    private NetworkInterface myNetworkInterface;
    private BACnetAddress myBACnetAddress;//with unicast port
    private BACnetAddress myBACnetMulicastAddress;//with multicast port
    private final Object sendMonitor = new Object();   //guards the socket while sending a packet
    private InetAddress myUnicastInetAddress;//without port
    private InetAddress myMulticastInetAddress; //without port
    /**
     * Both ports stay 0 only with the protected no-arg constructor; the main constructor copies
     * unicastPort into multicastPort when no usable multicast port is given.
     */
    private int unicastPort = 0;
    private int multicastPort = 0;
    private int myNetworkNumber;

    /**
     * Set by init when validation or the base init fails; start reads it to choose between OKAY
     * and ERROR, and close resets it.
     */
    private boolean initSocketFailure = false;
    /**
     * isOperational compares this to OKAY, so send transmits nothing in any other state.
     */
    private BACnetDataLink.BACnetDataLinkStatus myBACnetDataLinkStatus;

    /**
     * Default settings used until the six-argument constructor replaces them; read checks every
     * received sender address against them.
     */
    private BACnetWhitelistSettings bacnetWhitelistSettings = new BACnetWhitelistSettingsImpl();

    /**
     * Both statistics stay null unless start is given a non-null factory, which is why every use
     * checks for null first.
     */
    private IStackMeterStatistic whitelistRejectStat;
    private IStackGaugeStatistic statReceivedPacketsQueueSize;

    /**
     * Same lifecycle as the statistics above; the rx and tx update methods only mark a counter
     * when both counters of their pair are set.
     */
    public IStackMeterStatistic rxUnicastCounter;
    public IStackMeterStatistic rxBroadcastCounter;
    public IStackMeterStatistic txUnicastCounter;
    public IStackMeterStatistic txBroadcastCounter;

    /**
     * In router mode a link without a network interface refuses to open sockets and start does not
     * mark it OKAY.
     */
    private boolean isRouter = false;

    /**
     * Null turns packet capture off; captureSendPacket and captureReadPacket do nothing until
     * setupCapture stores a watcher.
     */
    Wireshark_IPV6_Watcher capture;

    /**
     * Uses the supplied multicast port and address only if the port is positive and the address is
     * non-null with a non-empty MAC. For example, portMulticast 0 with unicast port 47808 gives
     * multicast port 47808 and the default multicast MAC on the unicast network number. A null
     * unicast address leaves myNetworkNumber at 0.
     */
    public DataLinkIPv6(int portUnicast, BACnetAddress bacnetUnicastAddress, int portMulticast, BACnetAddress bacnetMulticastAddress) {
        unicastPort = portUnicast;
        myBACnetAddress = bacnetUnicastAddress;
        if (myBACnetAddress != null) {
            myNetworkNumber = myBACnetAddress.getNetwork();
        }

        // if the multicast parameters are empty or invalid (e.g. default formatting)
        // then set the multicast parameters to default values based on unicast parameters
        if ((portMulticast > 0) &&
                (bacnetMulticastAddress != null) &&
                (bacnetMulticastAddress.getMacAddress().length != 0)) {

            multicastPort = portMulticast;
            myBACnetMulicastAddress = bacnetMulticastAddress;
        } else {
            multicastPort = portUnicast;
            myBACnetMulicastAddress = new BACnetAddress(myNetworkNumber, DEFAULT_MULTICAST_ADDRESS);
        }
        // Created here so both receiving threads, started later, share the same queue.
        recPacketQueue = new LinkedBlockingQueue<UDPPacketReceivingThread.UDPDatagramPacket>(UDPPacketReceivingThread.MAX_PACKETS_QUEUE_SIZE);
        // Zeroes the subnet bytes of both addresses; the helper skips null addresses and null
        // subnets.
        clearSubnetmask(myBACnetAddress);
        clearSubnetmask(myBACnetMulicastAddress);
        // Registers this link's own address so isKnownAddress reports it until close or
        // re-initialization removes it.
        knownAddresses.add(myBACnetAddress);
        DLObservable = new DLStatGroup("DataLinkIPv6", 1000000);
        myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_INIT;
    }

    /**
     * Resolves the interface in three steps: the interface owning the unicast address (skipped for
     * loopback), then an interface named ZoneId, then ZoneId parsed as an interface index. For
     * example, ZoneId "3" with no interface of that name gives getByIndex(3); a non-numeric
     * unknown name logs an error and leaves the interface null.
     */
    public DataLinkIPv6(int portUnicast, BACnetAddress bacnetUnicastAddress, int portMulticast, BACnetAddress bacnetMulticastAddress, String ZoneId, BACnetWhitelistSettings bacnetWhitelistSettings) {
        this(portUnicast, bacnetUnicastAddress, portMulticast, bacnetMulticastAddress);
        this.bacnetWhitelistSettings = bacnetWhitelistSettings;
        try {
            InetAddress addr = getInetAddress(myBACnetAddress);
            if (!addr.isLoopbackAddress()) {
                myNetworkInterface = NetworkInterface.getByInetAddress(addr);
            }
            // The ZoneId fallbacks run only when the address lookup found nothing or was skipped
            // for loopback.
            if ((myNetworkInterface == null) && (ZoneId != null)) {
                myNetworkInterface = NetworkInterface.getByName(ZoneId);
                if (myNetworkInterface == null) {    // fall back to treating the zone id as an interface index
                    try {

                        int index = Integer.parseInt(ZoneId);//this will throw an exception NumberFormatException if this is not a number.
                        myNetworkInterface =  NetworkInterface.getByIndex(index);

                    } catch (NumberFormatException e) {

                        String msg = "Zone Index " + ZoneId + " is invalid. Check that these numbers are correct for your machine. ";
                        if (trace.general)
                            trace.error(msg, e);
                        CommEnvironment.logError(4015, msg + e.getMessage());
                    }
                }
            }
        } catch (SocketException e) {
            // A failed interface lookup is not fatal here; the link continues without an
            // interface, and router mode then refuses to initialize.
            myNetworkInterface = null;
        }
        if (myNetworkInterface != null) {
            if (trace.verbose) {
                trace.info("DataLinkIPv6: IPv6 datalink network interface name: " + myNetworkInterface.getName() + " zond id: " + myNetworkInterface.getIndex());
            }
        } else if (trace.general) {
            trace.error("DataLinkIPv6: IPv6 datalink no network interface found.");
        }
    }

    /**
     * Field initializers still run, so sendMonitor, the whitelist settings and the address cache
     * exist, but the queue, addresses and ports stay unset.
     */
    protected DataLinkIPv6() {
    }

    /**
     * Validation runs before the base init, so bad lengths or ports fail without touching sockets.
     * Either failure sets initSocketFailure and ERROR before rethrowing; an
     * IllegalArgumentException is turned into a CommException with code 107.
     */
    public void init(boolean isRouter) throws com.callazo.green.commbase.api.CommException {
        this.isRouter = isRouter;
        initSocketFailure = false;
        try {
            validateIPv6Parameters();
            super.init();
        } catch (CommException exception) {
            initSocketFailure = true;
            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
            throw exception;
        }catch ( IllegalArgumentException illegalArgumentException){
            initSocketFailure = true;
            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
            throw new CommException(107);
        }
    }

    /**
     * After the base start, a live thread with no init failure becomes OKAY only if an interface
     * exists or the link is not a router; a router without an interface keeps whatever status it
     * had. Any other outcome sets ERROR.
     */
    public void start(String name, IStackStatisticsFactory factory){
        super.start(name);
        
        if (super.isAlive() && !initSocketFailure) {
            if (myNetworkInterface != null || !isRouter) {
                myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY;
            }
        } else {
            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
        }

        if(factory != null) {
            whitelistRejectStat = factory.createMeterStatistic("whitelist_rejections");
            // The gauge reads the queue size each time it is sampled rather than storing a value.
            statReceivedPacketsQueueSize = factory.createGaugeStatistic("packets.queue", ()->(long) recPacketQueue.size());
            rxUnicastCounter = factory.createMeterStatistic("rx_unicast_count");
            rxBroadcastCounter = factory.createMeterStatistic("rx_broadcast_count");
            txUnicastCounter = factory.createMeterStatistic("tx_unicast_count");
            txBroadcastCounter = factory.createMeterStatistic("tx_broadcast_count");
        }
    }

    @Override
    public void close() {
        // CLOSE is set before the base close, so isOperational already fails for any send racing
        // with shutdown.
        myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_CLOSE;
        initSocketFailure = false;
        super.close();

        if (recPacketQueue != null)
            recPacketQueue.clear();
        // Dropping the queue means a later read throws inside its poll loop and rethrows that as
        // InterruptedException.
        recPacketQueue = null;
        myNetworkInterface = null;
        knownAddresses.remove(myBACnetAddress);

    }

    public BACnetAddress getAddress() {
        return myBACnetAddress;
    }

    protected BACnetAddress getBACnetMulicastAddress() {
        return myBACnetMulicastAddress;
    }

    protected DatagramSocket getMainSocket() {
        return mainSocket;
    }

    protected void setMainSocket(MulticastSocket socket) {
        mainSocket = socket;
    }


    protected MulticastSocket getMulticastSocket() {
        return multicastSocket;
    }

    protected BlockingQueue<UDPPacketReceivingThread.UDPDatagramPacket> getRecPacketQueue() {
        return recPacketQueue;
    }

    public int getNetworkNumber() {
        return myNetworkNumber;
    }

    protected UDPPacketReceivingThread getThePacketSource() {
        return thePacketSource;
    }

    protected UDPPacketReceivingThread getTheMulticastPacketSource(){
        return theMulticastPacketSource;
    }

    /**
     * Both the unicast and multicast addresses get the new network number, and the field is then
     * read back from the unicast address rather than copied from the argument.
     */
    public void setNetworkNumber(int networkNumber) {

        myBACnetAddress.setNetwork(networkNumber);
        myBACnetMulicastAddress.setNetwork(networkNumber);
        myNetworkNumber = myBACnetAddress.getNetwork();
    }

    public int getPort() {
        return unicastPort;
    }

    public int getMulticastPort() {
        return multicastPort;
    }

    /**
     * A null address is reported as unknown instead of being looked up in the set.
     */
    public static boolean isKnownAddress(Address address) {
        if (address == null) {
            return false;
        }
        return knownAddresses.contains(address);
    }

    /**
     * Resolves both addresses through the cache and opens the sockets. On success it records the
     * InetAddresses and rewrites the MAC into the 18-byte address-plus-port form; a false return
     * only sets ERROR, while an IOException sets ERROR, logs and becomes a CommException with code
     * 107.
     */
    protected void initializeDataLink() throws com.callazo.green.commbase.api.CommException {
        try {
            InetAddress unicastInetAddress = getInetAddress(myBACnetAddress);
            InetAddress multicastInetAddress = getInetAddress(myBACnetMulicastAddress);

            if (initializeDataLinkForAddress(unicastInetAddress, multicastInetAddress, unicastPort, multicastPort)) {
                myUnicastInetAddress = unicastInetAddress;
                // Matches the fallback in initializeDataLinkForAddress, so read's destination and
                // send's broadcast target name the group the multicast socket was opened for.
                myMulticastInetAddress = multicastInetAddress.isMulticastAddress() ? multicastInetAddress : InetAddress.getByName(DEFAULT_MULTICAST_ADDRESS_STRING);
                // read compares sender MACs against this address re-tagged with each local port to
                // drop the link's own packets.
                myBACnetAddress.setMacAddress(getMacAddress(unicastInetAddress, unicastPort));
                myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY;
            } else {
                myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
            }
        } catch (IOException e) {
            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
            InetAddress iaddr = getInetAddress(myBACnetAddress);
            String msg = "Socket for port=" + unicastPort + " and IpAddress=" + iaddr
                    + " can not be opened. Check that these numbers are correct for your machine. ";
            if (trace.general)
                trace.error(msg, e);
            CommEnvironment.logError(4016, msg + e.getMessage());
            throw new CommException(msg, 107);
        }
    }
    /**
     * Length-only check. For example, a 16-byte MAC without port bytes fails it, and
     * validateIPv6Parameters then throws CommException 102.
     */
    private boolean validAddress(byte[] address,int length){
            return address.length == length;
    }
    private boolean checkPortValid(int port){
        // Accepts 1 through 65535, so port 0 is rejected even though the constructor would copy it
        // into the multicast port.
        return port>0 && port <=65535;
    }
    private boolean validIPv6Parameters() {
        // Requires both MACs to be exactly 18 bytes and both ports to be in range; init calls it
        // before any socket is opened.
        return validAddress(myBACnetAddress.getMacAddress(),IPV6_LENGTH) && validAddress(myBACnetMulicastAddress.getMacAddress(),IPV6_LENGTH) &&
                checkPortValid(unicastPort) && checkPortValid(multicastPort);
    }

    private void validateIPv6Parameters()  throws com.callazo.green.commbase.api.CommException{
       if(!validIPv6Parameters())
           throw new CommException(102);
    }

    /**
     * Opens the two sockets and starts one receiving thread per socket. A router without an
     * interface returns false before any socket exists; a failed scoped lookup becomes an
     * IOException. The port parameters shadow the fields, so the changes below only affect this
     * call.
     */
    protected boolean initializeDataLinkForAddress(InetAddress inetUnicastAddress, InetAddress inetMulticastAddress, int unicastPort, int multicastPort) throws IOException {

        if (isRouter && myNetworkInterface == null) {
            if (trace.detail)
                trace.info("IPv6 datalink not initialized due to lack of valid network interface");
                return false;
        }
        try {
            // Without an interface the result is null and the unscoped address is used as is; with
            // an interface a null result is treated as a lookup failure.
            Inet6Address inetUnicastAddresswithZoneId = getInet6AddresswithZoneId(inetUnicastAddress.getAddress());
            if (inetUnicastAddresswithZoneId == null && myNetworkInterface != null) {
                throw new UnknownHostException();
            }
            // if this is a link-local address replace address with zone id.
            if (inetUnicastAddresswithZoneId != null && ((Inet6Address) inetUnicastAddress).isLinkLocalAddress()) {
                inetUnicastAddress = inetUnicastAddresswithZoneId;
            }
        } catch (UnknownHostException e) {
            String msg = "IPv6 datalink no address found in the interface for the socket: ";
            if (trace.general) {
                trace.error(msg, e);
            }
            CommEnvironment.logError(4015, msg + e.getMessage());
            throw new IOException(msg);
        }

        // If multicast port has not been set, set it to the same as unicast port.
        if (multicastPort <= 0) {
            multicastPort = unicastPort;
        }

        if (!inetMulticastAddress.isMulticastAddress()) {
            inetMulticastAddress = InetAddress.getByName(DEFAULT_MULTICAST_ADDRESS_STRING);
        }

        InetSocketAddress unicastInetSocketAddress   = new InetSocketAddress(inetUnicastAddress, unicastPort);
        InetSocketAddress multicastInetSocketAddress = new InetSocketAddress(inetMulticastAddress, multicastPort);

        // Sockets are opened before the threads, which are constructed with these socket
        // references.
        mainSocket      = openIPv6MulticastSocket(unicastInetSocketAddress, false);
        multicastSocket = openIPv6MulticastSocket(multicastInetSocketAddress, true);

        // The boolean marks which socket a datagram came from; read uses it to choose the
        // destination address and the rx counter.
        thePacketSource = new UDPPacketReceivingThread(mainSocket, false, recPacketQueue);
        thePacketSource.start();

        theMulticastPacketSource = new UDPPacketReceivingThread(multicastSocket, true, recPacketQueue);
        theMulticastPacketSource.start();

        if (trace.detail) {
            trace.info("IPv6 datalink layer up on port " + mainSocket.getLocalPort() + " for address " + mainSocket.getLocalAddress());

            trace.info("IPv6 datalink layer up for multicast on port " + multicastSocket.getLocalPort() + " for local address " + multicastSocket.getLocalAddress() + " from multicast address " + inetMulticastAddress);
        }

        return true;
    }

    /**
     * Tries to rebind to a new address on the same interface. It returns true only when a
     * non-loopback IPv6 address differing from the current one is found and the sockets reopen;
     * every other path logs or traces and returns false. send calls it under sendMonitor or after
     * a BindException.
     */
    private boolean reinitializeDataLink() {
        if (trace.general)
            trace.info("Re-initializing data link");

        try {
            // If there is no stored NetworkInterface and our address is a loopback address, assume this is due
            // to a simulated network and we are bound to the local machine.  If we are really bound to a particular
            // IP address associated with a network interface, re-initialization will fail.
            // If our address is not a loopback address, there must be a valid NetworkInterface stored or we cannot do anything
            if (myNetworkInterface == null) {
                // A loopback address with no interface is the only case allowed to continue, by
                // looking for an interface behind the local host address.
                InetAddress addr = getInetAddress(myBACnetAddress);
                if (!addr.isLoopbackAddress()) {
                    if (trace.detail)
                        trace.info("reinitializeDataLink failed because there is no stored NetworkInterface");
                    return false;
                }
                // We have a loopback address, so try to get a valid address for our local host
                try {
                    InetAddress localHostAddr = InetAddress.getLocalHost();
                    if (!localHostAddr.isLoopbackAddress()) {
                        myNetworkInterface = NetworkInterface.getByInetAddress(localHostAddr);
                    }
                } catch (UnknownHostException ignored) {
                    // Ignore
                }
            } else {
                // Looks the interface up again by name so its address list reflects the
                // interface's current addresses.
                myNetworkInterface = NetworkInterface.getByName(myNetworkInterface.getName());
            }
            if (myNetworkInterface == null) {
                if (trace.detail)
                    trace.info("reinitializeDataLink failed because the NetworkInterface cannot be found");
                return false;
            }
            // Takes the first IPv6 non-loopback address in enumeration order, which may be
            // link-local.
            InetAddress newAddr = findFirstNonLoopbackIPv6Address(myNetworkInterface);
            if (newAddr == null) {
                if (trace.detail)
                    trace.info("reinitializeDataLink failed because the NetworkInterface does not have a non-loopback IPv4 address");
                return false;
            }

            // An unchanged address means re-initialization could not help, so nothing is closed
            // and false is returned.
            if (newAddr.equals(getInetAddress(myBACnetAddress))) {
                if (trace.detail)
                    trace.info("reinitializeDataLink failed because the NetworkInterface does not have a different address");
                return false;
            }

            CommEnvironment.logInfo(4016, "Closing data link due to IP address change.  Attempting to re-initialize.");
            // Old threads and sockets are shut down before the address bookkeeping changes, so
            // nothing is left bound to the old address.
            closeDataLink();
            knownAddresses.remove(myBACnetAddress);
            // The cache entry is removed before setMacAddress changes the MAC, so it is removed
            // under the address as it was cached.
            addressList.remove(myBACnetAddress);
            // The MAC becomes the 18-byte address-plus-port form that read() compares against.
            myBACnetAddress.setMacAddress(getMacAddress(newAddr, unicastPort));
            knownAddresses.add(myBACnetAddress);
            // The multicast group is re-resolved from the cache; myMulticastInetAddress is left
            // unchanged.
            if (initializeDataLinkForAddress(newAddr, getInetAddress(myBACnetMulicastAddress), unicastPort, multicastPort)) {
                myUnicastInetAddress = newAddr;
                return true;
            }
            return false;
        } catch (java.net.SocketException e) {
            String msg = "Socket cannot be rebound: ";
            if (trace.general)
                trace.error(msg, e);
            CommEnvironment.logError(4016, msg + e.getMessage());
        } catch (Exception ex) {
            String msg = "Socket cannot be rebound for unknown reason: ";
            if (trace.general)
                trace.error(msg, ex);
            CommEnvironment.logError(4016, msg + ex.getMessage());
        }
        return false;
    }

    /**
     * For multicast, a scope value of 2 or less in the second address byte, or Windows, binds to
     * the port only; otherwise the socket is bound to the group address and port. For example,
     * ff02::bac0 binds port only, while ff04::bac0 on a non-Windows host binds to the group
     * address. A non-IPv6 address gives a null array and takes the second branch.
     */
    protected MulticastSocket openIPv6MulticastSocket(InetSocketAddress inetSocketAddress, boolean multicast) throws IOException {

        if (trace.verbose)
            trace.info("MulticastSocket: multicastAddress: " + inetSocketAddress.getAddress() + " multicastPort: " + inetSocketAddress.getPort());

        MulticastSocket socket;
        if (multicast) {
            byte[] multicastArray = getMacAddress(inetSocketAddress.getAddress(), inetSocketAddress.getPort());
            if ((multicastArray != null) && ((multicastArray[1] <= IPV6_MULTICAST_LINK_LOCAL_SCOPE) || SystemHelper.isOsWindows())) {
                socket = new MulticastSocket(inetSocketAddress.getPort());
                if(trace.general)
                    trace.info("Creating IPv6 multicast socket bound to port: " + inetSocketAddress.getPort());
            } else {
                // We have to create a MulticastSocket here because a DatagramSocket will not be able to join a Multicast Group
                // so we have to bind to the multicastAddress as well as the port.
                socket = new MulticastSocket(inetSocketAddress);
                if(trace.general)
                    trace.info("Creating IPv6 multicast socket bound to: " + inetSocketAddress.getAddress() + " port: " + inetSocketAddress.getPort());
            }
        } else {
            // Normal unicast socket
            socket = new MulticastSocket(inetSocketAddress);
        }

        // If we have a "real" network interface, we will join the group
        if (myNetworkInterface != null) {
            // Join the multicast group.
            if (multicast) {
                socket.joinGroup(inetSocketAddress, myNetworkInterface);
                if (trace.general)
                    trace.info("Joining IPv6 multicast group for " + inetSocketAddress.getAddress());
            }

            if (SystemHelper.isOsUnixBased()) { // set the interface explicitly on Unix-based systems
                socket.setNetworkInterface(myNetworkInterface);
                socket.setOption(StandardSocketOptions.IP_MULTICAST_IF, myNetworkInterface);
            }
        } else {
            if (trace.detail)
                trace.info("Unable to determine IPv6 network interface.  Unable to join multicast group.");
        }

        socket.setBroadcast(multicast);
        socket.setReuseAddress(true);  //so many sockets can join the same group & use the same port.
        socket.setTimeToLive(IPV6_MULTICAST_HOPS);
        // A 5-second receive timeout, so a receive call on this socket throws
        // SocketTimeoutException after 5 seconds without data.
        socket.setSoTimeout(5000);
        return socket;
    }

    /**
     * Returns the first Inet6Address that is not loopback, in the interface's enumeration order,
     * or null when the interface has none; IPv4 addresses are skipped.
     */
    public static InetAddress findFirstNonLoopbackIPv6Address(NetworkInterface networkInterface) {
        Enumeration e = networkInterface.getInetAddresses();
        while (e.hasMoreElements()) {
            InetAddress addr = (InetAddress) e.nextElement();
            if (addr instanceof Inet6Address) {
                if (!addr.isLoopbackAddress()) {
                    return addr;
                }
            }
        }
        return null;
    }

    /**
     * Blocks until a whitelisted datagram arrives; each 3-second poll that times out just loops,
     * and each rejected sender marks whitelistRejectStat. Any exception while waiting becomes
     * InterruptedException. Conversion failures and the link's own packets return null.
     */
    protected Packet read() throws InterruptedException {

        UDPPacketReceivingThread.UDPDatagramPacket tempDatagram;
        // Wait for packets until one passes the whitelist check
        try {
            for(;;) {
                tempDatagram = recPacketQueue.poll(3, TimeUnit.SECONDS);// 3 s wait

                // Nothing received within the timeout, keep waiting
                if (tempDatagram == null)
                    continue;

                // Leave with the current datagram if it passes the whitelist
                if (bacnetWhitelistSettings.checkWhitelist(tempDatagram.dPacket.getAddress())) {
                    break;
                }
                else {
                    if (whitelistRejectStat != null) {
                        whitelistRejectStat.mark();
                    }
                }
            }
        } catch (Exception e) {
            throw new InterruptedException(); // abort waiting for packet
        }

        Packet packet = null;
        try {
            DatagramPacket datagram = tempDatagram.dPacket;
            // Copies only the datagram's valid slice, from its offset for its length, so the
            // packet does not hold the receive buffer.
            byte data[] = new byte[datagram.getLength()];
            System.arraycopy(datagram.getData(), datagram.getOffset(), data, 0, datagram.getLength());
            packet = new BACnetPacket(data, data.length);
            if (trace.verbose)
                trace.info("IN(" + datagram.getAddress() + ":" + datagram.getPort() + "): " + debugDump(packet));

            DLObservable.updateRawIn(datagram.getLength());
            packet.setSourceAddress(this.convertInetAddressToAddress(datagram.getAddress(), datagram.getPort()));
            // The destination is the multicast group or the local unicast address, tagged with the
            // datagram's port.
            packet.setDestinationAddress(this.convertInetAddressToAddress(tempDatagram.broadcast ? myMulticastInetAddress : myUnicastInetAddress, datagram.getPort()));
        } catch (Exception e) {
            return null;
        }

        // Do not process our own packet
        byte[] testMulticast = addPortToIPv6Address(myBACnetAddress.getMacAddress(), multicastPort);
        if (Arrays.equals(testMulticast, packet.getSourceAddress().getMacAddress())) {
            if (trace.verbose)
                trace.info("Dropping packet from:" + packet.getSourceAddress());

            captureLoopBackPacket(packet);
            return null;
        }

        // Do not process our own packet
        byte[] testUnicast = addPortToIPv6Address(myBACnetAddress.getMacAddress(), unicastPort);
        if (Arrays.equals(testUnicast, packet.getSourceAddress().getMacAddress())) {
            if (trace.verbose)
                trace.info("Dropping packet from:" + packet.getSourceAddress());

            captureLoopBackPacket(packet);
            return null;
        }

        // Only packets that pass the loopback checks reach capture and rx counting.
        processRxPacketCaptureAndStatistics(packet, tempDatagram.broadcast);
        return packet;

    }
    /**
     * Only packets whose first byte is the BVLC type are captured and counted; a null packet or a
     * failing peek is skipped silently. The watcher receives a clone, not the packet read returns.
     */
    private void processRxPacketCaptureAndStatistics(Packet packet, boolean broadcast){
        try {
            // only BACnet/IPv6 BVLC packets (type 0x82)
            if (packet == null || (packet.peekByte() != -126))
                return;
        } catch (CommException e) {
            return;
        }

        captureReadPacket(broadcast, (Packet) packet.clone());
        updateRxStatistics(broadcast);
    }

    /**
     * No-op hook that read calls with each dropped own packet; subclasses may override it.
     */
    protected void captureLoopBackPacket(Packet packet){

    }

    /**
     * No-op hook that send calls after each successful socket write.
     */
    protected void captureSendDatagram(DatagramPacket datagram){

    }

    /**
     * Passing null turns capture off; otherwise the watcher gets the multicast MAC and this link's
     * own MAC.
     */
    public void setupCapture(Wireshark_IPV6_Watcher capture){
        this.capture = capture;
        if (this.capture != null) { // null means it's disabled.
            this.capture.setMulticastAddressAndPort(getBACnetMulicastAddress().getMacAddress());
            this.capture.setDefaultAddressAndPort(myBACnetAddress.getMacAddress());
        }
    }

    /**
     * Counts nothing until start has created both tx counters from a factory.
     */
    private void updateTxStatistics(boolean broadcast){
        if (txUnicastCounter != null && txBroadcastCounter != null) {
            if (broadcast) {
                txBroadcastCounter.mark();
            } else {
                txUnicastCounter.mark();
            }
        }
    }

    void updateRxStatistics(boolean broadcast) {
        if (rxUnicastCounter != null && rxBroadcastCounter != null) {
            if (broadcast) {
                rxBroadcastCounter.mark();
            } else {
                rxUnicastCounter.mark();
            }
        }
    }

    /**
     * Broadcasts are recorded with the multicast address as destination; watcher failures are
     * traced and never reach send.
     */
    private void captureSendPacket(boolean broadcast, Packet packet){
        if(capture != null){
            try{
                if(broadcast){
                    capture.watch_packet(myBACnetAddress, getBACnetMulicastAddress(), packet);
                }
                else{
                    capture.watch_packet(myBACnetAddress, packet.getDLDestinationAddress(),packet);
                    }
            }catch (Exception e){
                if(trace.general)
                    trace.info("DataLinkIPv6: IPv6 capture send packet failed."+ e.getMessage());
            }
        }
    }

    /**
     * Received packets use the multicast address or this link's address as destination, depending
     * on which socket they came from.
     */
    void captureReadPacket(boolean broadcast, Packet packet){
        if(capture != null){
            try{
                if(broadcast)
                    capture.watch_packet(packet.getSourceAddress(), getBACnetMulicastAddress(), packet);
                else
                    capture.watch_packet(packet.getSourceAddress(), myBACnetAddress, packet);
                }catch (Exception e){
                    if(trace.general)
                        trace.info("DataLinkIPv6: IPv6 capture read packet failed."+ e.getMessage());
                }
            }
    }

    protected Packet createPacket(byte[] buffer, int len) {
        return new BACnetPacket(buffer, len);
    }


    /**
     * Appends the port big-endian after the raw address bytes. For example, a 16-byte IPv6 address
     * with port 47808 (0xBAC0) gives an 18-byte MAC ending 0xBA, 0xC0; a 4-byte IPv4 address would
     * give 6 bytes. Failures are logged and return null.
     */
    protected Address convertInetAddressToAddress(InetAddress ia, int port) {
        try {
            int length = ia.getAddress().length;
            byte[] mac = new byte[length + 2];
            System.arraycopy(ia.getAddress(), 0, mac, 0, length);
            mac[length] = (byte) ((port >> 8) & 0xFF); // high byte of port
            mac[length + 1] = (byte) (port & 0xFF); // low byte of port
            return new BACnetAddress(myNetworkNumber, mac);
        } catch (Exception e) {
            if (trace.general)
                trace.error(e.getMessage());
            CommEnvironment.logError(4015, e.getMessage());
            return null;
        }
    }

    /**
     * Returns null unless the MAC is exactly 18 bytes; otherwise its port bytes are replaced by
     * the given port.
     */
    private byte[] addPortToIPv6Address(byte[] ipAddress, int port){
        if(ipAddress == null || ipAddress.length != IPV6_LENGTH )
            return null;

        return getMacAddressWithPort(ipAddress, port);
    }

    /**
     * Returns null for anything that is not an Inet6Address.
     */
    private byte[] getMacAddress(InetAddress ia, int port) {
        byte [] destMac = null;

        if (ia instanceof Inet6Address){
            return getMacAddressWithPort(ia.getAddress(), port);
        }

        return destMac;
    }


    /**
     * A source shorter than 16 bytes makes arraycopy throw, which is logged and turned into null.
     */
    private byte[] getMacAddressWithPort(byte[] sourceMac, int port) {
        try {
            byte[] destMac = new byte[IPV6_LENGTH];  //includes 2 bytes of port
            System.arraycopy(sourceMac, 0, destMac, 0, 16);
            destMac[16] = (byte) ((port >> 8) & 0xFF); // high byte of port
            destMac[17] = (byte) (port & 0xFF); // low byte of port
            return destMac;
        } catch (Exception e) {
            if (trace.general)
                trace.error(e.getMessage());
            CommEnvironment.logError(4015, e.getMessage());
            return null;
        }
    }

    /**
     * Reads every byte from index 16 onward as the port, so an 18-byte MAC yields its last two
     * bytes; for example, trailing 0xBA, 0xC0 yields 47808. Shorter MACs yield defaultPort.
     */
    private int getPortNumber(byte[] macAddresswithPort, int defaultPort) {

        int port = defaultPort;
        if (macAddresswithPort.length >= IPV6_LENGTH) {
            port = byteArrayToInt(macAddresswithPort, 16, macAddresswithPort.length - 16);
        }

        return port;
    }

    /**
     * Big-endian: each byte is masked to unsigned and shifted by its distance from the end. For
     * example, 0x12, 0x34 gives 0x1234, which is 4660.
     */
    private int byteArrayToInt(byte[] data, int offset, int length) {
        int result = 0;

        for (int i = 0; i < length; i++) {
            result += (data[offset + i] & 0xff) << (8 * ((length - i - 1)));
        }
        return result;
    }

    private void clearSubnetmask(BACnetAddress bacnetAddress) {
        if (bacnetAddress != null && bacnetAddress.getSubnet() != null) {
            Arrays.fill(bacnetAddress.getSubnet(), (byte) 0);
        }
    }

    /**
     * Unbounded cache from BACnet address to InetAddress, filled by getInetAddress under the
     * instance lock.
     */
    private Map<Address, InetAddress> addressList = new HashMap<Address, InetAddress>();

    /**
     * Results are cached per address; reinitializeDataLink drops the entry for our own address
     * when it changes that MAC. Only the first 16 bytes are used, so
     * the port bytes are ignored.
     */
    public synchronized InetAddress getInetAddress(Address addr) {
        if(addressList.containsKey(addr))
            return addressList.get(addr);

        byte mac[] = addr.getMacAddress();
        try {

            // copyOfRange pads a MAC shorter than 16 bytes with zeros, so the lookup always
            // receives exactly 16 bytes and yields an unscoped IPv6 address.
            InetAddress ia = InetAddress.getByAddress(Arrays.copyOfRange(mac,0,16));
            addressList.put(addr,ia);
            return ia;
        } catch (java.net.UnknownHostException e) {
            throw new CJRuntimeException("Can't find Inet Address by dotted IP of " + addr);
        }
    }

    /**
     * Returns null whenever there is no interface; otherwise the address scoped to
     * myNetworkInterface. Both outcomes are traced.
     */
    protected synchronized Inet6Address getInet6AddresswithZoneId(byte[] mac) throws UnknownHostException {
        Inet6Address addressWithZoneId = null;
        if (myNetworkInterface != null) {
            addressWithZoneId = getByInet6Address(mac, myNetworkInterface);
        }

        if (addressWithZoneId != null) {
            if (trace.verbose)
                trace.info("IPv6 datalink gets address with zone id: " + addressWithZoneId.toString() + " in the interface of " + myNetworkInterface.getName());
        } else {
            if (myNetworkInterface != null) {
                if (trace.general)
                    trace.error("IPv6 datalink no address found in the interface of " + myNetworkInterface.getName());
            } else {
                if (trace.general)
                    trace.error("IPv6 datalink no interface for the address!");
            }
        }

        return addressWithZoneId;
    }

    /**
     * Builds an Inet6Address from the first 16 MAC bytes with its scope taken from the given
     * interface.
     */
    Inet6Address getByInet6Address(byte[] mac, NetworkInterface networkInterface) throws UnknownHostException
    {
        return Inet6Address.getByAddress(null, Arrays.copyOfRange(mac, 0, 16), networkInterface);
    }


    /**
     * Transmits only while OKAY; in any other state the packet is dropped without logging.
     * Broadcasts go to the multicast group and port, while unicasts need a MAC of at least 16
     * bytes. All traffic leaves through mainSocket, and I/O failures are logged rather than
     * thrown.
     */
    public void send(Packet p) {
        InetAddress destinationAddress = null;
        int destinationPort = 0;

        byte[] buf = p.getData();
        if (isOperational()) {
            byte[] mac;
            boolean broadcast;

            try {
                mac = p.getDLDestinationAddress().getMacAddress();
                // A null MAC, a zero length, or an exception while reading the destination all
                // make the packet a broadcast.
                broadcast = (mac == null || p.getDLDestinationAddress().getLen() == 0);
            } catch (Exception e) {
                mac = null;
                broadcast = true;
            }

            try {
                if (broadcast) {
                    destinationAddress = myMulticastInetAddress;
                    destinationPort = multicastPort;
                } else {
                    if (p.getDLDestinationAddress().getLen() < IPV6_MAX_MAC_ADDRESS_WITHOUT_PORT) {
                        String msg = "Destination Address is invalid.  Can not send this packet. Address must be a valid IPv6 address. " + p.getDLDestinationAddress();
                        if (trace.general)
                            trace.error(msg);
                        CommEnvironment.logError(4015, msg);
                        return;
                    }

                    // The destination is scoped to this link's interface.
                    destinationAddress = getByInet6Address(mac, myNetworkInterface);
                    // Uses the port bytes of an 18-byte MAC, otherwise 47808.
                    destinationPort = getPortNumber(mac, 47808);
                }

                if (trace.verbose)
                    trace.info("OUT(" + destinationAddress + ":" + destinationPort + "): " + debugDump(p));

                DatagramPacket datagram = new DatagramPacket(buf, buf.length, destinationAddress, destinationPort);
                if (datagram == null) {
                    CommEnvironment.logError(4016,
                            "Datagram is null prior to send. The datagram could not be sent from: " + myBACnetAddress);
                    return;
                }

                // Sends and the re-initialization they may trigger are serialized, so no send uses
                // mainSocket while it is being closed and replaced.
                synchronized (sendMonitor) {
                    // a closed or unbound socket, or a loopback address, needs the data link re-initialized
                    if (!mainSocket.isBound() || mainSocket.isClosed()
                            || myUnicastInetAddress.isLoopbackAddress()) {
                        if (!reinitializeDataLink()) {
                            myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
                            CommEnvironment.logError(4016,
                                    "Socket reinitialize failed. The datagram could not be sent from: " + myBACnetAddress);
                            return;
                        }
                        myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY;
                    }

                    // Raw output is counted before the write, so a send that then throws is still
                    // counted.
                    DLObservable.updateRawOut(buf.length);
                    mainSocket.send(datagram);
                    captureSendPacket(broadcast,(Packet) p.clone());
                    updateTxStatistics(broadcast);
                    captureSendDatagram(datagram);
                }
            } catch (NoRouteToHostException e) {
                if (trace.general)
                    trace.error("IPv6 packet to " + destinationAddress + " failed, NoRouteToHostException ", e);
                CommEnvironment.logError(4015, "Host could not be found.  No packet sent. " + e.toString());
            } catch (UnknownHostException e) {
                if (trace.general)
                    trace.error("IPv6 packet to " + destinationAddress + " failed, UnknownHostException ", e);
                CommEnvironment.logError(4015, "Host could not be found.  No packet sent. " + e.toString());
            } catch (BindException e) {
                if (trace.general)
                    trace.error("IPv6 packet to " + destinationAddress + " failed, BindException ", e);

                // After a successful re-initialization the same packet is sent again through send,
                // which re-checks status and destination.
                if (reinitializeDataLink()) {
                    myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY;
                    // Attempt to resend
                    send(p);
                    return;
                }
                myBACnetDataLinkStatus = BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
                CommEnvironment.logError(4016, "Reinitialize failed and could not resend. " + e.getMessage());
            } catch (IOException e) {
                if (trace.general)
                    trace.error("IP packet to " + destinationAddress + " failed, IOException ", e);
                CommEnvironment.logError(4016, "No request could be made due to input/output exception. Trying to send to Address:" + destinationAddress + " Port: " + destinationPort + ". " + e.toString());
            }
        }
    }

    /**
     * Stops each receiving thread by clearing its alive flag and interrupting it, then closes the
     * sockets. A failure to leave the multicast group is logged, and the socket is closed anyway.
     * The fields are nulled so a later initialization starts fresh.
     */
    protected void closeDataLink() {
        if (thePacketSource != null) {
            thePacketSource.setbAlive(false);
            thePacketSource.interrupt();
            thePacketSource = null;
        }
        if (theMulticastPacketSource!= null) {
            theMulticastPacketSource.setbAlive(false);
            theMulticastPacketSource.interrupt();
            theMulticastPacketSource = null;
        }
        if(mainSocket != null) {
            mainSocket.close();
            mainSocket = null;
        }

        if (multicastSocket != null) {
            try {
                multicastSocket.leaveGroup(getInetAddress(myBACnetMulicastAddress));
            } catch (IOException e) {
                String msg = "Error leaving multicast group " + myBACnetMulicastAddress;
                if (trace.general) {
                    trace.error(msg, e);
                }
                CommEnvironment.logError(4016, msg + e.getMessage());
            }
            multicastSocket.close();
            multicastSocket = null;
        }
    }

    @Override
    public String toString() {

        StringBuffer s = new StringBuffer();

        // A zero-length address prints as "broadcast"; otherwise the IPv6 form and subnet are
        // shown, and the unicast port is appended in both cases.
        if (this.getAddress().getLen() == 0) {
            s.append("broadcast");
        } else {
            Address address = this.getAddress();
            s.append(address.toString(MediaType.BACNET_IPV6));
            s.append(" subnet=" + address.getSubnetString());
        }

        return  s.toString() + " port=" + this.getPort();
    }

    public BACnetDataLink.BACnetDataLinkStatus getMyBACnetDataLinkStatus() {
        return myBACnetDataLinkStatus;
    }

    protected void setMyBACnetDataLinkStatus(BACnetDataLink.BACnetDataLinkStatus status) {
        myBACnetDataLinkStatus = status;
    }

    /**
     * Only OKAY counts as operational; INIT, ERROR and CLOSE all make send drop packets.
     */
    public boolean isOperational() {
        return getMyBACnetDataLinkStatus() == BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY;
    }

    protected void setMyUnicastInetAddress(InetAddress address) {
        myUnicastInetAddress = address;
    }


}
