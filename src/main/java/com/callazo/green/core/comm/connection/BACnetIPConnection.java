/*
 * Sets up a BACnet/IP connection: loadConfiguration reads IP address, subnet mask, port, device
 * instance and network number from the connection node. Property overrides can replace them, and
 * these values then build the local BACnetAddress. initializeServices, which needs that address
 * and port, registers a server service, then starts either a real protocol stack or a device
 * simulator on a UDP data link, then a device binding listener and finally a client service.
 * attachNetworkPortObject publishes the same settings as a BACnet network port object and
 * registers a listener for its changes.
 */
package com.callazo.green.core.comm.connection;

import com.codahale.metrics.MetricRegistry;
import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkManager;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.comm.DeviceBindingListener;
import com.callazo.green.core.comm.PollBACnetGateways;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.netport.BACnetIpv4NetworkPortObject;
import com.callazo.green.core.comm.connection.netport.MyNetworkPortListener;
import com.callazo.green.core.comm.connection.netport.NetworkPortChangeNotifier;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.main.Core;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.List;

public class BACnetIPConnection extends BACnetIPConnectionBase implements IPSocketConnection
{
	private static final CJTrace trace = new CJTrace(BACnetIPConnection.class);
	/**
	 * Static, so a single registry is shared by all instances; each protocol stack registers its
	 * statistics here under a name built from its IP address and port.
	 */
	public static MetricRegistry metricRegistry = new MetricRegistry();

	/**
	 * Read from the node, possibly replaced by an override, and stored inside myAddress together
	 * with the IP address and port.
	 */
	private byte[] subnetMask;

	public BACnetIPConnection(CoreNode connNode){
		super(connNode);
	}

    protected void setSubnetMask(byte[] subnetMask)
    {
        this.subnetMask = subnetMask;
    }

	/**
	 * Node values are read first, then loadOverrides may replace device instance, port, network
	 * number, mask and IP before myAddress is built, so overrides reach the address. The null
	 * check on ipAddress comes before overrides, so an override cannot make up for a missing IP.
	 */
	protected void loadConfiguration(CoreNode connNode) throws ConnectionException{
		super.loadConfiguration(connNode);

		deviceInstance = ConnectionUtility.getDeviceInstance(connNode,deviceInstance);

        ipAddress = ConnectionUtility.getIpAddress(connNode);
        subnetMask = ConnectionUtility.getSubnetMask(connNode, ipAddress);
		port = ConnectionUtility.getPort(connNode,port);
        // The network port object instance is taken from the node's sort value.
        networkPortInstance = connNode.getSort();

        
        if(ipAddress == null)
            throw new ConnectionInitializationException("IP address for this connection could not be determined.");
        ConnectionUtility.validateIPAddress(ipAddress);

        disableFieldEvents = ConnectionUtility.getDisableFieldEvents(connNode,disableFieldEvents);

        CoreNetwork networkNode = ConnectionUtility.getNetworkNode(connNode, "BACnet/IP");
		networkNumber = networkNode.getNetworkNumber();

        loadOverrides();

		// The port is appended to the IP bytes to form the MAC part of the address; network 0
		// marks the local network.
		byte[] newAddress = CJCommUtility.addPortToIPAddress(ipAddress, port);
		myAddress = new BACnetAddress (0,newAddress, subnetMask);

		// The property replaces the inherited serviceTimeout only when it is set.
		serviceTimeout = Core.getIntProperty("connection.bacnetip.timeout", serviceTimeout);
		
		broadcastSender = getBroadcastStrategy(connNode);
        // A poll interval of 2 is used when the node gives none.
        pollInterval = ConnectionUtility.getPollInterval(connNode, 2);
	}

