/*
 * Sets up a BACnet/IP connection from an IPConnectionParameters object. The constructor resolves
 * the local address, either from the configured string or by host and interface lookup, and builds
 * a BACnetAddress and a BACnetDataLinkIP from it. connect() then registers a server service,
 * starts a BACnetProtocol on that data link and registers a client service around it. disconnect()
 * stops these in the order client, protocol, server. Client requests are throttled through one
 * semaphore per target device instance, with permit counts taken from environment properties.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettings;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettingsImpl;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetServerRequestProcessor;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.IEventConsumer;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Class IPConnection
 * <p>
 * This class specializes Connection for BACnet/IP usage.
 *
  */
public class IPConnection extends ConnectionBase  {
	private static final CJTrace trace	= new CJTrace(IPConnection.class);
	/**
	 * Read once per connection from bacnet.ip.threads, default 10, and used as the worker pool
	 * size of the client service factory.
	 */
	private int numthreads = CommEnvironment.getIntProperty("bacnet.ip.threads", 10);
	private BACnetAddress myAddress;
	private BACnetDataLinkIP dataLink;
    protected IPConnectionParameters myConnPars;

	/**
	 * Data class used to hold the runtime parameters for IP connections.
     *
	 */
	public static class IPConnectionParameters extends ConnectionParameterBase {
		/**
		 * No constructor or setter changes this, so it stays at 100, yet it still takes part in
		 * equals.
		 */
		private int serviceTimeout = 100;

		/**
		 * 0xBAC0 is 47808, the standard BACnet/IP UDP port.
		 */
		private int port = 0xBAC0;

		private boolean logBindingConflicts = false;
		private boolean useStaticBindings = false;
        private String subnetMaskStr = "255.255.255.0";
		private String defaultGateway = "0.0.0.0";
		/**
		 * Left empty, getIPAddress returns null, and createIPAddress then falls back to host and
		 * interface lookup.
		 */
		private String ipAddressStr = "";
        private String name = "";
		private int network = 0;
		private int ipMode = 0;
		private boolean acceptFDRegistration = false;
		private BACnetWhitelistSettings baCnetWhitelistSettings;

        @Deprecated
		public IPConnectionParameters() {
		}
        @Deprecated
		public IPConnectionParameters(String name) {
			this.name = name;
		}
        @Deprecated
		public IPConnectionParameters(int port) {
			this.port = port;
		}

		/**
		 * Create a new IPConnectionParameters, specifying IP information.
         * @param ipAddress - IP Address as string
		 * @param subnetMask - Subnet mask for the device as string
		 * @param port  - BACnet port number
		 */
        public IPConnectionParameters(String ipAddress, String subnetMask, int port){
            // Delegates with network 0, ipMode 0 and foreign-device registration refused.
            this(ipAddress, subnetMask, port, 0, 0, false);
        }
		public IPConnectionParameters(String ipAddress, String subnetMask, int port, int network){
			// Passes a null default gateway and a fresh whitelist settings object.
			this(ipAddress, subnetMask, null, port, network, 0, false, new BACnetWhitelistSettingsImpl());
		}
		public IPConnectionParameters(String ipAddress, String subnetMask, int port, int network, int ipMode, boolean acceptFDRegistration){
			this(ipAddress, subnetMask, null, port, network, ipMode, acceptFDRegistration, new BACnetWhitelistSettingsImpl());
		}
		/**
		 * The connection name is fixed here, so getName gives "IP Connection(47808)" for the
		 * default port. Only the non-deprecated constructors set the whitelist settings.
		 */
		public IPConnectionParameters(String ipAddress, String subnetMask, String defaultGateway, int port, int network, int ipMode, boolean acceptFDRegistration, BACnetWhitelistSettings baCnetWhitelistSettings){
			this.ipAddressStr = ipAddress;
			this.subnetMaskStr = subnetMask;
			this.defaultGateway = defaultGateway;
			this.port = port;
			this.network = network;
			this.name = "IP Connection";
			this.ipMode = ipMode;
			this.acceptFDRegistration = acceptFDRegistration;
			this.baCnetWhitelistSettings = baCnetWhitelistSettings;
		}

		public void setUseStaticBindings(boolean val) {
			useStaticBindings = val;
		}

		public void setLogBindingConflicts(boolean val) {
			logBindingConflicts = val;
		}

        @Override
		public String getName() {
			// The port is appended so that connections that differ only by port get distinct
			// names.
			return name + "(" + port + ")";
		}
		public void setName(String connName) {
			name = connName;
		}
		public int getPort() {
			return port;
		}
        @Override
		public int getNetwork() {
			return network;
		}
		public void setNetwork(int networkNumber) {
		    network = networkNumber;
		}

