/*
 * Sends BACnet discovery broadcasts on one network and turns the replies into ALCDevice entries on
 * a queue. The constructor checks the connection and registers this object as a stack listener on
 * both the network and application layers. sendBroadcast sends a router port info request and a
 * Who-Is, and the replies arrive later through stackEvent, which hands each one to a handler by
 * event type. The handlers filter by network, configuration and model, report rejections and
 * progress through an optional ProblemReporter, and offer accepted devices to deviceQ, which
 * callers drain with pollDeviceQueue. Port-info replies rejected for their home network are parked
 * in mismatchedPortInfoDevices so that a later I_AM with the same instance can take over their
 * router data.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.PrefixedTraceFacade;
import com.callazo.green.discovery.bacnet.progress.DiscoveryInfo;
import com.callazo.green.discovery.bacnet.progress.DiscoveryInfoImpl;
import com.callazo.green.discovery.bacnet.progress.DiscoveryProblem;
import com.callazo.green.discovery.bacnet.progress.DiscoveryProblemImpl;
import com.callazo.green.discovery.bacnet.progress.ProblemReporter;
import com.callazo.green.discovery.bacnet.progress.Reason;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Broadcaster implements StackListener
{

    private Connection connection;
    private int myNetwork;
    /**
     * Filled from stack event callbacks and drained by pollDeviceQueue, so producer and consumer
     * can run on different threads; created without a capacity, the queue is unbounded in
     * practice.
     */
    private BlockingQueue<ALCDevice> deviceQ = new LinkedBlockingQueue<ALCDevice>();
    private boolean isTopLevelNet;
    private ProblemReporter globalReporter;
    /**
     * When non-null and myNetwork is -1, only routers whose MAC string starts with this text are
     * reported as found IP routers.
     */
    private String monitoredIPAddress = null;
    private volatile PrefixedTraceFacade tracer;


    /**
     * Keyed by the device instance string; entries are added by port-info replies rejected for the
     * wrong home network and removed by the I_AM with the same instance.
     */
    private Map<String, ALCDevice> mismatchedPortInfoDevices = new HashMap<String,ALCDevice>();

    public Broadcaster(Connection connection, DiscoveryKey netKey, PrefixedTraceFacade tracer) throws ConnectionException
    {
        this.connection = connection;
        myNetwork = netKey.getNetworkNumber();
        isTopLevelNet = netKey.isTopLevelIpNetwork();
        this.tracer = tracer;
        // Throws ConnectionException for a NoConnect connection and starts any connection that is
        // not CONNECTED before listeners are set up.
        validateConnection();
        registerStackListeners();
    }

    private void validateConnection() throws ConnectionException
    {
        if (connection instanceof NoConnectConnection)
            throw new ConnectionException("Cannot use a NoConnect connection");
        
        // Any state other than CONNECTED, not just STOPPED, triggers a start.
        if (connection.getState()!=Connection.CONNECTED)
        {
            connection.start(false);
            registerStackListeners();
        }

        registerStackListeners();
    }

    private void registerStackListeners()
    {
        // Assumes the request processor is a BACnetClientRequestProcessor; any other type fails
        // here with ClassCastException.
        BACnetProtocol protocol = ((BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor()).getProtocol();
        protocol.getNetLayer().registerStackListener(this);
        protocol.getAppLayer().registerStackListener(this);

    }

    void registerIPAddress(String ipAddress)
    {
        monitoredIPAddress = ipAddress;
    }

    void unregisterIPAddress()
    {
        monitoredIPAddress = null;
    }

    /**
     * Validates the connection again on every call, so a connection stopped since construction is
     * started again before sending.
     */
    void sendBroadcast() throws ConnectionException
    {
        validateConnection();
        BACnetClientHelper helper = ((BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor()).getClientHelper();
        // Fixed to true, so sendRequestRouterInfo always takes its branch that targets myNetwork
        // rather than the -1 global form.
        boolean isLocal = true;

        sendRequestRouterInfo(helper, isLocal, myNetwork);        
        sendWhoIsDevice(helper);
    }

    public void sendWhoIsRouter(ALCDevice device) throws ConnectionException
    {
        validateConnection();
        BACnetClientHelper helper = ((BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor()).getClientHelper();
        helper.sendWhoIsRouter(device.bacnetAddress, -1);
    }

    private void sendWhoIsDevice(BACnetClientHelper helper)
    {
        helper.sendWhoIs(myNetwork, -1, -1);
        tracer.traceDetail("Sent WHO_IS with parameters Network=" + myNetwork + ". Low DevId=-1. High DevId=-1.");
    }

    private void sendRequestRouterInfo(BACnetClientHelper helper, boolean isLocal, int net)
    {
        if (isLocal)
        {
            helper.sendRequestRouterPortInfo(net);
            tracer.traceDetail("Sent NETWORK_TOPOLOGY request to the network " + net);
            reportInfo(net, "Searching_for_Routers_on_Network");
        }
        else
        {
            helper.sendRequestRouterPortInfo(-1);
            tracer.traceDetail("Sent NETWORK_TOPOLOGY request to the network -1 (global broadcast)");
        }
    }

    /**
     * Accepts the local network 0 as well as myNetwork; with myNetwork 5, networks 5 and 0 pass
     * and 3 fails.
     */
    private boolean isCorrectNetwork(int testNet)
    {
        if (testNet==myNetwork)
            return true;
        if (testNet==0)
            return true;
        return false;
    }

    // 8 = router port info response, 7 = I_AM, 2 = I_AM_ROUTER
    public void stackEvent(int type, Object argument)
    {
        // Any other event type is ignored.
        if (type==8)
            process_RESPONSE_ROUTER_PORT_INFO(argument);
        else if (type==7)
            process_I_AM(argument);
        else if (type==2)
            process_I_AM_ROUTER(argument);
    }

    /**
     * Builds a router entry on myNetwork from the announcing MAC, with instance -1, and a routing
     * map holding only the announced network as MS_TP on port 1; the entry is queued with no
     * network or instance filtering.
     */
    private void process_I_AM_ROUTER(Object argument)
    {
        BACnetRouterAddress raddr = (BACnetRouterAddress) argument;
        BACnetAddress address = new BACnetAddress(myNetwork, raddr.getMacAddress());
        ALCDevice device = new ALCDevice(address, -1, connection.getType());
        device.isRouter = true;
        device.rotaryAddress = null;
        // A one-byte MAC is copied as the rotary address; a longer MAC leaves rotaryAddress null.
        if(address.getMacAddress().length == 1)
        {
            device.rotaryAddress = device.getMacAddressToString();
        }
        device.createdByEvent = 2;

        Map<Integer, NetworkInfo> routingNets = new HashMap<Integer, NetworkInfo>();
        NetworkInfo ni = new NetworkInfo(raddr.getNetwork(), MediaType.MS_TP, 1, 0, 0);
        routingNets.put(raddr.getNetwork(), ni);
        device.setRoutingNetsMap(routingNets);
        device.deviceType.setDeviceType("", "");
        deviceQ.offer(device);
    }

    private void process_I_AM(Object argument)
    {
        BACnetAddressBinding binding = (BACnetAddressBinding) argument;
        BACnetAddress address = binding.getAddress();
        // Bindings on network -1 are dropped before any device is built or reported.
        if (address.getNetwork()==-1)
            return;
        ALCDevice myDevice = new ALCDevice(address, binding.getDevid(), connection.getType());
        myDevice.rotaryAddress = null;                //will set it later
        myDevice.createdByEvent = 7;

        // The network check comes before the unconfigured check, so I_AMs from other networks are
        // dropped silently without a rejection report.
        if (!isCorrectNetwork(address.getNetwork()))
            return;

        // Instance -1 is reported as UNCONFIGURED_DEVICE and never queued.
        if (myDevice.devInstance==-1)
        {
            reportRejectedDevice(myDevice, Reason.UNCONFIGURED_DEVICE);
            return;
        }

        myDevice.setVendorId(binding.getVendorId());

        tracer.traceDetail("Received I_AM from BACnet device " + myDevice);
        // Drops a device when isOurDevice() is true, the network is 0 and the MAC is longer than
        // one byte.
        if (myDevice.isOurDevice() && address.getNetwork() == 0 && myDevice.macAddress.length > 1)
        {
            tracer.traceDetail("Discarding device: " + myDevice + " because not " +
                    "of the correct vendor identifier and on the local network and on the IP network.");
            return;
        }

        if(myDevice.macAddress.length == 1)
        {
            myDevice.rotaryAddress = myDevice.getMacAddressToString();
        }
        
        //We will add device to StaticBindings only if NAT is enabled
        if (StaticBindingUtility.isNatEnabled() )
        {
            // A failed binding is only traced; the device is still queued below.
            try
            {
                StaticBindingUtility.addDeviceBinding(connection.getClientService(), BACnet.intToString(BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, myDevice.devInstance)),
                    address.getNetwork(), address.getMacAddress());
            }
            catch(CJException e)
            {
                tracer.traceError("Binding (" + binding + ") could not be added to static binding table. ", e);  //this is non fatal
            }
        }
        // Runs before the offer so the queued device already carries router data taken from a
        // parked port-info reply with the same instance.
        checkForMismatchedPortInfoDevices(myDevice);
        deviceQ.offer(myDevice);
    }

    private void process_RESPONSE_ROUTER_PORT_INFO(Object argument)
    {
        ALCRouterInfo routerInfo = (ALCRouterInfo) argument;
        BACnetAddress address = routerInfo.getHomeAddress();

        int deviceInstance = routerInfo.getDeviceInstance();
        // The instance part of the object id decides configuration; an unassigned one is reported
        // through the router-info overload, which also records myNetwork.
        if (BACnet.getObjidInstance(deviceInstance)==-1)     //not assigned
        {
            reportRejectedDevice(routerInfo, Reason.UNCONFIGURED_DEVICE);
            return;
        }                    
        ALCDevice device = new ALCDevice(address, deviceInstance, connection.getType());

        device.isRouter = true;
        // Starts from the router's rotary address; the port loop below can replace it with the MAC
        // string.
        device.rotaryAddress =  String.valueOf(routerInfo.getRotaryAddress());

        device.devSerialNumber = routerInfo.getSerialNumber();
        device.deviceType.setDeviceType("", routerInfo.getModelName());
        device.modelName = routerInfo.getModelName();
        device.setVendorId(routerInfo.getDeviceVendorId());
        device.createdByEvent = 8;

        // In the global case, routers are reported as info before the model and network filters
        // below, so unsupported routers still show up in that report.
        if (myNetwork==-1){
          if( monitoredIPAddress == null )
          {
            reportFoundIPRouter(device);
          }
          else
          {
            // Only report on the specific monitoredIPAddress
            if( device.getMacAddressToString().startsWith( monitoredIPAddress ) )
              reportFoundIPRouter(device);
          }
        }

        // Unsupported models are only traced, not reported through the reporter.
        if(!device.isSupportedDevice())
        {
            tracer.traceDetail("Rejecting discovered device. Model " + device.modelName + " is not supported.");
            return;
        }

        boolean isRouterToCorrectNet = false;
        boolean hasRoutingPorts = false;
        List portInfoList = routerInfo.getPortInfoList();
        Map<Integer, NetworkInfo> routingNets = new HashMap<Integer, NetworkInfo>();

        int routingPorts = 0;

        // Routing ports fill routingNets and the correct-network flag; non-routing ports only copy
        // media and IP settings when their address is the home address. Every port can then set
        // the rotary address and record a conflict.
        for (Object obj : portInfoList)
        {
            ALCRouterInfo.PortInfo portInfo = (ALCRouterInfo.PortInfo) obj;
            if (portInfo.isPortRouting())
            {
                // processPortInfo ORs its result into the flag, so once any routing port reaches a
                // correct network it stays true.
                isRouterToCorrectNet = processPortInfo(address, portInfo, device, routingNets, isRouterToCorrectNet);
                hasRoutingPorts = true;
                routingPorts++;
            }
            else
            {
                testAddressAndSetParams(address, device, portInfo);
            }

            // A port at the home address with port identifier 2 and datalink type 3 makes the MAC
            // string the rotary address.
            if(address.equals(portInfo.getBACnetAddress()) &&
                    portInfo.getPortIdentifier()==2 &&
                    portInfo.getDatalinkType() == 3)
            {
                device.rotaryAddress = device.getMacAddressToString();
            }

            if(portInfo.hasConflict())
            {
                device.addNetConflict(portInfo);
            }
        }

        device.setRoutingNetsMap(routingNets);

        // isRouter is cleared when the reply says not a router or the device definition says it is
        // not a BACnet router; a missing definition leaves it true and is only traced.
        if(!routerInfo.isRouter()){
            device.isRouter = false;
        }
        else
        {
            try
            {
                DeviceDefinition dd = DeviceDefinition.getDefinitionForModelName(device.modelName, DeviceDefinition.getVendorFromId(routerInfo.getDeviceVendorId()));
                if( !dd.isBacnetRouter() )
                  device.isRouter = false;
            }
            catch(CoreNotFoundException e)
            {
              tracer.traceDetail("Found discovered device without device definition. Model name is " + device.modelName + ". ");
            }
        }

        // A router whose home network is not myNetwork is reported as WRONG_HOME_NETWORK and
        // dropped; it is also parked when its home network appears on a port other than 1.
        if (!isOnMyNetwork(device))
        {
            if(isHomeNetworkOnAlternatePort(device))
            {
                mismatchedPortInfoDevices.put(device.getDeviceInstance(), device);
            }
            reportRejectedDevice(routerInfo, Reason.WRONG_HOME_NETWORK);
            return;
        }

        tracer.traceDetail("Received NETWORK_TOPOLOGY reply from a BACnet router " + device);

        // Reaching this line means isOnMyNetwork(device) already holds, so the condition is true
        // for every reply that gets here.
        if (isRouterToCorrectNet || !hasRoutingPorts || isOnMyNetwork(device) || isTopLevelNet)
        {

            tracer.traceDetail("Accepted NETWORK_TOPOLOGY reply from a BACnet router " + device);

            deviceQ.offer(device);
        }
    }

    /**
     * Only the port whose address equals the router's home address sets the media type; for
     * BACNET_IP it also sets the subnet mask and gateway as address strings.
     */
    private void testAddressAndSetParams(BACnetAddress address, ALCDevice device, ALCRouterInfo.PortInfo portInfo)
    {
        if(address.equals(portInfo.getBACnetAddress()))
        {
            device.mediaType = portInfo.getMediaType();
            if(device.mediaType == MediaType.BACNET_IP)
            {
                device.subnetMask = CJCommUtility.createIPAddressString(portInfo.getSubnetMask());
                device.defGatewayIpAddress = CJCommUtility.createIPAddressString(portInfo.getDefaultGateway());
            }
        }
    }

    /**
     * Emits three info messages on the device's network: network number formatted to width 5 by
     * CJIO.formatToLength with MAC and model, then instance and serial number, then a newline as a
     * separator.
     */
    private void reportFoundIPRouter(ALCDevice device)
    {
      StringBuffer buf;
      buf = new StringBuffer();
      buf.append( CJIO.formatToLength(String.valueOf(device.net),5,false) );
      buf.append(":");
      buf.append( device.getMacAddressToString() );
      buf.append(" ");
      buf.append( device.modelName );
      reportInfo(device.net, buf.toString() );
      buf = new StringBuffer();
      buf.append( "instance=" );
      buf.append( device.devInstance );
      buf.append( " serial number=" );
      buf.append( device.devSerialNumber );
      reportInfo(device.net, buf.toString() );
      reportInfo(device.net, "\n");
    }

    private boolean isOnMyNetwork(ALCDevice device)
    {
        if(device.net == myNetwork)
            return true;
        return false;
    }

    /**
     * Records one NetworkInfo per routing network, keyed by that network, so a later port routing
     * to the same network replaces an earlier one.
     */
    private boolean processPortInfo(BACnetAddress address, ALCRouterInfo.PortInfo portInfo, ALCDevice device, Map<Integer, NetworkInfo> routingNets, boolean routerToCorrectNet)
    {
        testAddressAndSetParams(address, device, portInfo);

        // Takes the first MAC byte, so an empty MAC throws here; 47808, the standard BACnet/IP UDP
        // port, is passed to getPortFromIPAddress along with the MAC.
        NetworkInfo ni = new NetworkInfo(portInfo.getRoutingNet(),
                portInfo.getMediaType(), portInfo.getPortIdentifier(),
                portInfo.getBACnetAddress().getMacAddress()[0],
                CJCommUtility.getPortFromIPAddress(portInfo.getBACnetAddress().getMacAddress(), 47808));
        routingNets.put(portInfo.getRoutingNet(), ni);
        routerToCorrectNet = routerToCorrectNet || isCorrectNetwork(portInfo.getRoutingNet());
        return routerToCorrectNet;
    }

    /**
     * Copies isRouter and deviceType from the parked router, then rebuilds its routing map: an
     * entry with the I_AM device's MAC and the parked home network is renumbered to the I_AM
     * device's network, e.g. home 20 and I_AM on 5 turns entry 20 into 5, while other entries are
     * copied unchanged.
     */
    private void checkForMismatchedPortInfoDevices(ALCDevice myDevice) {
        String devInstanceKey = myDevice.getDeviceInstance();
        if(mismatchedPortInfoDevices.containsKey(devInstanceKey))
        {
            ALCDevice mismatchedDevice = mismatchedPortInfoDevices.get(devInstanceKey);

            myDevice.isRouter = mismatchedDevice.isRouter;
            myDevice.deviceType = mismatchedDevice.deviceType;

            Map<Integer, NetworkInfo> mismatchedRoutingNetsMap = mismatchedDevice.getRoutingNetsMap();
            Map<Integer, NetworkInfo> newRoutingNetsMap = new HashMap<Integer, NetworkInfo>();

            int homeNetwork = mismatchedDevice.net;
            // With a null map or home network 0, only isRouter and deviceType are copied.
            if(mismatchedRoutingNetsMap != null && homeNetwork!=0)
            {
                for (Map.Entry<Integer, NetworkInfo> entry : mismatchedRoutingNetsMap.entrySet())
                {
                    NetworkInfo info = entry.getValue();
                    try
                    {
                        if(info.getMacAddress().equals(myDevice.getMacAddress()) && info.getNetworkNumber() == homeNetwork)
                        {
                            NetworkInfo newInfo = new NetworkInfo(myDevice.net, info.getMediaType(),
                                    info.getPortIdentifier(),
                                    info.getMac(), info.getUdpPort());

                            newRoutingNetsMap.put(newInfo.getNetworkNumber(), newInfo);
                            tracer.traceDetail("Updating network number in routing network map for device instance (" +myDevice.getDeviceInstance() + ") to " + newInfo.getNetworkNumber());
                        }
                        else
                        {
                            newRoutingNetsMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                    catch(CJException e)
                    {
                        tracer.traceError("Unable to retrieve Mac address for device instance (" +myDevice.getDeviceInstance() + ") during network routing check. ", e);
                    }

                }
                // An empty rebuilt map keeps the device's existing routing map.
                if(newRoutingNetsMap.size()>0)
                    myDevice.setRoutingNetsMap(newRoutingNetsMap);
            }
            // Removed whether or not the map was rebuilt, so each parked entry is used at most
            // once.
            mismatchedPortInfoDevices.remove(devInstanceKey);
        }
    }

    /**
     * True when some routing entry carries the home network on a port whose identifier is not 1;
     * home 20 with {20: port 2} gives true, with {20: port 1} false; home 0 or a null map gives
     * false.
     */
    private boolean isHomeNetworkOnAlternatePort(ALCDevice myDevice) {

        boolean result = false;
        Map<Integer, NetworkInfo> myDeviceRoutingNetsMap = myDevice.getRoutingNetsMap();
        int homeNetwork = myDevice.net;
        if(myDeviceRoutingNetsMap != null && homeNetwork!=0)
        {
            for (Map.Entry<Integer, NetworkInfo> entry : myDeviceRoutingNetsMap.entrySet())
            {
                NetworkInfo info = entry.getValue();
                if( (info.getNetworkNumber() == homeNetwork) && !(info.getPortIdentifier() == 1) )
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    //returns null on timeout
    protected ALCDevice pollDeviceQueue() throws InterruptedException
    {
        // The 200 ms wait bounds how long each call blocks, so callers poll in a loop.
        return deviceQ.poll(200, TimeUnit.MILLISECONDS);
    }

    /**
     * With the connection STOPPED it returns at once, leaving listeners registered and queued
     * devices in place; otherwise it unregisters from both layers and then clears the queue.
     */
    void cleanUp()
    {
        if (connection.getState()==Connection.STOPPED)
            return;

        ((BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor()).getProtocol().getAppLayer().unregisterStackListener(this);
        ((BACnetClientRequestProcessor)connection.getClientService().getRequestProcessor()).getProtocol().getNetLayer().unregisterStackListener(this);
        deviceQ.clear();
    }

    /**
     * With no reporter set, all rejection and info reports, and their trace lines, are skipped.
     */
    protected void setReporter(ProblemReporter reporter)
    {
        globalReporter = reporter;
    }

    /**
     * This overload builds the problem from the router reply plus myNetwork; the ALCDevice
     * overload below passes only the device.
     */
    private void reportRejectedDevice(ALCRouterInfo routerInfo, Reason reason)
    {
        if (globalReporter!=null){
            DiscoveryProblem discoveryProblem = new DiscoveryProblemImpl(reason, routerInfo, myNetwork);

            globalReporter.report(discoveryProblem);

            tracer.traceDetail("Rejecting discovered device " + discoveryProblem);
        }
    }

    private void reportRejectedDevice(ALCDevice device, Reason reason)
    {
        if (globalReporter!=null){
            DiscoveryProblem discoveryProblem = new DiscoveryProblemImpl(reason, device);

            globalReporter.report(discoveryProblem);

            tracer.traceDetail("Rejecting discovered device " + discoveryProblem);
        }
    }

    private void reportInfo(int network, String msg)
    {
        if (globalReporter!=null){
           DiscoveryInfo info = new DiscoveryInfoImpl(network, msg);
           globalReporter.reportInfo(info);
        }
    }
}