    /**
     * Builds the network port object from values fixed by loadConfiguration, registers the change
     * listener, and only then sends the add notification for the new port.
     */
    @Override
    public void attachNetworkPortObject(BACnetServer server){
        BACnetIpv4NetworkPortObject networkPort = new BACnetIpv4NetworkPortObject(networkPortInstance, getName(), isNPOWritable);
        networkPort.setPort(port);
        networkPort.setIpAddress(getIpAddress());
        networkPort.setIpSubnetMask(getSubnetMask());
        networkPort.setIpDefaultGateway(new byte[4]);//Need to get this from the properties
        networkPort.setNetworkNumber(getNetworkNumber());
        networkPort.setApduLength(getMaxApdu());
        networkPort.setBACnetIpMode(getFdMode());
        String fdHostName = getFdHostName();
        // A foreign device host given as a name, not an IP literal, is passed through as is; when
        // it is null or already an IP address, the resolved address from getFdAddress is used.
        if(fdHostName != null && !isValidIPAddress(fdHostName))
            networkPort.setFDAddress(fdHostName);
        else
            networkPort.setFDAddress(getFdAddress());
        networkPort.setFdSubscriptionLifetime(getFdInterval());
        networkPortListener = new MyNetworkPortListener(getName(), networkPort, server);
        NetworkPortChangeNotifier.INSTANCE.registerListener(networkPortListener);
        NetworkPortChangeNotifier.INSTANCE.sendAddNotification(networkPort);
    }


    /**
     * Returns false instead of throwing when the string fails IP format validation.
     */
    private boolean isValidIPAddress(String address){
        try {
            CJCommUtility.validateIpAddress(address, true);
            return true;
        } catch (CJDataValueFormatException e) {
            return false;
        }
    }