		public boolean getLogBindingConflicts() {
			return logBindingConflicts;
		}

		public boolean getUseStaticBindings() {
			return useStaticBindings;
		}

		public int getServiceTimeout() {
			return serviceTimeout;
		}

		/**
		 * Never throws: if the mask string cannot be parsed, it falls back to the bytes of
		 * 255.255.255.0.
		 */
		public byte[] getSubnetMask() {
		    byte[] subnetMask;
            try {
                subnetMask = CommUtility.convertIpAddress(subnetMaskStr);
            } catch (CJException e) {
                subnetMask = new byte[4];
                subnetMask[0] = (byte) 0xff;
                subnetMask[1] = (byte) 0xff;
                subnetMask[2] = (byte) 0xff;
                subnetMask[3] = (byte) 0x00;
            }
			return subnetMask;
        }

		/**
		 * Returns null for an empty string, as a signal to auto-detect, but rethrows a parse
		 * failure with the offending text in the message.
		 */
		public byte[] getIPAddress() throws CJException {
            byte[] ipAddress = null;
            if (!ipAddressStr.isEmpty()) {
                try {
                    ipAddress = CommUtility.convertIpAddress(ipAddressStr);
                } catch (CJException e) {
                    throw new CJException("IP Address String is invalid. (" + ipAddressStr + ")", e);
                }
            }
            return ipAddress;
        }

		public int getIPMode() {
			return this.ipMode;
		}
		public boolean getFDRegistration() {
			return this.acceptFDRegistration;
		}

        @Override
        public boolean equals(Object o) {
            // Compares every field except name, defaultGateway and the whitelist settings.
            if (o == this) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (!(o instanceof IPConnectionParameters)) {
                return false;
            }
            IPConnectionParameters compareObject = (IPConnectionParameters) o;

            if (compareObject.serviceTimeout != serviceTimeout) {
                return false;
            }

            if (compareObject.port != port) {
                return false;
            }

            if (compareObject.logBindingConflicts != logBindingConflicts) {
                return false;
            }

            if (compareObject.useStaticBindings != useStaticBindings) {
                return false;
            }

            // A null mask string on the other object makes the two unequal, even when this
            // object's mask is also null.
            if (compareObject.subnetMaskStr == null || !compareObject.subnetMaskStr.equals(subnetMaskStr)) {
                return false;
            }

            if (compareObject.ipAddressStr == null || !compareObject.ipAddressStr.equals(ipAddressStr)) {
                return false;
            }

			if (compareObject.network != network) {
				return false;
			}

			if (compareObject.ipMode != ipMode) {
				return false;
			}

			if (compareObject.acceptFDRegistration != acceptFDRegistration) {
				return false;
			}

            return true;
        }
    }

    /**
     * Static counter shared by all IPConnection objects; each new connection takes the next value.
     */
    private static int globalInstance = 1;
    /**
     * Gives each connection distinct service names, such as "IP Connection 1 Server" and "IP
     * Connection 1 Client".
     */
    private final int    myUniqueInstance = globalInstance++;
	/**
	 * Constructor for class IPConnection
	 *
	 * @param ipconn Connection parameters
	 */
	public IPConnection(IPConnectionParameters ipconn){
		myConnPars = ipconn;
        if (trace.general) {
            trace.info("Created IPConnection object :" + this);
        }
		// If createIPAddress fails, the failure is only logged, and the BACnetAddress below is
		// built from this zero-length array.
		byte[] newAddress = new byte[0];
		try {
			newAddress = createIPAddress();
		} catch (CJException e) {
            if (trace.general) {
                trace.error("Cannot create IP Address", e);
            }
            CommEnvironment.logFault("Cannot create IP Address", e);
        }

        // Combines the network number, the address bytes with the port appended, and the parsed
        // subnet mask.
        myAddress = new BACnetAddress(ipconn.network, newAddress, myConnPars.getSubnetMask());
        // Hands ipMode, the foreign-device registration flag and the whitelist settings straight
        // to the data link.
        dataLink = new BACnetDataLinkIP(myConnPars.getPort(), myAddress, myConnPars.ipMode, myConnPars.acceptFDRegistration, myConnPars.baCnetWhitelistSettings);

        // The raw mask and gateway strings are passed as given; the gateway may be null when a
        // shorter constructor was used.
        dataLink.setSubnetMask(ipconn.subnetMaskStr);
		dataLink.setDefaultGateway(ipconn.defaultGateway);
	}

