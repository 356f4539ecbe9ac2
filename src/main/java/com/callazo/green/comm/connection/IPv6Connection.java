/*
 * Builds a BACnet/IPv6 connection whose addresses and data link are fixed in the constructor from
 * an IPv6ConnectionParameters object. connect() starts a server service, then the protocol stack
 * over that data link, then a client service, all keyed by this connection's unique name.
 * disconnect(), and any failed connect, stop them again. The nested factories supply the request
 * processors and the client queue limit.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettings;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettingsImpl;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIPv6;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetServerRequestProcessor;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.IEventConsumer;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;

public class IPv6Connection extends ConnectionBase{
    private static final CJTrace trace = new CJTrace(IPv6Connection.class);

    private BACnetAddress myAddress;
    private BACnetAddress myMultiCast;
    private BACnetDataLinkIPv6 dataLink;

    /**
     * No setters are shown; address strings stay as text and are converted on each getter call.
     */
    public static class IPv6ConnectionParameters extends ConnectionParameterBase
    {
        private int port;
        private int network;
        private int prefixLength;
        private int multicastPort = 0;
        private int deviceInstance;
        private int ipMode;
        private boolean acceptFDRegistration;

        private String multicastAddress = "";
        private String ipAddressStr;
        private String multiPortStr;
        private String zoneIndex;

        private BACnetWhitelistSettings bacnetWhitelistSettings;

        public IPv6ConnectionParameters(String ipAddress, String multicastAddress, int deviceInstance, int port,
                                        int multicastPort, int network, int prefixLength, String zoneIndex,
                                        int ipMode, boolean acceptFDRegistration)
        {
            ipAddressStr = ipAddress;
            this.deviceInstance = deviceInstance;
            this.port = port;
            this.network = network;
            this.prefixLength = prefixLength;
            this.zoneIndex = zoneIndex;
            this.multicastAddress = multicastAddress;
            this.multicastPort = multicastPort;
            this.ipMode = ipMode;
            this.acceptFDRegistration = acceptFDRegistration;
            // Defaults to a new BACnetWhitelistSettingsImpl; the other constructor takes the
            // caller's settings.
            this.bacnetWhitelistSettings = new BACnetWhitelistSettingsImpl();
        }

        public IPv6ConnectionParameters(String ipAddress, String multicastAddress, int deviceInstance, int port,
                                        int multicastPort, int network, int prefixLength, String zoneIndex,
                                        int ipMode, boolean acceptFDRegistration,
                                        BACnetWhitelistSettings baCnetWhitelistSettings)
        {
            ipAddressStr = ipAddress;
            this.deviceInstance = deviceInstance;
            this.port = port;
            this.network = network;
            this.prefixLength = prefixLength;
            this.zoneIndex = zoneIndex;
            this.multicastAddress = multicastAddress;
            this.multicastPort = multicastPort;
            this.ipMode = ipMode;
            this.acceptFDRegistration = acceptFDRegistration;
            this.bacnetWhitelistSettings = baCnetWhitelistSettings;
        }

        public String getName() {
            // Derived only from the port, e.g. port 47808 gives "IPv6 Connection(47808)".
            return "IPv6 Connection(" + port + ")";
        }

        public int getPort() { return port; }

        public int getNetwork() {
            return network;
        }

        public int getMulticastPort() { return multicastPort; }

        public int getDeviceInstance() {
            return deviceInstance;
        }

        public byte[] getIpAddress() throws CJException {
            return getAddress(ipAddressStr);
        }

        public byte[] getMulticastAddress() throws CJException {
            return getAddress(multicastAddress);
        }

        /**
         * Returns null for an empty string, such as the default multicastAddress. Otherwise it
         * returns the converted bytes, and a failed conversion is rethrown with the bad text in
         * the message.
         */
        private byte[] getAddress(String ipAddressStr) throws CJException {
            byte[] ipAddress = null;

            if (!ipAddressStr.isEmpty()) {
                try {
                    ipAddress = CommUtility.convertIpv6Address(ipAddressStr);
                }
                catch (CJException e) {
                    throw new CJException("IP Address String is invalid. (" + ipAddressStr + ")", e);
                }
            }
            return ipAddress;
        }

        public int getIPMode() {
            return ipMode;
        }

        public String getZoneIndex() {
            return zoneIndex;
        }

        public boolean getFDRegistration() {
            return acceptFDRegistration;
        }
    }

    /**
     * Each new connection takes the current value and advances it, so instances are numbered 1, 2,
     * 3 in creation order.
     */
    static private int globalInstance = 1;
    private final int myUniqueInstance = globalInstance++;
    private IPv6ConnectionParameters myConnPars;

    /**
     * If an address string fails to parse, the error is only printed and the empty array remains,
     * so construction still completes. Both addresses get the unicast port appended before being
     * wrapped with the configured network.
     */
    public IPv6Connection(IPv6ConnectionParameters ipv6conn) {
        myConnPars = ipv6conn;
        if (trace.general) {
            trace.info("Created IPv6Connection object :" + this);
        }

        //Retrieve our IP address from the connection parameters
        byte[] ipAddress = new byte[0];
        try {
            ipAddress = ipv6conn.getIpAddress();
        } catch (CJException e) {
            e.printStackTrace();
        }
        ipAddress = CJCommUtility.addPortToIPv6Address(ipAddress,ipv6conn.getPort());

        //The Multicast address.
        byte[] multicastAddr = new byte[0];
        try {
            multicastAddr = ipv6conn.getMulticastAddress();
        } catch (CJException e) {
            e.printStackTrace();
        }
        multicastAddr = CJCommUtility.addPortToIPv6Address(multicastAddr,ipv6conn.getPort());

        myAddress = new BACnetAddress(myConnPars.network, ipAddress);
        myMultiCast = new BACnetAddress(myConnPars.network, multicastAddr);
        dataLink = new BACnetDataLinkIPv6(myConnPars.getDeviceInstance(), myConnPars.getPort(), myAddress,
                                          myConnPars.getMulticastPort(), myMultiCast, myConnPars.getZoneIndex(),
                                          myConnPars.getIPMode(), myConnPars.getFDRegistration(), myConnPars.bacnetWhitelistSettings);
    }



    /**
     * No network-number exchange follows; state becomes CONNECTED as soon as services start.
     */
    public void connect() throws ConnectionException {
        try {
            setState(ConnectionBase.State.CONNECTING);
            initializeServices();
            setState(ConnectionBase.State.CONNECTED);

        }
        catch (CommException ex) {
            setState(ConnectionBase.State.UNABLE_TO_CONNECT);
            shutdownServices();
            throw new ConnectionException(ex.getMessage());
        }
    }


    /**
     * The data link built in the constructor is kept and passed to the protocol again on a later
     * connect.
     */
    public void disconnect() {
        shutdownServices();
        setState(ConnectionBase.State.STOPPED);
    }

    public BACnetDataLink getDatalink() {
        return dataLink;
    }

    /**
     * Prefixes every service name, e.g. "IPV6 Connection 2 Client" for the second instance.
     */
    public String getName() {
        return "IPV6 Connection " + myUniqueInstance;
    }

    /**
     * Stops the client before the protocol and the server after it. The null check covers a failed
     * connect where no stack was created.
     */
    protected void shutdownServices() {
        ServiceManager.stop(getName() + " Client");
        if (protocol != null)
            protocol.stop();
        protocol = null;
        ServiceManager.stop(getName() + " Server");
    }

    protected void initializeServices() throws CommException {
        if (ServiceManager.lookupProcessor(getName() + " Client") == null) {
            try {
                BACnetServerServiceFactory sf = new BACnetServerServiceFactory(getName() + " Server", 1, this, false);
                ServiceManager.addService(sf);
                AddressBindingTable addrBinding = new AddressBindingTable(0, null);
                // Without a configured device, a NonActiveDevice on network 0 is used, and its
                // APDU timeout and retry count become the protocol's.
                if (myDevice == null)
                    myDevice = new NonActiveDevice(this.instance, "non-active-device", addrBinding);
                CJNamedIntValue timeout = new CJNamedIntValue("timeout", myDevice.getApduTimeout());
                CJNamedIntValue retries = new CJNamedIntValue("retries", myDevice.getNumberOfApduRetries());
                protocol = new BACnetProtocol(timeout, retries, true, 0, 255);
                protocol.start(myDevice, myConnPars.getName(), dataLink,
                        getName() + " Server", myDevice.getInstance(), myConnPars.getNetwork(), false);
            }
            catch (CommException ce) {
                String msg = "Could not start protocol stack.  Reason: ";
                if (trace.general) trace.error(msg, ce);
                // Rethrown unchanged so connect can set the state and clean up.
                throw ce;
            }
            // Now add in the client service for processing all bacnet client requests.
            BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName() + " Client", 10, protocol);
            // Uses 10 workers against the server's 1.
            ServiceManager.addService(csf);
        }
    }

    protected class BACnetServerServiceFactory extends ServiceFactory {
        protected IEventConsumer ec;
        protected boolean fieldEventsDisabled;
        public BACnetServerServiceFactory(String serviceName, int workerPoolSize, IEventConsumer ec, boolean eventsDisabled) {
            super(serviceName, workerPoolSize);
            this.ec = ec;
            this.fieldEventsDisabled = eventsDisabled;
            if (trace.verbose) {
                trace.info("Created ServerServiceFactory with " + workerPoolSize + " workers.  Tunable with bacnet.ip.threads");
            }
        }
        @Override
        public RequestProcessor createRequestProcessor() {
            return new BACnetServerRequestProcessor(ec, fieldEventsDisabled);
        }
    }

    protected class BACnetClientServiceFactory extends ServiceFactory {
        protected BACnetProtocol myProtocol = null;
        private static final int DEFAULT_SERVICE_QUEUE_SIZE = 5000;
        private static final String SERVICE_QUEUE_SIZE_TUNING_PROPERTY = "bacnet.service.queue.size";
        public BACnetClientServiceFactory(String serviceName, int workerPoolSize, BACnetProtocol myProtocol) {
            super(serviceName, workerPoolSize);
            if (trace.verbose) {
                trace.info("Created ClientServiceFactory with " + workerPoolSize + " workers.  Tunable with bacnet.ip.threads");
            }
            this.myProtocol = myProtocol;
        }
        public RequestProcessor createRequestProcessor() {
            return new BACnetClientRequestProcessor(myProtocol);
        }
        /**
         * Read from bacnet.service.queue.size once per factory, default 5000.
         */
        private final int QUEUE_SIZE = CommEnvironment.getIntProperty(SERVICE_QUEUE_SIZE_TUNING_PROPERTY,
                DEFAULT_SERVICE_QUEUE_SIZE);
        @Override
        public int getRequestQueueLimit() { return QUEUE_SIZE; }
    }
}
