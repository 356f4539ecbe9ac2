/*
 * Sets up a BACnet/IPv6 connection from its configuration node and starts its protocol stack and
 * services. loadConfiguration reads the IPv6 address with its zone index, prefix length, multicast
 * address, ports and device and network numbers, applies property overrides, then builds the local
 * and multicast BACnet addresses with ports appended. initializeServices uses those fields to
 * create the IPv6 data link and protocol and to register server and client services, once per
 * connection name. attachNetworkPortObject publishes the same settings as a network port object,
 * and getIPAddressFromNode resolves a router node's static binding address.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettingsImpl;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIPv6;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.comm.DeviceBindingListener;
import com.callazo.green.core.comm.PollBACnetGateways;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.netport.BACnetIpv6NetworkPortObject;
import com.callazo.green.core.comm.connection.netport.MyNetworkPortListener;
import com.callazo.green.core.comm.connection.netport.NetworkPortChangeNotifier;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.main.Core;
import com.callazo.green.serviceframework.ServiceManager;

import java.net.Inet6Address;
import java.util.Arrays;

public class BACnetIPv6Connection extends BACnetIPConnectionBase implements IPSocketConnection {
    private static final CJTrace trace=new CJTrace(BACnetIPv6Connection.class);
    /**
     * Kept only until loadConfiguration reads the prefix length from the node; the overrides may
     * replace it again.
     */
    private int prefixLength = 64;
    /**
     * Holds the bare multicast address after the node is read and the port-appended form once
     * loadConfiguration finishes; attachNetworkPortObject publishes the latter.
     */
    private byte[] multicastIpAddress;
    private int multicastPort = 47808;
    /**
     * Decimal text of the address's scope id, where "0" means the Inet6Address carried none.
     */
    private String zoneIndex; //Zone Index (scope id) of the IPv6 address
    private BACnetAddress myMCAddress;

    public BACnetIPv6Connection(CoreNode connNode)
    {
        super(connNode);
        // Default, replaced from the node in loadConfiguration and possibly by the overrides.
        port = 47808;
    }

    protected void setPrefixLength(int prefixLength)
    {
        this.prefixLength = prefixLength;
    }

    @Override
    protected void loadConfiguration(CoreNode connNode) throws ConnectionException
    {
        // The base class loads first; the fields set below overwrite or add to what it reads.
        super.loadConfiguration(connNode);

        Inet6Address ipv6Address = ConnectionUtility.getInet6Address(connNode);
        multicastIpAddress = ConnectionUtility.getIpv6MulticastAddress(connNode);

        // Both addresses are required; when both are missing the message names only the IPv6
        // address.
        if (ipv6Address == null || multicastIpAddress == null)
        {
            String field = (ipv6Address == null) ? "IPv6 address " : "IPv6 multicast address ";
            throw new ConnectionInitializationException( field +"for this connection could not be determined.");
        }
        // set the required attributes from the protocol object
        ipAddress = ipv6Address.getAddress();  // Raw IPv6 Address
        this.zoneIndex = String.valueOf(ipv6Address.getScopeId()); //Zone Index
        // Derived from the node together with the raw address, so it needs ipAddress set just
        // above.
        this.prefixLength = ConnectionUtility.getPrefixLength(connNode, ipAddress);
        deviceInstance = ConnectionUtility.getDeviceInstance(connNode, deviceInstance);
        port = ConnectionUtility.getPort(connNode, port);
        networkPortInstance = connNode.getSort();
        multicastPort = ConnectionUtility.getMulticastPort(connNode, multicastPort);

        //------------------------------------------------------
        //-- validate IP address
        //------------------------------------------------------
        ConnectionUtility.validateIPv6Address(ipv6Address);

        // A link-local address needs a zone, so an address starting FE80 with scope id 0 fails
        // here, for example fe80::1 given with no %interface suffix.
        if (isLinkLocalAddress(ipAddress) && zoneIndex.equals("0"))
        {
            throw new ConnectionInitializationException("Zone index for this connection could not be determined and is required.");
        }

        disableFieldEvents = ConnectionUtility.getDisableFieldEvents(connNode, disableFieldEvents);

        CoreNetwork networkNode = ConnectionUtility.getNetworkNode(connNode, "BACnet/IPv6");
        networkNumber = networkNode.getNetworkNumber();

        // Runs after all node values are read so enabled property overrides win, and before the
        // addresses below are built so they use any overridden address and ports.
        loadOverrides();
        //------------------------------------------------------
        //-- get local address
        //------------------------------------------------------
        byte[] newAddress = CJCommUtility.addPortToIPv6Address(ipAddress, port);
        // The local address carries the prefix length as four bytes; 64 becomes 0, 0, 0, 64.
        myAddress = new BACnetAddress(0, newAddress, getPrefixAsBytes());

        // Overwrites the field with the port-appended form, used by both myMCAddress and the
        // network port object.
        multicastIpAddress = CJCommUtility.addPortToIPv6Address(multicastIpAddress, multicastPort);
        myMCAddress = new BACnetAddress(0, multicastIpAddress);

        serviceTimeout = Core.getIntProperty("connection.bacnetip.timeout", serviceTimeout);

        broadcastSender = getBroadcastStrategy(connNode);

        // Defaults to 2 when the node gives none.
        pollInterval = ConnectionUtility.getPollInterval(connNode, 2);
    }

    private boolean isLinkLocalMulticast(byte[] multicastIpAddress)
    {
        String firstSegment = CJIO.byteArrayToString(Arrays.copyOfRange(multicastIpAddress, 0, 2));
        return firstSegment.toUpperCase().equals("FF02");
    }

    private boolean isLinkLocalAddress(byte[] ipAddress)
    {
        String firstSegment = CJIO.byteArrayToString(Arrays.copyOfRange(ipAddress, 0, 2));
        return firstSegment.toUpperCase().equals("FE80");
    }

    /**
     * Packs prefixLength big-endian into four bytes: for 64 the three upper shifts give 0 and the
     * last byte 64; 128 gives 0, 0, 0, 128.
     */
    private byte[] getPrefixAsBytes ()
    {
        byte b1 = (byte)(prefixLength >> 24);
        byte b2 = (byte)(prefixLength >> 16);
        byte b3 = (byte)(prefixLength >> 8);
        byte b4 = (byte)prefixLength;

        return new byte[]{b1, b2, b3, b4};
    }

    @Override
    public void attachNetworkPortObject(BACnetServer server)
    {
        BACnetIpv6NetworkPortObject networkPort = new BACnetIpv6NetworkPortObject(networkPortInstance, getName(), deviceInstance, getProtocol().getDataLink(), isNPOWritable);
        networkPort.setPort(port);
        networkPort.setIpAddress(getIpAddress());
        networkPort.setPrefixLength(getPrefixLength());
        networkPort.setMulticastAddress(multicastIpAddress);
        // The default gateway is published as sixteen zero bytes, the unspecified IPv6 address.
        networkPort.setIpDefaultGateway(new byte[16]);
        networkPort.setApduLength(getMaxApdu());
        networkPort.setNetworkNumber(getNetworkNumber());
        networkPort.setFDAddress(getFdAddress());

        // The foreign-device address set above stays unless a host name is configured that is not
        // an IPv6 literal; then the name itself is published.
        String fdHostName = getFdHostName();
        if (fdHostName != null && !isValidIPAddress(fdHostName))
        {
            networkPort.setFDAddress(fdHostName);
        }
        else
        {
            networkPort.setFDAddress(getFdAddress());
        }

        networkPort.setFdSubscriptionLifetime(getFdInterval());
        networkPort.setBACnetIpMode(getFdMode());

        // The listener is registered with the notifier before the add notification for the same
        // port object goes out.
        networkPortListener = new MyNetworkPortListener(getName(), networkPort, server);
        NetworkPortChangeNotifier.INSTANCE.registerListener(networkPortListener);
        NetworkPortChangeNotifier.INSTANCE.sendAddNotification(networkPort);
    }

    /**
     * True when CJCommUtility.validateIPv6Address accepts the text; a CJDataValueFormatException
     * means it is not an IPv6 literal, such as a host name.
     */
    private boolean isValidIPAddress(String address)
    {
        try
        {
            CJCommUtility.validateIPv6Address(address, true);
            return true;
        }
        catch (CJDataValueFormatException e)
        {
            return false;
        }
    }

    @Override
    protected void initializeServices() throws ConnectionInitializationException
    {
        // make sure this process doesn't happen twice
        synchronized(initializationLock)
        {
            // The client service is added last, only after the stack started, so its presence
            // under this name marks a finished run and makes later calls do nothing.
            if (ServiceManager.lookupProcessor(getName() + " Client") == null)
            {
                // Thread count for the client service, from a property, falling back to the
                // Feature setting.
                int numThreads = Core.getIntProperty("bacnet.ip.threads", Feature.BacnetIPThreads.intValue());

                poll = new PollBACnetGateways(this);
                ec = new BACnetEventConsumer(this);

                boolean logBindingConflicts = StaticBindingUtility.isLogBindingConflictsEnabled();
                // NAT is not used on this connection
                boolean use_NAT = false;

                // Registered before the stack starts; start receives the same name, getName() plus
                // " Server", and the service is stopped again if start fails.
                BACnetServerServiceFactory sf = new BACnetServerServiceFactory(getName() + " Server", 1, ec,
                        getDisableFieldEvents());
                ServiceManager.addService(sf);

                // start the comm stack
                try
                {
                    // Uses the local and multicast addresses built in loadConfiguration, so that
                    // must have run first.
                    BACnetDataLinkIPv6 dataLink = new BACnetDataLinkIPv6(deviceInstance, port, myAddress, multicastPort, myMCAddress, zoneIndex, 0, true, new BACnetWhitelistSettingsImpl());
                    // create the protocol with the configured timeout and retries settings
                    myProtocol = new BACnetProtocol(getTuningParameter(TuningParameter.TIMEOUT), getTuningParameter(TuningParameter.RETRIES));

                    DeviceSimulatorStarter simulatorStarter= new DeviceSimulatorStarter();
                    // When a simulator can start it gets the data link and protocol in place of
                    // myProtocol.start; a CJException from it is only logged and setup goes on to
                    // the binding listener and client service.
                    if(simulatorStarter.canStartSimulator())
                    {
                        try{
                                // the simulator uses the multicast address as its mac address
                                String macAddressString = CJCommUtility.createMacAddressString(myMCAddress.getMacAddress(), MediaType.BACNET_IPV6, 0);
                                simulatorStarter.startConnectionWithTestDevice(networkNumber, deviceInstance, getName(), use_NAT, logBindingConflicts, dataLink, myProtocol, macAddressString);
                        }
                        catch (CJException e)
                        {
                            CJProduct.logFault("Simulator could not start", e);
                        }
                    }else {
                            myProtocol.start(getName(), dataLink, getName() + " Server", deviceInstance, networkNumber, use_NAT, logBindingConflicts, useBACnetSegmentation);
                        }

                    // Add binding conflict log
                    deviceBindingListener = new DeviceBindingListener(this);
                    deviceBindingListener.init();

                }
                catch (CommException ce)
                {
                    String msg = "Could not start protocol stack.  Reason: ";
                    if(trace.general) trace.error(msg, ce);
                    // The checked CommException is rethrown unchecked, after the protocol and the
                    // server service added above are stopped, so a later attempt starts afresh.
                    if (myProtocol != null) myProtocol.stop();
                    myProtocol = null;
                    ServiceManager.stop(getName() + " Server");
                    throw new CJRuntimeException(msg + ce.getMessage());
                }

                // Reached only when starting the stack did not throw; this is the service looked
                // up at the top.
                BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName() + " Client", numThreads, myProtocol);
                ServiceManager.addService(csf);
            }
        }
    }

    @Override
    protected void loadOverrides()
    {
        String propertyKey ="BACnetClient";

        CJProperties p = Core.getProperties();

        // Overrides apply only when this property is true; each key falls back to the current
        // value, so an absent key changes nothing.
        boolean useOverridesProperty = p.getBooleanProperty(propertyKey + ".useoverrides", false);

        if (useOverridesProperty)
        {
            deviceInstance = p.getIntProperty(propertyKey + ".deviceinstance", deviceInstance);
            networkPortInstance = p.getIntProperty(propertyKey + ".networkportinstance", networkPortInstance);
            port = p.getIntProperty(propertyKey + ".port", port);
            networkNumber = p.getIntProperty(propertyKey + ".ipnetwork", networkNumber);
            multicastPort = p.getIntProperty(propertyKey + ".multicastport", multicastPort);
            prefixLength = p.getIntProperty(propertyKey + ".prefixlength", prefixLength);

            String ipAddressString = p.getProperty(propertyKey + ".ipv6address", "");
            // An empty string skips the conversion and leaves the address read from the node.
            if (!ipAddressString.equals(""))
            {
                try
                {
                    ipAddress = CommUtility.convertIpv6Address(ipAddressString);
                }
                catch (CJException e)
                {
                    // bad config info - keep the default
                }
            }

            String mcIpAddressString = p.getProperty(propertyKey + ".multicastipaddress", "");
            if (!mcIpAddressString.equals(""))
            {
                try
                {
                    multicastIpAddress = CommUtility.convertIpv6Address(mcIpAddressString);
                }
                catch (CJException e)
                {
                    // bad config info - keep the default
                }
            }
        }
    }

    public int getPrefixLength()
    {
        return prefixLength;
    }

    @Override
    protected Address getIPAddressFromNode(CoreNode node) throws ConnectionException
    {
        // The media type comes from the parent, so the node needs one; only a router node on a
        // BACnet/IPv6 network passes the check.
        CoreNode parent = node.getParent();
        MediaType mediaType = MediaType.fromString(parent.getAttribute(CoreNodeConstants.MEDIA_TYPE));
        // 233: router node type
        if(node.getNodeType() != 233 || mediaType != MediaType.BACNET_IPV6)
            throw new ConnectionException("Can't get IPv6 Address for " + node+". The given node must be a router and exist on an IPv6 network.");
        try
        {
            return StaticBindingUtility.getBACnetAddress(node);
        }
        catch (CJException e)
        {
            // A lookup CJException is rewrapped as ConnectionException with the node and the cause
            // in the message.
            throw new ConnectionException("Cannot get IPv6 Address for "+node+". Error was " + e);
        }
    }
}