	@Override
	public BACnetDataLink getDatalink() {
		return dataLink;
	}

    @Override
    public String getName() {
        // Every service registered or stopped through ServiceManager is named from this value, so
        // it must stay stable for the object's lifetime.
        return "IP Connection " + myUniqueInstance;
    }

    /**
     * Determines an IP Address from the <tt>NetworkInterfaces</tt>.
     * <ul>
     *     <li>Returns first result of {@link NetworkInterface#getNetworkInterfaces()} with a non-loopback address from {@link NetworkInterface#getInetAddresses()}</li>
     *     <li>This will return <tt>null</tt> if neither <tt>InetAddress</tt> function returns a usable result</li>
     * </ul>
     * @return An <tt>InetAddress</tt> that is not a loopback (e.g. 127.0.0.1) or <tt>null</tt> if one cannot be found
     */
    public static InetAddress findNonLoopbackIpAddress() {
        // Walks interfaces in enumeration order and returns the first address that is neither
        // loopback nor IPv6. A SocketException is traced, not thrown, and ends in null.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface anInterface = interfaces.nextElement();
                Enumeration<InetAddress> iAddresses = anInterface.getInetAddresses();
                while(iAddresses.hasMoreElements()) {
                    InetAddress tmpAddr = iAddresses.nextElement();
                    if (!tmpAddr.isLoopbackAddress()) {
                        // skip over IPv6 by finding ':' in the address
                        final String hostAddress = tmpAddr.getHostAddress();
                        if (hostAddress.indexOf(':') == -1) {
                            return tmpAddr;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            if (trace.general) {
                trace.info("Exception when determining IP Address from network interfaces: ", e);
            }
        }
        // Reached when no interface offers a non-loopback IPv4 address.
        return null;
    }

	@Override
	public void connect() throws ConnectionException {
		try {
			// State goes CONNECTING then CONNECTED. CONNECTED is set only if initializeServices
			// returns without a CommException.
			setState(State.CONNECTING);
			initializeServices();
			setState(State.CONNECTED);
		} catch (CommException e) {
			// On failure, the partly registered services and the protocol are torn down before the
			// error is rethrown as a ConnectionException.
			setState(State.UNABLE_TO_CONNECT);
			shutdownServices();
			throw new ConnectionException(e.getMessage());
		}
	}

	@Override
	public void disconnect() {
		// The state becomes STOPPED even if nothing was started.
		shutdownServices();
		setState(State.STOPPED);
	}

	protected byte[] createIPAddress() throws CJException {
        // An explicitly configured address takes priority over any lookup.
        byte[] ipAddress = myConnPars.getIPAddress();
        if (ipAddress == null) {
            InetAddress iaddr = null;
            try {
                iaddr = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                if (trace.general) {
                    trace.error("Cannot determine IP address from host name lookup. Determining address from network interface ", e);
                }
            }
            if ((iaddr == null) || iaddr.isLoopbackAddress()) {
                iaddr = findNonLoopbackIpAddress();
            }
            // Stays null when neither lookup finds anything.
            ipAddress = (iaddr == null) ? null : iaddr.getAddress();
        }
		// Appends the BACnet port to the address bytes to form the address used by BACnetAddress.
		byte[] newAddress = CJCommUtility.addPortToIPAddress(ipAddress, myConnPars.getPort());
		return newAddress;
	}

	protected void initializeServices() throws CommException {
        // only start client if it hasn't already been started
        if (ServiceManager.lookupProcessor(getName() + " Client") == null) {
            try {
                // One worker, with this connection as the event consumer; false means field events
                // are not disabled.
                BACnetServerServiceFactory sf = new BACnetServerServiceFactory(getName() + " Server", 1, this, false);
                ServiceManager.addService(sf);
                // An empty binding table, used only if a placeholder device has to be created.
                AddressBindingTable addrBinding = new AddressBindingTable(0, null);
                // An already assigned device is reused; otherwise a NonActiveDevice stands in,
                // built from the inherited instance number.
                if (myDevice == null) {
                    myDevice = new NonActiveDevice(instance, "non-active-device", addrBinding);
                }
                // APDU timeout and retry count come from the device, whether real or placeholder.
                CJNamedIntValue timeout = new CJNamedIntValue("timeout", myDevice.getApduTimeout());
                CJNamedIntValue retries = new CJNamedIntValue("retries", myDevice.getNumberOfApduRetries());
                // The send-I-Am flag also comes from the device; 0 and 255 are passed unchanged to
                // BACnetProtocol.
                protocol = new BACnetProtocol(timeout, retries, myDevice.getSendIAM(), 0, 255);
                // Starts the stack on this data link, passing the server service name registered
                // above, the device instance, the network number and the binding-conflict logging
                // flag.
                protocol.start(myDevice, myConnPars.getName(), dataLink, getName() + " Server", myDevice.getInstance(), myConnPars.getNetwork(), myConnPars.getLogBindingConflicts());
            } catch (CommException ce) {
                String msg = "Could not start protocol stack.  Reason: ";
                if (trace.general) {
                    trace.error(msg, ce);
                }
                throw ce;
            }
            // The client service is registered only after the protocol started, so a registered
            // client service also means the earlier steps completed; that is why the guard above
            // checks for it.
            BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName() + " Client", numthreads, protocol);
            ServiceManager.addService(csf);
        }
	}

	protected void shutdownServices() {
		// Stops the client first, then the protocol, then the server. Clearing protocol lets a
		// later initializeServices build a fresh one.
		ServiceManager.stop(getName() + " Client");
		if (protocol != null) {
			protocol.stop();
		}
		protocol = null;
		ServiceManager.stop(getName() + " Server");
	}

	/**
	 * Test IPConnection
	 *
	 * @param args Ignored
	 */
	public static void main(java.lang.String[] args) {

		// Manual command-line check: prints trace output to the console, reads one property from a
		// device, then waits for Enter before disconnecting.
		trace.setLevel(CJTrace.DETAIL);		// for command line use.
		CJTrace.init();
		CJTrace.addListener(new CJTrace.Listener() {
			public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t) {
				if (IPConnection.trace.on) {
					System.out.println(traceFor.getClassName() + " " + msg);

					if (t != null)
						t.printStackTrace();
				}

			}
		});

		trace.info("This is a test");

		// Hard-coded address and mask on the default BACnet port.
		IPConnectionParameters connPars = new IPConnectionParameters("192.168.1.102", "255.255.255.0", 0xBAC0);
		ConnectionBase conn = new IPConnection(connPars);

		try {
			System.out.println(conn.getStateObservable().toString());

			conn.connect();

			System.out.println(conn.getStateObservable().toString());

			BACnetClientHelper helper = conn.getHelper();

			// The device id and the object id are the same, so this reads the device object's own
			// name.
			int devid = BACnet.stringToInt("DEV:481633");

			int objid = BACnet.stringToInt("DEV:481633");

			try {
				// property 77 is the object name
				ASNBuffer buf = (ASNBuffer) helper.readProperty(devid, objid, BACnet.PROPID_OBJECT_NAME, -1);
				// Any CommException from the read is printed, and the program still goes on to the
				// disconnect step.
				System.out.println("Value = " + buf.decodeAnySequenceIntoString(-1));
			} catch (CommException e) {
				System.out.println("Error occurred: " + e.toString());
			}

			System.out.println("Press enter to stop.");

			try {
				InputStreamReader isr = new InputStreamReader(System.in);
				BufferedReader br = new BufferedReader(isr);
				br.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}

			conn.disconnect();

			System.out.println(conn.getStateObservable().toString());

		} catch (ConnectionException ce) {
			ce.printStackTrace();
		}
		// Exits explicitly, whether or not the connection succeeded.
		System.exit(0);
	}

