/*
 * Runs an IPv4 UDP data link that binds a datagram socket to its own address and port and, on
 * Unix-based systems, a second socket to the broadcast address, each feeding one receiving thread
 * that fills a shared bounded queue. read() drains that queue, drops datagrams rejected by the
 * whitelist or sent by this link itself, copies the payload into a subclass-built Packet and
 * records statistics and capture. send() picks either the broadcast address or a unicast IP and
 * port taken from the destination MAC, and rebinds the sockets first if they are gone or left on
 * loopback. The expected call order is constructor, init(isRouter), start(name, factory), then
 * close(); status moves from INIT to OKAY or ERROR and finally CLOSE.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.IStackCounterStatistic;
import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.IStackThroughput;
import com.callazo.green.comm.bacnet.BACnetDataLink.BACnetDataLinkStatus;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettings;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettingsImpl;
import com.callazo.green.comm.bacnet.protocol.datagrams.DatagramCacheStatistics;
import com.callazo.green.comm.bacnet.protocol.datagrams.DatagramPacketManager;
import com.callazo.green.comm.bacnet.protocol.datagrams.DatagramPacketWrapper;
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
import java.net.Inet4Address;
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

import static com.callazo.green.comm.bacnet.BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_ERROR;
import static com.callazo.green.comm.bacnet.BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_INIT;
import static com.callazo.green.comm.bacnet.BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY;

public abstract class DataLinkIP2 extends BaseDataLink
{
    private static final CJTrace trace = new CJTrace(DataLinkIP2.class);
    /**
     * Shared by every instance: each constructor adds its address, and close and reinitialization
     * remove it, so isKnownAddress can tell whether an address belongs to one of the local data
     * links.
     */
    private static final Set<Address> knownAddresses = new HashSet<Address>();

    /**
     * Size in bytes of each pooled receive buffer handed to the packet manager; a datagram longer
     * than this cannot be received whole.
     */
    private static final int MAX_UDP_PACKET_EXPECTED = 5120;

    /**
     * Capacity of the receive queue, read from the property bacnet.ipv4.receive.queue.size with a
     * default of 150.
     */
    private static final int MAX_PACKETS_QUEUE_SIZE = CommEnvironment.getIntProperty("bacnet.ipv4.receive.queue.size", 150);

    public static boolean isKnownAddress(Address address) {
        if (address == null) return false;
        return knownAddresses.contains(address);
    }

    private DatagramSocket theSocket;
    private DatagramSocket theBroadcastSocket;
    private UDPPacketReceivingThread thePacketSource;
    private UDPPacketReceivingThread theBroadcastPacketSource;
    /**
     * Both receiving threads put into this queue and read() is its only consumer, so it decouples
     * socket reception from packet processing.
     */
    private BlockingQueue<DatagramPacketWrapper> packets;
	private DatagramPacketManager datagramPacketManager;	
	private NetworkInterface myNetworkInterface;
    private BACnetAddress myAddress;
	Wireshark_IP_Watcher capture;

	/**
	 * Serialises the socket check, any rebinding and the actual send, so concurrent senders cannot
	 * reinitialize the sockets at the same time.
	 */
	private final Object sendMonitor = new Object();
	/**
	 * Set when init fails, so start reports DATA_LINK_ERROR even if the base threads came up.
	 */
	private boolean initSocketFailure = false;
	private BACnetDataLinkStatus myBACnetDataLinkStatus;

	private final BACnetWhitelistSettings bacnetWhitelistSettings;
	private IStackMeterStatistic whitelistRejectStat;

	/**
	 * Only a router may fall back to the loopback address when the configured address cannot be
	 * bound.
	 */
	private boolean isRouter = false;

	private IStackCounterStatistic statProdCounter;
	private IStackCounterStatistic statConsCounter;
	public IStackMeterStatistic rxUnicastCounter;
	public IStackMeterStatistic rxBroadcastCounter;
	public IStackMeterStatistic txUnicastCounter;
	public IStackMeterStatistic txBroadcastCounter;
	public DatagramCacheStatistics datagramCacheStatistics;
	private IStackThroughput prodRate;
	private IStackThroughput consRate;

	private static final byte[] IPV4_LOOPBACK_ADDRESS = new byte[] { 127, 0, 0, 1 };
	private static final byte[] IPV4_LOOPBACK_BCAST_ADDRESS = new byte[] {127, (byte)-1, (byte)-1, (byte)-1 }; // 127.255.255.255

	/**
	 * Computed by getBroadcastInet on first use and reused after that.
	 */
	private InetAddress broadcastInet = null;
	private int port = 0;
	/**
	 * A link bound to loopback is left alone only on this port; on any other port send tries to
	 * rebind before each datagram.
	 */
	static final int TEST_PORT  = 65530;
	/**
	 * Used as the destination address of received unicast packets and updated by setNetwork.
	 */
	private Address mainSocketLocalAddress;
	private Address broadcastLocalAddress;
    private InetAddress myInetAddress;

    /**
     * Resolves the IPv4 address from the first four MAC bytes and, unless it is loopback, looks up
     * its network interface; a SocketException from that lookup is ignored and leaves the
     * interface null, which reinitializeDataLink later treats as a missing interface.
     */
    public DataLinkIP2(int port, BACnetAddress address, BACnetWhitelistSettings bacnetWhitelistSettings)
    {
		datagramCacheStatistics = new DatagramCacheStatistics();
    	datagramPacketManager  = new DatagramPacketManager(address.toString(), datagramCacheStatistics, MAX_UDP_PACKET_EXPECTED);

    	if (trace.on) {
			trace.info("Max queue size is: " + MAX_PACKETS_QUEUE_SIZE);
			trace.info("Max UDP receive size is: " + MAX_UDP_PACKET_EXPECTED);
		}
        // A zero or negative port leaves the field at 0, which checkPortValid rejects so init
        // fails with CommException 102.
        if (port > 0) this.port = port;
        packets = new LinkedBlockingQueue<DatagramPacketWrapper>(MAX_PACKETS_QUEUE_SIZE);
        myAddress = address;
    	try {
    		myInetAddress = getInetAddress(address);
    		if (!myInetAddress.isLoopbackAddress()) {
    			myNetworkInterface = NetworkInterface.getByInetAddress(myInetAddress);
    		}
    	} catch(SocketException e) {
		}

        knownAddresses.add(address);

        DLObservable = new DLStatGroup("DataLinkIP", 1000000);
		myBACnetDataLinkStatus = DATA_LINK_INIT;
		this.bacnetWhitelistSettings = bacnetWhitelistSettings;
    }

	/**
	 * Sets only the port, address and a default whitelist; the queue, packet manager and
	 * statistics group are not created here.
	 */
	DataLinkIP2(int port, BACnetAddress address)
	{
	    this.port = port;
	    this.myAddress = address;
	    this.bacnetWhitelistSettings = new BACnetWhitelistSettingsImpl();
	}

	protected DataLinkIP2()
	{
		bacnetWhitelistSettings = null;
	}

	@Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        if (getAddress().getLen() == 0) {
            s.append("broadcast");
        } else {
            Address address = getAddress();
            s.append(address.toString(MediaType.BACNET_IP));
            s.append(" subnet=").append(address.getSubnetString());
        }
        s.append(" port=").append(getPort());
        return s.toString();
    }

	/**
	 * Router mode is recorded before the sockets are opened because binding uses it to decide on
	 * the loopback fallback; any failure sets the error flag and status before rethrowing, and an
	 * IllegalArgumentException is turned into CommException 107.
	 */
	public void init(boolean isRouter) throws CommException {
		this.isRouter = isRouter;
		initSocketFailure = false;
		try {
			validateIPParameters();
			super.init();
		}
		catch (CommException e) {
			initSocketFailure = true;
			myBACnetDataLinkStatus = DATA_LINK_ERROR;
			throw e;
		}
		catch (IllegalArgumentException e) {
			initSocketFailure = true;
			myBACnetDataLinkStatus = DATA_LINK_ERROR;
			throw new CommException(107);
		}
	}


	private boolean checkPortValid() {
		// Accepts ports 1 to 65535 inclusive.
		return (port > 0 && port <= 65535);
	}

	private boolean validAddress(byte[] address, int length) {
		return (address.length == length);
	}

	private boolean validMacAddress() {
		// Accepts a 6-byte MAC, from which send also reads a port, or a bare 4-byte IPv4 address.
		return (validAddress(myAddress.getMacAddress(), 6) || validAddress(myAddress.getMacAddress(),4));
	}

	private boolean validSubnet() {
		return (validAddress(myAddress.getSubnet(), 4));
	}

	private boolean validIP2Parameters() {
		return (checkPortValid() && validMacAddress() && validSubnet());
	}

	private void validateIPParameters() throws CommException {
		if (validIP2Parameters()) return;
		throw new CommException(102);
	}

	/**
	 * Both the base threads and the status must be healthy, so a link in ERROR or CLOSE reports
	 * not alive even while its threads run.
	 */
	@Override
	public boolean isAlive() {
		return super.isAlive() && myBACnetDataLinkStatus == DATA_LINK_OKAY;
	}

	/**
	 * The base threads are started first so that isAlive, which also needs DATA_LINK_OKAY from
	 * socket setup, reflects the real state before the status is fixed.
	 */
	public void start(String name, IStackStatisticsFactory factory) {
        super.start(name);	// start up protocol thread(s)

		if(isAlive() && !initSocketFailure)
			myBACnetDataLinkStatus = DATA_LINK_OKAY;
		else
			myBACnetDataLinkStatus = DATA_LINK_ERROR;

		// Without a factory the counters stay null, and the update methods then skip statistics
		// instead of failing.
		if (factory != null) {
			whitelistRejectStat = factory.createMeterStatistic("whitelist_rejections");

			// The gauge reads the queue size each time it is sampled rather than storing a value.
			factory.createGaugeStatistic("packets.queue", () -> (long)packets.size());
			statProdCounter = factory.createCounterStatistic("packets.queue.put");
			statConsCounter = factory.createCounterStatistic("packets.queue.poll");

			rxUnicastCounter = factory.createMeterStatistic("rx_unicast_count");
			rxBroadcastCounter = factory.createMeterStatistic("rx_broadcast_count");
			txUnicastCounter = factory.createMeterStatistic("tx_unicast_count");
			txBroadcastCounter = factory.createMeterStatistic("tx_broadcast_count");

			prodRate = new CounterThroughputCalculator(statProdCounter);
			consRate = new CounterThroughputCalculator(statConsCounter);
			// Rates are reported per 100 ms, derived from the put and poll counters.
			factory.createGaugeStatistic("packets.queue.put.packets.100ms", () -> prodRate.getRatePerUnit(100f));
			factory.createGaugeStatistic("packets.queue.poll.packets.100ms", () -> consRate.getRatePerUnit(100f));
		}
		if (datagramCacheStatistics != null) {
			datagramCacheStatistics.init(datagramPacketManager, factory);
		}
    }

    /**
     * Status is set to CLOSE first so isOperational turns false and send stops before the base
     * threads and sockets are shut down; queued datagrams are cleared and the address is
     * unregistered.
     */
    public void close()
    {
    	myBACnetDataLinkStatus = BACnetDataLinkStatus.DATA_LINK_CLOSE;
    	initSocketFailure = false;
        super.close();	// shut down protocol thread(s)
        packets.clear();
        theSocket = null;
        theBroadcastSocket = null;
        knownAddresses.remove(myAddress);
    }

    public BACnetAddress getAddress()
    {
        return myAddress;
    }

    public void setNetwork(int networkNumber)
    {
        myAddress.setNetwork(networkNumber);
        ((BACnetAddress)mainSocketLocalAddress).setNetwork(networkNumber);
        if (broadcastLocalAddress != null) {
            ((BACnetAddress)broadcastLocalAddress).setNetwork(networkNumber);
        }
    }

    public int getPort()
    {
        return port;
    }

    public String detailsAboutSocket() {
    	// Reports the bound local address and port of the main socket, or a fixed message when no
    	// socket is open.
    	if(theSocket == null)
    		return " Socket is not open.";
    	else
    		return " LocalAddress=" + theSocket.getLocalAddress() + " LocalPort=" + theSocket.getLocalPort();

    }

    /**
     * Nothing is sent unless the status is DATA_LINK_OKAY. A destination of length zero, or one
     * whose MAC cannot be read, goes to the broadcast address on this link's own port; otherwise
     * the IP comes from the first four MAC bytes and the port from the MAC. For example, a 4-byte
     * destination is rejected and logged with 4015, because no port can be taken from it.
     */
    public void send(Packet p) {
        InetAddress ia = null;

        byte[] buf = p.getData();

        int sendPort = 0;
        if ( isOperational() ) {
	        try {
	        	byte[] mac;

		        try {
		        	mac = p.getDLDestinationAddress().getMacAddress();
		        }
		        catch (Exception e) {
		            mac = null;
		        }

		        boolean broadcast = (p.getDLDestinationAddress().getLen() == 0) || (mac == null);
		        if (broadcast) {
		            ia = getBroadcastInet();
		            sendPort = port;
		        }
		        else {
		        	if(p.getDLDestinationAddress().getLen() < 6) {
			        	String msg = "Destination Address is invalid.  Can not send this packet. Address must be a valid IP address. " + p.getDLDestinationAddress();
			            if(trace.general) trace.error(msg);
			            CommEnvironment.logError(4015, msg);
			        	return;
		        	}
		            ia = getInetAddress(p.getDLDestinationAddress());
		            sendPort = CJCommUtility.getPortFromIPAddress(mac, 0);
		        }

				if (capture != null)
					capture.watch_packet(getAddress(), p.getDLDestinationAddress(), p);

				// Counted before the socket is checked, so datagrams that later fail to send are
				// included.
				updateTxStatistics(broadcast);

				// debug code
				if (trace.verbose) {
					trace.info("OUT(" + sendPort + "): " + debugDump(p));
				}

				DatagramPacket datagram = new DatagramPacket(buf, buf.length, ia, sendPort);

		        synchronized (sendMonitor)
		        {
		            // The socket is rebuilt when it is missing, unbound or closed, or when it is
		            // bound to loopback on any port but TEST_PORT, as after a router fallback;
		            // this lets every send retry moving back to a real interface.
		            if  (  ( theSocket == null ) || !theSocket.isBound() || theSocket.isClosed() ||
		            			( myInetAddress.isLoopbackAddress() && port != TEST_PORT ) )   {
		                // If rebinding fails the datagram is dropped and the status becomes
		                // DATA_LINK_ERROR, so later sends return at once until something sets the
		                // status to OK again.
		                if (!reinitializeDataLink())   {
				        	myBACnetDataLinkStatus = DATA_LINK_ERROR;
				        	CommEnvironment.logError( 4016,
				        			"Socket reinitialize failed. The datagram could not be sent from: " + myAddress);
		                    return;
			        	}
				        myBACnetDataLinkStatus = DATA_LINK_OKAY;
		            }
			        // Raw outgoing bytes are counted just before the send call.
			        DLObservable.updateRawOut(buf.length);
			        if (theSocket != null) {
			        	theSocket.send(datagram);
			        }
			        else {
			        	CommEnvironment.logError( 4016,
			        			"Socket is null prior to send. The datagram could not be sent from: " + myAddress);
			        }
		        }
	        }
	        catch (NoRouteToHostException e) {
		        if (trace.general) {
		            trace.error("IP packet to " + ia + " failed, NoRouteToHostException ", e);
			    }
		        CommEnvironment.logError(4015, "Host could not be found.  No packet sent. " + e.getMessage());
            }
	        catch (UnknownHostException e) {
		        if (trace.general) {
		            trace.error("IP packet to " + ia + " failed, UnknownHostException ", e);
			    }
		        CommEnvironment.logError(4015, "Host could not be found.  No packet sent. " + e.getMessage());
	        }
	        catch (BindException e) {
	            if (reinitializeDataLink())   {
	            	myBACnetDataLinkStatus = DATA_LINK_OKAY;
	                this.send(p);
	            }
	            else {
		        	myBACnetDataLinkStatus = DATA_LINK_ERROR;
	            	CommEnvironment.logError( 4016,
	            			"Reinitialize failed and could not resend. " + e.getMessage());
	            }
	        }
	        catch (IOException e) {
	            if (trace.general) {
	                trace.error("IP packet to " + ia + " failed, IOException ", e);
		        }
	            CommEnvironment.logError(4016, "No request could be made due to input/output exception. Trying to send to Address:" + ia + " Port: " + sendPort+ ". " + e.getMessage());
	        }
        }
    }

	private void updateTxStatistics(boolean broadcast) {
		// Counters exist only after start received a factory.
		if(txUnicastCounter != null && txBroadcastCounter != null) {
			if (broadcast)
				txBroadcastCounter.mark();
			else
				txUnicastCounter.mark();
		}
	}

	/**
	 * Called from processRxPacketCaptureAndStatistics with the broadcast flag worked out there.
	 */
	void updateRxStatistics(boolean broadcast) {
		if(rxUnicastCounter != null && rxBroadcastCounter != null) {
			if (broadcast)
				rxBroadcastCounter.mark();
			else
				rxUnicastCounter.mark();
		}
	}

	/**
	 * Stops each receiving thread by clearing its alive flag and interrupting it, then closes both
	 * sockets; the fields still point to the closed sockets until close() or a rebind replaces
	 * them.
	 */
	protected void closeDataLink() {
		if (thePacketSource != null) {
			thePacketSource.setbAlive(false);
			thePacketSource.interrupt();
		}
		if (theBroadcastPacketSource != null) {
			theBroadcastPacketSource.setbAlive(false);
			theBroadcastPacketSource.interrupt();
		}
		if (theSocket != null)
			theSocket.close();
		if (theBroadcastSocket != null)
			theBroadcastSocket.close();
	}

	/**
	 * Binds to the configured address; a SocketException or UnknownHostException sets
	 * DATA_LINK_ERROR, is logged with 4016 and is rethrown as CommException 107.
	 */
	protected void initializeDataLink() throws CommException {
		try {
			initializeDataLinkForAddress(myInetAddress);
			myBACnetDataLinkStatus = BACnetDataLinkStatus.DATA_LINK_OKAY;
		} catch (SocketException e) {
			myBACnetDataLinkStatus = BACnetDataLinkStatus.DATA_LINK_ERROR;
			String msg = "Socket for port=" + port + " and IpAddress=" + myInetAddress + " can not be opened. Check that these numbers are correct for your machine. ";
			if (trace.general) {
				trace.error(msg, e);
			}
			CommEnvironment.logError(4016, msg + e.getMessage());
			throw new CommException(msg, 107);
		} catch (UnknownHostException e) {
			myBACnetDataLinkStatus = BACnetDataLinkStatus.DATA_LINK_ERROR;
			String msg = "Invalid IP address used for socket ";
			if (trace.general) {
				trace.error(msg, e);
			}
			CommEnvironment.logError(4016, msg + e.getMessage());
			throw new CommException(msg, 107);
		}
	}

	private void initializeDataLinkForAddress(InetAddress iaddr) throws SocketException, UnknownHostException {
		theSocket = null;
		boolean boundToLoopback = false;
		try {
			theSocket = createAndInitSocket(new InetSocketAddress(iaddr, port), true);

			if(iaddr.isLoopbackAddress()) boundToLoopback = true;
		} catch (SocketException e) {
			if (!isRouter) throw e;

			// routers fall back to the loopback address until the next reinitialization
			InetAddress loopbackInetAddress = InetAddress.getByAddress( IPV4_LOOPBACK_ADDRESS );
			theSocket = createAndInitSocket(new InetSocketAddress(loopbackInetAddress, port), true);
			boundToLoopback = true;
			// Recording loopback here is what makes send's loopback check try a rebind on the next
			// datagram.
			myInetAddress = loopbackInetAddress;
			if (trace.detail) {
				trace.info("IP socket temporarily bound to fallback address.");
			}
		}

		// Built from the address the socket actually bound to, not from the configured one.
		mainSocketLocalAddress = convertInetAddressToAddress(theSocket.getLocalAddress(), null, port);

		String receiveThreadName = "IPv4 Receive (" + port + ") ";
		thePacketSource = new UDPPacketReceivingThread(receiveThreadName, theSocket, false, packets, datagramPacketManager);
		thePacketSource.start();

		if(trace.detail)
			trace.info("IP datalink layer up on port " + theSocket.getLocalPort() + ".");

		if( SystemHelper.isOsUnixBased() ) {
			if(!boundToLoopback) {
				theBroadcastSocket = createAndInitSocket(new InetSocketAddress(getBroadcastInet(), port), true);
			}
			else {
				theBroadcastSocket = createAndInitSocket(new InetSocketAddress(InetAddress.getByAddress( IPV4_LOOPBACK_BCAST_ADDRESS ), port), true);
			}

			broadcastLocalAddress = convertInetAddressToAddress(theBroadcastSocket.getLocalAddress(), null, port);
			theBroadcastPacketSource = new UDPPacketReceivingThread(receiveThreadName, theBroadcastSocket, true, packets, datagramPacketManager);
			theBroadcastPacketSource.start();
		}
	}


	/*If for some reason the socket gets unbound (interface changes), rebind it*/
	private boolean reinitializeDataLink()
	{
		if (trace.general) {
			trace.info("Re-initializing data link");
		}

		try {
			if(myNetworkInterface == null)
			{
				InetAddress addr = getInetAddress(myAddress); // will fault if it can't find it, so no null check
				if(!addr.isLoopbackAddress())
				{
					if (trace.detail) {
						trace.info("reinitializeDataLink failed because there is no stored NetworkInterface");
					}
					return false;
				}
				InetAddress localHostAddr;
				try {
					localHostAddr = InetAddress.getLocalHost();
					if(!localHostAddr.isLoopbackAddress())
						myNetworkInterface = NetworkInterface.getByInetAddress(localHostAddr);
				} catch (UnknownHostException e) {
				}
			}
			else {
				myNetworkInterface = NetworkInterface.getByName(myNetworkInterface.getName());
			}

			// Reached when the local host resolves to loopback, its lookup fails, or the named
			// interface no longer exists.
			if(myNetworkInterface == null) // still null!
			{
				if (trace.detail) {
					trace.info("reinitializeDataLink failed because the NetworkInterface cannot be found");
				}
				return false;
			}

			InetAddress newAddr = CommUtility.findFirstNonLoopbackIPv4Address( myNetworkInterface );
			if(newAddr == null)
			{
				if (trace.detail) {
					trace.info("reinitializeDataLink failed because the NetworkInterface does not have a non-loopback IPv4 address");
				}
				return false;
			}
			if(newAddr.equals(getInetAddress(myAddress)))
			{
				if (trace.detail) {
					trace.info("reinitializeDataLink failed because the NetworkInterface does not have a different address");
				}
				return false;
			}
			CommEnvironment.logInfo(4016 ,"Closing data link due to IP address change.  Attempting to re-initialize.");

			closeDataLink();

			// The address is taken out of the shared set before its MAC changes and put back
			// afterwards, so the set's entry matches the changed value.
			knownAddresses.remove(myAddress);
			myAddress.setMacAddress(newAddr.getAddress());
			knownAddresses.add(myAddress);
			myInetAddress = newAddr;

			initializeDataLinkForAddress(newAddr);
			return true;
		} catch (SocketException e) {
			String msg = "Socket cannot be rebound: ";
			if (trace.general) {
				trace.error(msg, e);
			}
			CommEnvironment.logError(4016, msg + e.getMessage());
			return false;
		} catch (Exception ex) {
			String msg = "Socket cannot be rebound for unknown reason: ";
			if (trace.general) {
				trace.error(msg, ex);
			}
			CommEnvironment.logError(4016, msg + ex.getMessage());
			return false;
		}
	}

	/**
	 * The socket is created unbound so broadcast and address reuse are set before bind; the
	 * 5-second timeout makes receive return periodically. Every call in this class passes true for
	 * broadcast.
	 */
	private DatagramSocket createAndInitSocket(InetSocketAddress inetSocketAddress, boolean broadcast) throws SocketException {
		DatagramSocket s = new DatagramSocket(null);
		s.setBroadcast(broadcast);
		s.setReuseAddress(true);
		s.setSoTimeout(5 * 1000); //5 second socket timeout
		s.bind(inetSocketAddress);
		return s;
	}

	private class PacketSource extends Thread {
		private final AtomicBoolean bAlive = new AtomicBoolean(true);
		DatagramSocket socket;
		final boolean broadcast;

		PacketSource(DatagramSocket socket, boolean broadcast) {
			super("IPv4 Receive (" + port + ") " + (broadcast?"broadcast":""));
			this.socket = socket;
			this.broadcast = broadcast;
		}

		public boolean isBroadcast() {
			return broadcast;
		}

		public void run() {
			try {
				int tries = 100;
				if(socket==null) {
					System.out.println("PacketSource socket is null.  Cannot listen for incoming packets.");
				}
				while (bAlive.get()) {
					DatagramPacketWrapper datagram = isBroadcast()?datagramPacketManager.getBroadcast():datagramPacketManager.get();
					try {
						if (socket==null) {
							System.out.println("PacketSource socket is null");
						}
						socket.receive(datagram.getdPacket());
						if (isBroadcast()) {
							datagram.broadcast(true);
						}
						packets.put(datagram);
						if(statProdCounter != null) {
							statProdCounter.inc();
						}
					} catch (SocketTimeoutException ex) {
						//This just happens every 5 seconds or what ever we set the timeout for.
						//this is so the bAlive will get checked even when there is no incoming activity.
						datagramPacketManager.release(datagram);
					} catch (Throwable e) {
						datagramPacketManager.release(datagram);

						if (trace.general) {
							trace.error("Throwable exception occurred: ", e);
						}

						if(e.toString().equals("java.net.SocketException: socket closed")) {
							if(!socket.isClosed()) {
								CommEnvironment.logError(4017, "Encountered SocketException: " + e.getMessage() + ". Ignoring because the socket is not closed");
								continue;
							}
						}

						if (bAlive.get()) {
							String stackTrace  = CJIO.traceToString(e);
							CommEnvironment.logError(4017, "SocketException: " + e.getMessage() + "Thread: " + currentThread().getName() + ", Stack Trace: " + stackTrace);
							//let's take a quick nap here before we start beating on the CPU
							try {
								currentThread().wait(1000);
							} catch (InterruptedException ex) {
								currentThread().interrupt();
							}

							if (--tries == 0)
								throw e; // give up
						}
					}
				}
			} catch (Throwable e) {
				if (trace.general) {
					trace.error("Throwable exception occurred thread ending ", e);
				}
				CommEnvironment.logError(4017, "Too many errors. DataLink layer ending. " + e.getMessage() );
				closeDataLink();
			}
		}
	}

	/**
	 * An IPv4-mapped IPv6 address is turned into a plain Inet4Address so the whitelist check and
	 * the comparison with this link's own address see the same form; other IPv6 addresses come
	 * back unchanged.
	 */
	private InetAddress forceIpv4Address(InetAddress inputAddress) {
		if (inputAddress instanceof Inet4Address) return inputAddress;
		InetAddress datagramIPv4Address = null;
		try {
			datagramIPv4Address = Inet4Address.getByAddress(inputAddress.getAddress());
		} catch (UnknownHostException e) {
			datagramIPv4Address = inputAddress;
		}
		if(trace.detail) {
			trace.info("Incoming datagram address: " + inputAddress + " was forced to: " + datagramIPv4Address);
		}
		return datagramIPv4Address;
	}

	/**
	 * Drops datagrams whose source IP and port both equal this link's own, such as its own
	 * broadcasts received back.
	 */
	private boolean dropDuplicate(InetAddress incomingInetAddress, int incomingPort) {
		if (
			incomingInetAddress.equals(myInetAddress) // test if InetAddress's match
			&&  (incomingPort == this.port ) ) {      // test if datagram port matches comms port
			if(trace.detail) {
				trace.info("Dropping packet -- from me.");
			}
			return true; // dropped !
		}

		return false; // don't drop
	}

	/**
	 * Polls in 3-second steps and leaves the loop only when a datagram passes the whitelist;
	 * rejected ones are counted and returned to the pool. Any exception, interruption included, is
	 * rethrown as InterruptedException. Datagrams sent by this link itself yield null.
	 */
	protected Packet read() throws InterruptedException
    {
		DatagramPacketWrapper mydatagram;
		InetAddress ipv4InetAddress;
		while (true) {
			try {
				mydatagram = packets.poll(3, TimeUnit.SECONDS);
				if (mydatagram != null) {
					ipv4InetAddress = forceIpv4Address(mydatagram.getdPacket().getAddress());
					if (bacnetWhitelistSettings.checkWhitelist(ipv4InetAddress))
						break;
					if (whitelistRejectStat != null) {
						whitelistRejectStat.mark();
					}
					datagramPacketManager.release(mydatagram);
				}
			} catch (Exception e) {
				if (trace.on)
					trace.error("Read threw exception: ", e);
				throw new InterruptedException();
			}
		}

        if (mydatagram == null)
        	return null;

        if (dropDuplicate(ipv4InetAddress, mydatagram.getdPacket().getPort())) {
	        datagramPacketManager.release(mydatagram);
        	return null; // just returns a null to blocked receive call pending
        }

		if(statConsCounter != null) {
			statConsCounter.inc();
		}

        DatagramPacket datagram = mydatagram.getdPacket();
	    // Only the received bytes are copied from the pooled buffer, because that buffer is
	    // released below; for example a 20-byte datagram in a 5120-byte buffer yields a 20-byte
	    // array.
	    byte[] data = new byte[datagram.getLength()];
        System.arraycopy(datagram.getData(), datagram.getOffset(), data, 0, datagram.getLength());

        Packet p = createPacket(data, datagram.getLength());

        // debug code
        if (trace.verbose) {
            trace.info("IN(" + datagram.getPort() + "): " +  debugDump(p));
        }
        DLObservable.updateRawIn(datagram.getLength());

        // The source address keeps the sender's UDP port, so a reply from send reaches that port
        // through the MAC.
        p.setSourceAddress( convertInetAddressToAddress( ipv4InetAddress, null, datagram.getPort()));
	    // Datagrams from the Unix broadcast socket are addressed to the broadcast local address;
	    // everything else is addressed to the main socket's local address.
	    if (SystemHelper.isOsUnixBased() && mydatagram.isBroadcast()) {
		    p.setDestinationAddress(broadcastLocalAddress);
	    }
	    else {
		    p.setDestinationAddress(mainSocketLocalAddress);
	    }

		processRxPacketCaptureAndStatistics(p, mydatagram.isBroadcast());

        // Released last, since the packet holds its own copy of the data.
        datagramPacketManager.release(mydatagram);

        return p;
    }

	/**
	 * Packets that are null or whose first byte is not 0x81 are ignored. Without a broadcast
	 * socket, on systems that are not Unix-based, the broadcast flag is taken from the second byte
	 * instead: 0x0B means broadcast. Capture receives a clone, so setting its broadcast flag
	 * leaves the returned packet untouched.
	 */
	void processRxPacketCaptureAndStatistics(Packet packet, boolean broadcast) {
		try {
			// only handle packets whose first byte is 0x81
			if (packet == null || packet.peekByte() != (byte)0x81) {
				return;
			}
		} catch (CommException e) {
			if (trace.general) {
				trace.info("DataLinkIP2: IPv4 packet capture peekByte() error." + e.getMessage());
			}
			return;
		}

		if (!SystemHelper.isOsUnixBased()) {
			try {
				byte tmpFunction = packet.getBuffer().peekLocation(1);
				broadcast = tmpFunction == (byte) 0x0B ;
			} catch (CommException e) {
				if (trace.general) {
					trace.info("DataLinkIP2: IPv4 packet capture peekByte() error." + e.getMessage());
				}
				return;
			}
		}
		updateRxStatistics(broadcast);

		if (capture != null) {
			Packet capturePacket = (Packet)packet.clone();
			((BACnetPacket)capturePacket).setBroadcast(broadcast);
			capture.watch_packet(capturePacket.getSourceAddress(), getAddress(), capturePacket);
		}
	}

	/**
	 * Synchronized and lazy. When CommEnvironment reports AOpen, the firmware address is used only
	 * if it is loopback and AOpenHelper reports the MSTP cable plugged in, and the helper's
	 * loopback flag is set to match; in every other case the subnet string is resolved and cached.
	 */
	private synchronized InetAddress getBroadcastInet() throws UnknownHostException {
		if (broadcastInet == null) {
			if(CommEnvironment.isAOpen()) {
				InetAddress inetAddr = getAOpenFirmwareAddress();
				if (inetAddr == null || !inetAddr.isLoopbackAddress() || !AOpenHelper.isMSTPCablePluggedIn()) {
					AOpenHelper.setIsIVuBroadcastAddressLoopback(false);
				}
				else {
					broadcastInet = inetAddr;
					AOpenHelper.setIsIVuBroadcastAddressLoopback(true);
					return broadcastInet;
				}
			}
			broadcastInet = InetAddress.getByName(myAddress.getSubnetString());
		}
		return broadcastInet;
	}

	/**
	 * Failures to convert the firmware address string are logged and give null, which makes
	 * getBroadcastInet fall back to the subnet.
	 */
	private InetAddress getAOpenFirmwareAddress() {
		String firmwareAddress = AOpenHelper.getAOpenFirmwareAddress();
		if (firmwareAddress == null) return null;
		try {
			byte[] addressBytes = CommUtility.convertIpAddress(firmwareAddress);
			return InetAddress.getByAddress(addressBytes);
		} catch (Exception e) {
			CommEnvironment.logFault("Cannot get InetAddress for " + firmwareAddress, e);
			return null;
		}
	}

	/**
	 * Cache of resolved addresses keyed by Address; entries are only ever added.
	 */
	private final Map<Address, InetAddress> addressList = new HashMap<Address, InetAddress>();

	/**
	 * Builds a dotted IPv4 string from the first four MAC bytes, masking each with 0xff so a
	 * signed byte such as -64 becomes 192. A lookup failure becomes an unchecked
	 * CJRuntimeException rather than null.
	 */
	private synchronized InetAddress getInetAddress(Address addr) {
		if ( addressList.containsKey(addr) ) {
			return addressList.get(addr);
		}

		byte[] mac = addr.getMacAddress();
		InetAddress ia;
		try {
			ia = InetAddress.getByName( (mac[0] & 0xff)  + "." + (mac[1] & 0xff) + "." + (mac[2] & 0xff) + "." + (mac[3] & 0xff));
		} catch (UnknownHostException e) {
			throw new CJRuntimeException("Can't find Inet Address by dotted IP of " + addr);
		}

		addressList.put(addr, ia);
		return ia;
	}

	public BACnetDataLinkStatus getMyBACnetDataLinkStatus() {
		return myBACnetDataLinkStatus;
	}

	/**
	 * Subclass hook that wraps the copied payload; length equals data.length in every call here.
	 */
	protected abstract Packet createPacket(byte[] data, int length);

	/**
	 * Subclass hook used to build the source address of received packets and the local addresses
	 * of both sockets.
	 */
	public abstract Address convertInetAddressToAddress(InetAddress inetAddress, byte[] mac, int port);

	/**
	 * Only DATA_LINK_OKAY counts as operational; INIT, ERROR and CLOSE all stop send.
	 */
	public boolean isOperational() {
		return getMyBACnetDataLinkStatus() == BACnetDataLinkStatus.DATA_LINK_OKAY;
	}
	/**
	 * Lets code in this package set the status directly, bypassing the checks in init and start.
	 */
	void setIpv4BACnetDataLinkStatus(BACnetDataLinkStatus status) {
		myBACnetDataLinkStatus = status;
	}
}