    private void setupIPAddressOnTestDevice()
    {
        try 
        {
            try(CoreDataSession tempSession = CoreDataSession.open(5))
            {
                List<CoreEquipmentNode> listDrivers = CoreEquipmentNode.getAllDeviceInstances(tempSession);

                for (CoreEquipmentNode driver : listDrivers)
                {
                    CoreNode device = driver.findMyDevice();
                    if (device instanceof CoreBACnetHWDevice)
                    {
                        int deviceNum = ((CoreHWDevice)device).getDeviceNumber();
                        if (deviceNum == this.deviceInstance)
                        {
                            try
                            {
                                String mac = CJCommUtility.createMacAddressString(getMyAddress().getMacAddress(), MediaType.BACNET_IP, 47808);

                                System.out.println("Set MAC_ADDRESS = "+mac);

                                ((CoreBACnetHWDevice) device).setAttribute(CoreNode.MAC_ADDRESS, mac);
                            } 
                            catch (CJException e)
                            {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }

                if (tempSession.hasModifiedNode())
                    tempSession.commit();
            }
        } catch (CoreDatabaseException e) {
            // do nothing
        }
    }

	/**
	 * Runs under initializationLock, so concurrent callers are serialized. Registering the client
	 * service is the last step, so finding it by name means initialization already succeeded.
	 */
	protected void initializeServices() throws ConnectionInitializationException{
		synchronized(initializationLock){
			if (ServiceManager.lookupProcessor(getName()+" Client") == null){
				// Thread count for the client service comes from a property, defaulting to the
				// feature setting.
				int numThreads = Core.getIntProperty("bacnet.ip.threads", Feature.BacnetIPThreads.intValue());

				poll = new PollBACnetGateways(this);
				ec = new BACnetEventConsumer(this);
                boolean logBindingConflicts = StaticBindingUtility.isLogBindingConflictsEnabled();
                boolean use_NAT = StaticBindingUtility.isNatEnabled();

				// The server service is registered before the stack starts because the stack is
				// started with this same service name.
				BACnetServerServiceFactory sf = new BACnetServerServiceFactory(getName()+" Server", 1, ec, getDisableFieldEvents());
				ServiceManager.addService(sf);

				try{
                    BACnetDataLinkIP dataLink = new BACnetDataLinkIP(port, myAddress);

                    String ipAddrString = CJCommUtility.createSimpleMacAddressString(myAddress.getMacAddress(), MediaType.BACNET_IP);
                    // Combining the IP string with the port keeps metrics apart for connections
                    // that share an IP address but use different ports.
                    String statisticName = "webctrl_ipv4_" + ipAddrString + "_" + port;
                    // Timeout and retry counts come from the connection's tuning parameters.
                    myProtocol = new BACnetProtocol(getTuningParameter(TuningParameter.TIMEOUT),getTuningParameter(TuningParameter.RETRIES),
                                                     false, 0, 255, new BACnetDataLinkManager(),
                                                     new StatisticsFactory(statisticName, metricRegistry));

                    DeviceSimulatorStarter simulatorStarter = new DeviceSimulatorStarter();

                    // Exactly one of the two paths starts the stack. A simulator failure is only
                    // logged, so the client service is still registered afterwards.
                    if (simulatorStarter.canStartSimulator())
                    {
                        try 
                        {
                            String macAddressString = CJCommUtility.createMacAddressString(getMyAddress().getMacAddress(), MediaType.BACNET_IP, 47808);
                            simulatorStarter.startConnectionWithTestDevice(networkNumber, deviceInstance, getName(),
                                                                                   use_NAT, logBindingConflicts, dataLink, myProtocol, macAddressString);
                        } 
                        catch (CJException e) 
                        {
                            CJProduct.logFault("Simulator could not start", e);
                        }
                    } else {
                        myProtocol.start(getName(), dataLink, getName() + " Server", deviceInstance,
                                             networkNumber, use_NAT, logBindingConflicts, useBACnetSegmentation);
                    }

                    // Created after the stack is started.
                    deviceBindingListener = new DeviceBindingListener(this);
                    deviceBindingListener.init();
                }catch (CJException ce){
					String msg = "Could not start protocol stack.  Reason: ";
					if (trace.general) trace.error(msg, ce);
					// A stack that fails to start becomes an unchecked exception, and the client
					// service is never registered, so a later call tries again. The protocol and
					// the server service are stopped first, so that attempt starts afresh.
					if (myProtocol != null) myProtocol.stop();
					myProtocol = null;
					ServiceManager.stop(getName()+" Server");
					throw new CJRuntimeException(msg + ce.getMessage());
				}

				// The client service sends its requests through the protocol started above.
				BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName()+" Client",
                                                                                numThreads, myProtocol);
				ServiceManager.addService(csf);
			}
		}
	}

    /**
     * Applies only when BACnetClient.useoverrides is true. Each numeric property keeps the current
     * value when absent, and an empty or unparseable mask or IP string leaves the configured value
     * in place.
     */
    protected void loadOverrides(){
    	String propertyKey = "BACnetClient";
    	CJProperties p = Core.getProperties();

    	boolean useOverridesProperty = p.getBooleanProperty(propertyKey + ".useoverrides", false);
    	
    	if (useOverridesProperty){	
    		deviceInstance = p.getIntProperty(propertyKey+".deviceinstance", deviceInstance);
    		networkPortInstance = p.getIntProperty(propertyKey+".networkportinstance", networkPortInstance);
    		port = p.getIntProperty(propertyKey+".port", port);
    		networkNumber = p.getIntProperty(propertyKey+".ipnetwork", networkNumber);
        	String subnetMaskString = p.getProperty(propertyKey + ".subnetmask", "");
        	if (!subnetMaskString.equals("")){
                try{
                    subnetMask = CommUtility.convertIpAddress(subnetMaskString);
                }catch(CJException e){
                    // keep the configured subnet mask
                }
            }
        	
        	String ipAddressString = p.getProperty(propertyKey + ".ipaddress", "");
        	if (!ipAddressString.equals("")){
                try{
                    ipAddress = CommUtility.convertIpAddress(ipAddressString);
                }catch(CJException e){
                    // keep the configured ip address
                }
            }
    	}
    }

    public byte[] getSubnetMask()
    {
        return subnetMask;
    }

    /**
     * Accepts only nodes of type 233 whose parent's media type is BACnet/IP; other nodes, and any
     * CJException while reading the address, end in a ConnectionException.
     */
    protected Address getIPAddressFromNode(CoreNode node) throws ConnectionException
    {
        CoreNode parent = node.getParent();
        MediaType mediaType = MediaType.fromString(parent.getAttribute(CoreNodeConstants.MEDIA_TYPE));
        Address address = null;

        if(node.getNodeType() == 233 && mediaType == MediaType.BACNET_IP)
        {
            try
            {
                address = StaticBindingUtility.getBACnetAddress(node);
            } 
            catch (CJException e)
            {
                throw new ConnectionException("Cannot get IP Address for " + node + ". Error was "+e);
            }
        }
        else
        {
            throw new ConnectionException("Can't get IP Address for " + node + ". The given node must be a router and exist on an IP network.");
        }
        return address;
    }
}