	/**
	 * Builds the client-side service around the started protocol: each request processor wraps
	 * myProtocol, the queue size is tunable, and requests are gated per device by semaphores.
	 */
	protected class BACnetClientServiceFactory extends ServiceFactory {
	/**
	 * BACnetServiceFactory creates a single service to manage processing of the
	 * protocol stack for a single BACnetServer object.
	 */
		protected BACnetProtocol myProtocol = null;
		
		private static final int DEFAULT_PERMITS = 1;
		private static final String PERMIT_TUNING_PROPERTY = "bacnet.ip.permits";
		private static final int DEFAULT_SERVICE_QUEUE_SIZE = 5000;

	    private static final String SERVICE_QUEUE_SIZE_TUNING_PROPERTY = "bacnet.service.queue.size";

	    
	    /**
		 * Default constructor for ClientServiceFactory.
		 * @param serviceName the name of the service
		 * @param myProtocol the BACnetProtocol to use to perform the actual communication operation.
		 */
		public BACnetClientServiceFactory(String serviceName, int workerPoolSize, BACnetProtocol myProtocol) {
			// The worker pool size comes from numthreads, which is what makes bacnet.ip.threads
			// the tuning knob.
			super(serviceName,workerPoolSize);
			if (trace.verbose) trace.info("Created ClientServiceFactory with " + workerPoolSize + " workers.  Tunable with bacnet.ip.threads");
			this.myProtocol=myProtocol;
		}

		public RequestProcessor createRequestProcessor() {
			return (RequestProcessor)(new BACnetClientRequestProcessor(myProtocol));
		}


	    /**
	     * Read from bacnet.service.queue.size, default 5000, when the factory object is created.
	     */
	    private final int QUEUE_SIZE = CommEnvironment.getIntProperty(
	            SERVICE_QUEUE_SIZE_TUNING_PROPERTY, DEFAULT_SERVICE_QUEUE_SIZE);
	
	    public int getRequestQueueLimit() {
	        return QUEUE_SIZE;
	    }
	    
	    public SemaphoreRequestSelector createRequestSelector() {

	        // bacnet.ip.permits sets the default permit count for every device semaphore created
	        // by this selector.
	        int permits = CommEnvironment.getIntProperty(PERMIT_TUNING_PROPERTY, DEFAULT_PERMITS);
	        if (trace.verbose) {
                trace.info("Creating a map of semaphores per device with " + permits + " permits per semaphore.");
            }
	        return new SemaphoreRequestSelector() {
	            // Maps device instance numbers to semaphores; it is filled lazily by
	            // findSemaphore.
	            protected final Map<Integer, Semaphore> semaphores = new HashMap<>();


	            // Request args are either a List whose first element is the BACnetContainer, or
	            // the container itself. A null container gives key -1, so all such requests share
	            // one semaphore.
	            protected Object findSemKey(CJServiceRequest r) {
	                int devinstance = -1 ;

                    Object args = r.getArgs();
                    BACnetContainer container = null ;
                    if ( args instanceof List) {
                        container = (BACnetContainer)((List)args).get(0);
                    }
                    else
                        container = (BACnetContainer)args;

                    if (container!=null) {
                        devinstance = BACnet.getObjidInstance(container.getDevid());
                    }
                    if (trace.verbose) {
                        trace.info("Found key for request and it was: " + devinstance);
                    }

	                return devinstance;
	            }


	            protected Semaphore findSemaphore(Object key) {
	                int deviceinstance = (Integer)key;
                    if (trace.verbose) {
                        trace.info("find or create semaphore for: "+deviceinstance);
                    }

	                // The first lookup for a device fixes that device's permit count; later
	                // property changes do not affect semaphores that already exist.
	                Semaphore semaphore = semaphores.get(deviceinstance);
	                if (semaphore == null) {
	                    semaphore = new Semaphore(getPermits(deviceinstance));
	                    semaphores.put(deviceinstance, semaphore);
	                }
                    if (trace.verbose)
                        trace.info(" Permits available: " + semaphore.availablePermits());
	                return semaphore;
	            }

                private int getPermits(int deviceinstance) {
                    // For example, device 481633 reads bacnet.ip.permits.481633 and falls back to
                    // the selector-wide default when that property is not set.
                    String propertystr = "bacnet.ip.permits." + deviceinstance;
                    int devicePermits = CommEnvironment.getIntProperty(propertystr, permits);
                    return devicePermits;
                }
            };
	    }

    }

	/**
	 * Builds the server-side service: each request processor receives the event consumer and the
	 * events-disabled flag given at construction.
	 */
	protected class BACnetServerServiceFactory extends ServiceFactory  {
/**
 * BACnetServiceFactory creates a single service to manage processing of the
 * protocol stack for a single BACnetServer object. 
 */
    	protected IEventConsumer ec;
    	protected boolean fieldEventsDisabled;
    	
/**
 * Default constructor for ServerServiceFactory.
 * @param serviceName the name of the service
 * @param ec the event consumer that will process the incoming COV requests
 */
		public BACnetServerServiceFactory(String serviceName, int workerPoolSize, IEventConsumer ec, boolean eventsDisabled){
			super(serviceName, workerPoolSize);
			this.ec = ec;
			this.fieldEventsDisabled = eventsDisabled;
			if (trace.verbose)
			 trace.info("Created ServerServiceFactory with " + workerPoolSize + " workers.  Tunable with bacnet.ip.threads");
			
		}
		public RequestProcessor createRequestProcessor() {
			// Every processor this factory creates shares the same event consumer, which
			// IPConnection passes in as itself.
			return (RequestProcessor) new BACnetServerRequestProcessor(ec, fieldEventsDisabled);
		}

	}

}
