package com.callazo.green.discovery.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.bacnet.discovery.LanguageHelper;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.field.GatewaySourceFile;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.core.utility.MediaTypeUtility;
import com.callazo.green.core.utility.PrefixedTraceFacade;
import com.callazo.green.core.utility.ScreenFileHelper;
import com.callazo.green.discovery.bacnet.progress.DiscoveryProblemImpl;
import com.callazo.green.discovery.bacnet.progress.ProblemReporter;
import com.callazo.green.discovery.bacnet.progress.Reason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetworkBuilder
{
    private static final String DISCOVERED_DEVICE_ROUTER_CLONE = "/defs/core/autodiscoveryclones/bacnet_device_router";
    private static final String DISCOVERED_DEVICE_CLONE = "/defs/core/autodiscoveryclones/bacnet_device";
    private static final String DISCOVERED_NETWORK_CLONE = "/defs/core/autodiscoveryclones/bacnet_network";

    private static final String EQ_REF_NAME_PREFIX = "#eq_";
    private static final String BACNET_EQUIP_CLONE_PATH = "/defs/master/bacnet/new_equipment";

    private static final String DEVICE_LOCATION = "Device Location";
    private static final String UNKNOWN = "Unknown";

    private CoreDataSession session;
    private PrefixedTraceFacade tracer;
    private CoreNode site;
    private String connectionPath;
    private int myNet;
    private boolean isNetZeroMyNet;
    private AuditLog audit;
    private DiscoveryKey netKey;
    //A reporter for errors.
    private ProblemReporter reporter = null;

    public NetworkBuilder(CoreDataSession session, String connectionPath, boolean isNetZeroMyNet,
                          DiscoveryKey netKey, PrefixedTraceFacade tracer, AuditLog audit) throws CoreNotFoundException
    {
        this.session = session;
        setAuditLog(session, audit);
        this.tracer = tracer;
        this.netKey = netKey;
        myNet = netKey.getNetworkNumber();
        this.isNetZeroMyNet = isNetZeroMyNet;
        this.connectionPath = connectionPath;
        site = findMySite();
    }

    private void setAuditLog(CoreDataSession session, AuditLog audit)
    {
        // Without a supplied log a new transaction is begun; either way the session is pointed at
        // the log actually used.
        if (audit == null)
            this.audit = AuditLog.beginTransaction(session.getOperator(), null, "Default Log");
        else
            this.audit = audit;
        session.setAuditLog(this.audit);
    }

    public void setReporter(ProblemReporter reporter)
    {
        this.reporter = reporter;
    }

    /**
     * Finds the first site node in the network tree that was not discovered.
     *
     * @return the site node, or null if none was found
     * @throws CoreNotFoundException if the network tree root is missing
     */

    private CoreNode findFirstSite() throws CoreNotFoundException
    {
        // The site is cached in the field; once set, later calls never search again.
        if (site == null)
        {
            CoreNode netRoot = session.getExpectedNode("/trees/network");
            List<CoreNode> sites = netRoot.getChildrenByType((short) 105);
            CoreNode.sort(sites);
            for (CoreNode thisSite : sites)
            {
                // The first non-discovered site in sorted order is taken; if every site is
                // discovered the result stays null.
                if (!thisSite.isDiscovered())
                {
                    site = thisSite;
                    break;
                }
            }
        }
        return site;
    }

    /**
     * Finds the site of the discovery's home network.
     *
     * @return the site node.
     * @throws CoreNotFoundException if the network node is missing
     */

    private CoreNode findMySite() throws CoreNotFoundException
    {
        if (site == null)
        {
            long networkDbid = netKey.getNetworkDbid();
            // Network number 0 has no usable network node to ask for its site, so the first
            // non-discovered site in sorted order is used instead.
            if (netKey.getNetworkNumber() == 0)
                site = findFirstSite();
            else
            {
                CoreNetwork network = (CoreNetwork) session.getNode(networkDbid);
                this.site = network.findMySite();
            }
        }
        return site;
    }

    /**
     * Finds the network with the correct net number
     */
    private CoreNetwork getNetwork(int net)
    {
        // The home network is fetched directly by dbid rather than searched for, so it is found
        // even if its number in the tree differs from the discovered one.
        if (isMyNet(net))
        {
            long networkDbid = netKey.getNetworkDbid();
            try
            {
                return (CoreNetwork) session.getNode(networkDbid);
            }
            catch (CoreNotFoundException e)
            {
                return null;
            }
        }
        NetworkFinder finder =  new NetworkFinder(net);
        try
        {
            // A walker failure is only printed; the result is then whatever was found before the
            // failure, possibly null.
            finder.start (site);
        }
        catch (TreeWalkerException e)
        {
            e.printStackTrace();
        }
        return finder.getNetwork();
    }

    private boolean isMyNet(int net)
    {
        // When the flag is set, network 0 is treated as an alias for the home network; otherwise 0
        // is looked up like any other number.
        return net == myNet || (isNetZeroMyNet && net == 0);
    }

    private CoreNetwork getHomeIpNetwork()
    {
        List<CoreNetwork> networks = new ArrayList<CoreNetwork>((List) site.getChildrenByType((short) 202));
        for (CoreNetwork network : networks)
        {
            if (network.getMediaType() == MediaType.BACNET_IP)
                return network;
        }
        return null;
    }

    void setAuditLocation(CoreNode loc)
    {
        audit.setLocation(loc);
    }

    private CoreHWDevice findDeviceInTree(final ALCDevice device, final CoreNetwork myNetwork)
            throws CJException
    {
        String serialNumberInField = "UNKNOWN_SN";

        try
        {
            // A failure to read the properties at all skips both serial and model, leaving
            // whatever values the device already held.
            final Map<BACnetMultiplePropertyContainer.PropertyData, Object> bacnetProps = resolveDeviceProperties(device, myNetwork);
            try
            {
                    // A serial-number read failure is logged and the placeholder "UNKNOWN_SN" is
                    // kept, so the model name is still read.
                    serialNumberInField = getSerialNumber(bacnetProps, device.getDeviceInstance());
            }
            catch (CJException ex)
            {
                tracer.traceError("Could not obtain SN from device: "+ device, ex);
            }

            // Populate data in ALCDevice
            device.devSerialNumber = serialNumberInField;
            device.modelName = getModelName(bacnetProps);
        }
        catch (CJException ex)
        {
            // Neither model name nor serial number could be read
            tracer.traceError("Failed to retrieve both Model_Name and SN from device: " + device, ex);
        }

        // Only supported device can be added into NetworkManagement
        if (!device.isSupportedDevice())
        {
            throw new CJException("Rejecting discovered device " + device.getDeviceAddress() + ". Model "
                    + device.modelName +" is not supported.");
        }

        // Lookup device from database
        CoreBACnetHWDevice myDevice = ModuleTracker.lookupDevice(device, session);

        if (myDevice == null)
        {
            // new device. build it
            // An IP device is not built as a router here.
            if (device.isIPDevice())
                device.isRouter = false;

            // report if we are dealing with an AMR/AAR device describing itself based on an I-am instead of routing info
            if (device.isARCnetRouter()){
              // Thrown as an exception only to stop the build; callers record the message as the
              // device error.
              throw new CJException(
                        "Not building AMR/AAR using I_AM info, since they are routers. Not an error.");
            }

            // skip system device; won't build it.
            int devInst = CoreHWDevice.getSystemDeviceID(session);
            // The server's own device instance is never built as a child node.
            if (devInst == device.devInstance)
                throw new CJException("Not building my own device. Not an error.");

            myDevice = (CoreBACnetHWDevice) makeDeviceNode(device, myNetwork);
        }
        else
        {
            // use module tracking service to verify and update device configurations.
            ModuleTracker tracker = new ModuleTracker(myDevice, device);
            tracker.updateBACnetDeviceId();
            tracker.updateDeviceAddress(myNetwork);
            tracker.updateVendorId();
            session.commit();
        }

        return myDevice;
    }

    public Map<BACnetMultiplePropertyContainer.PropertyData, Object> resolveDeviceProperties(ALCDevice device,
                                                                                             CoreNode myNetwork) throws CJException
    {
        // Retrieve model name and serial number
        // Each entry is either a value read from the device or a BACnetException object
        final Map<BACnetMultiplePropertyContainer.PropertyData, Object> bacnetProps =
                DeviceStateInspector.readPropertyMult(DeviceStateInspector.deviceProperties, myNetwork, device.getDeviceInstance());

        return bacnetProps;
    }

    private String getSerialNumber(Map<BACnetMultiplePropertyContainer.PropertyData, Object> bacnetProps,
                                   String devId)
            throws CJException
    {
        Object value = bacnetProps.get(DeviceStateInspector.alcDeviceSerialNumberData);
        // A read that came back as an exception is turned into a CJException so the caller can log
        // it and keep going.
        if (value instanceof BACnetException)
        {
            throw new CJException("Unsupported device " + devId + ": failed to get module serial number", (BACnetException)value);
        }
        else if (value instanceof String)
        {
            return (String)value;
        }
        // Any value that is neither a string nor an exception, including a missing entry, yields
        // null.
        return null;
    }

    private String getModelName(Map<BACnetMultiplePropertyContainer.PropertyData, Object> bacnetProps)
    {
        Object value = bacnetProps.get(DeviceStateInspector.modelNameData);
        if (value!= null && value instanceof String)
            return (String)value;

        return null;
    }

    CoreHWDevice findDevice(DeviceAddress address)
    {
        try
        {
            CoreNode netNode = getNetwork(address.getNetwork());
            if (netNode == null)
                return null;
            else
                return (CoreHWDevice)netNode.getChildByAttribute(CoreNode.INSTANCE_NUMBER,
                        String.valueOf(address.getInstance()));
        }
        catch (CoreNotFoundException e)
        {
            tracer.traceError("Failed to find device with address" + address, e);
        }
        return null;
    }

    void buildDevice(ALCDevice dev, HashMap<Integer, Long> routerMap)
            throws DiscoveryException
    {
        CoreNetwork myNetwork = null;

        // Routers are skipped here; they are handled by findOrBuildRouterNode.
        if (dev.isRouter)
        {
            // Routers are not built here.
            return;
        }
        Long myRouterDbid = routerMap.get(dev.net);
        CoreNode myRouter = null;

        try
        {
            // A dbid for a deleted router is ignored, leaving myRouter null so the network lookup
            // decides.
            if (myRouterDbid != null)
                myRouter = session.getNode(myRouterDbid);
        }
        catch (CoreNotFoundException ignored)
        {
        }
        myNetwork = getNetwork(dev.net);

        // If I can't find a network or router, complain loudly (but not in an anger-management kind of way)
        if (myRouter == null && myNetwork == null)
        {
            dev.setError("Discovery_Device_Creation_Failed", "Can't find router for device");
            tracer.traceInfo("Can't find router for device " + dev.toString(), false);
            return;
        }

        // Build the network node right away if needed
        if (myNetwork == null)
        {
            try
            {
                myNetwork = (CoreNetwork) makeNetworkNode(dev, myRouter);
                session.commit();
            } catch (CJException e)
            {
                dev.setError("Discovery_Device_Creation_Failed", e.getMessage());
                tracer.traceError("Failed to create network " + dev.net + " for device " + dev.devInstance, e);
                return;
            }
        }
        // For devices created by event 7 the media type is taken from the network rather than from
        // the discovery message.
        if (dev.createdByEvent==7)
            dev.mediaType = myNetwork.getMediaType();

        try
        {
            CoreHWDevice myDevice = findDeviceInTree(dev, myNetwork);
            // Make sure we keep track of associated dbid for node reconciliation
            dev.dbid = myDevice.getDbid(); 
        }
        catch (CJException e)
        {
            dev.setError("Discovery_Device_Creation_Failed", e.getMessage());
            tracer.traceError("Failed to find/build device " + dev.devInstance, e);
        }
    }

    /**
     * Find router node based on discovered information. If the node does not exist or is just a generic device,
     * the node and associated networks will be created/updated.
     * @param device The ALC device discovered creating router node request
     * @return node representing the router node created.
     * @throws com.callazo.green.discovery.bacnet.DiscoveryException
     */
    CoreNode findOrBuildRouterNode(ALCDevice device)
            throws DiscoveryException, CJException
    {
        if (!device.isRouter)
            throw new CJException("Router " + device.toString() + " doesn't have proper routing information");

        // Find or build the router's networks
        CoreNode myNet = getNetwork(device.net);
        if (myNet == null){
            // ARCnet routers never adopt the home IP network; they get a new network node if none
            // matches.
            if (!device.isARCnetRouter()){
                myNet = getOrSetHomeIPNetwork(device.net);
            }
            if (myNet == null){
                myNet = makeNetworkNode(device, site);
            }
        }

        // For event 2 the router's media type is taken from the network it was found on.
        if (device.createdByEvent == 2){
            device.mediaType = ((CoreNetwork)myNet).getMediaType();
        }

        // Retrieve the routing information for this router
        Map<Integer, NetworkInfo> routingNetsMap = device.getRoutingNetsMap();

        // Try to find the router node (possibly as a plain device)
        CoreBACnetHWDevice routerNode = ModuleTracker.lookupDevice(device, session);
        if (routerNode == null)
        {
            // Skip if this is an Open Internal Router not already in our NM tree.
            if (device.isInternalRouter() && CJProduct.getProduct() != CJProduct.Product.FIELDASSISTANT)
            {
                throw new CoreNotFoundException("iVu Open Internal Router with IP address " + device.getMacAddressToString()
                        + " is not in database. We will not create it because it should only be discovered by corresponding iVu server.");
            }
            // Skip if we only see the i-am router message. The i-am-router will contain more information
            // to build the device.
            if (device.devInstance == -1)
            {
                throw new CJException("We are not building routers from just the i-am-router message.  We will skip this part.");
            }
            // Build a new BACnet router
            routerNode = (CoreBACnetHWDevice) makeDeviceNode(device, myNet);
            // Fix up the routing networks
            fixUpRoutingNetworks(routerNode, routingNetsMap);
        }
        else
        {
            // the device node exists; make sure it is a router
            ModuleTracker tracker = new ModuleTracker(routerNode, device);

            // If the router already exists but is not a router change it into one.
            if (routerNode.getNodeType() != 233)
                changeExistingDeviceToRouter(device, routerNode);

            // Verify and update router configuration
            updateRouterConfiguration(device, routerNode, routingNetsMap, tracker);

            // Copy information from the device to the router
            if (!device.isInternalRouter())
            {
                if (tracker.isHomeNetworkDifferent())
                {
                    int homeNetworkInDb = ((CoreNetwork)routerNode.getParent()).getNetworkNumber();
                    // Only ARCnet routers are moved to the newly found home network; for others
                    // the mismatch is just traced.
                    if(device.isARCnetRouter())
                    {
                        tracker.fixUpHomeNetwork((CoreNetwork)myNet);
                    }
                    tracer.traceInfo("Detected network number " + device.net + " for router " +
                        routerNode.getDisplayName() + " is different from server network number " + homeNetworkInDb, false);
                }
                updateDeviceDisplayName(device, routerNode);
            }
            session.commit();
        }
        device.dbid = routerNode.getDbid();             // Make sure we keep track of associated dbid
        return routerNode;
    }

    /**
     * Update the device name with device Location name if it is valid.
     * @param device the discovered master device
     * @param deviceNode the master node
     * @throws CJException on CJExceptions
     */
    private void updateDeviceDisplayName(ALCDevice device, CoreHWDevice deviceNode) throws CJException
    {
        try
        {
            Connection conn = ConnectionManager.getConnection(deviceNode.findMyConnectionPoint());

            // Read the location property of the device object
            String deviceLocationValue = RPUtility.readPropertyAsString(conn, deviceNode.getDeviceId(),
                    "8:-1", BACnet.PROPID_LOCATION,
                    -1);
            if (isValidDeviceLocationName(deviceLocationValue))
            {
                // A valid location replaces the display name unconditionally; the MAC fallback
                // below only replaces a default name.
                LanguageHelper.updateDisplayName(deviceNode, deviceLocationValue);
                return;
            }
        }
        catch (Exception e)
        {
            tracer.traceError("Failed to read location from device ", e);
        }

        // Event 2 devices with vendor id 0 keep their name; every other case falls back to the
        // formatted MAC address.
        if (device.createdByEvent == 2)
        {
            // Do not change name for a generic device.
            if (device.vendorId != 0)
            {
                LanguageHelper.updateDisplayNameIfDefault(deviceNode, CJCommUtility.createSimpleMacAddressString(device.macAddress, device.mediaType));
            }
        }
        else
            // create the name using the same format of the serial bus e.g 00:04:ac:e0:11:a0:
            LanguageHelper.updateDisplayNameIfDefault(deviceNode, CJCommUtility.createSimpleMacAddressString(device.macAddress, device.mediaType));
    }


    private boolean isValidDeviceLocationName(String deviceLocationValue)
    {
        // Blank values and the placeholders "Device Location" and "Unknown" (case-insensitive) are
        // not accepted as names.
        return deviceLocationValue != null &&
                !deviceLocationValue.trim().isEmpty() &&
                !DEVICE_LOCATION.equalsIgnoreCase(deviceLocationValue) &&
                !UNKNOWN.equalsIgnoreCase(deviceLocationValue);
    }

    /**
     * Changes plain device node to router node.
     * @param device the discovered ALCDevice
     * @param routerNode the node representing the device
     * @throws CJException on CJExceptions
     */
    private void changeExistingDeviceToRouter(ALCDevice device, CoreBACnetHWDevice routerNode) throws CJException
    {
        tracer.traceInfo("Changing device to router node. " + routerNode.toString(), false);
        // The discovered values are overwritten from the stored node so the rename and MAC
        // reformat below use the known data.
        device.devInstance = routerNode.getDeviceNumber();
        device.modelName = routerNode.getAttribute(CoreNode.MODEL_NAME, "");
        device.vendorId = routerNode.getIntAttribute(CoreNode.VENDOR_ID, -1);
        final String str_mac = routerNode.getAttribute(CoreNode.MAC_ADDRESS, "");
        device.mediaType=  MediaType.fromString(routerNode.getParent()
                                .getAttribute(CoreNode.MEDIA_TYPE, MediaType.MS_TP.toString()));
        // A dynamic address marker is not a literal MAC, so the address is taken from the node's
        // binding instead of being parsed.
        if (!DynamicBindingUtility.isDynamicAddressMarker(str_mac))
        {
            // 47808 is passed as the default port when the MAC string is parsed.
            device.macAddress = CJCommUtility.parseMacAddressString(str_mac, device.mediaType, 47808);
        }
        else
        {
            device.macAddress = DynamicBindingUtility.extractMacAddress(routerNode, device.mediaType, 47808);
        }
        final String definitionPath = "/defs/core/autodiscoveryclones/bacnet_device_router_def";
        String newreferencename = "router" + device.devInstance;
        // The new display name is read from the router definition before the definition attribute
        // is switched over.
        String newdisplayname = routerNode.evalToNode(definitionPath).getDisplayName();
        routerNode.setIntAttribute(CoreNode.NODE_TYPE, 233);
        routerNode.setReferenceName(newreferencename);

        routerNode.setAttribute(CoreNode.DEFINITION, definitionPath);
        String dispKey = routerNode.getSession().getExpectedNode(definitionPath).getAttribute(CoreNode.DISPLAY_NAME_KEY);
        if (dispKey != null)
        {
            routerNode.setAttribute(CoreNode.DISPLAY_NAME_KEY, dispKey);
        }
        routerNode.setDisplayName(newdisplayname);
        session.commit();

        updateDeviceDisplayName(device, routerNode);
    }

    /**
     * Updates router configuration if needed
     * @param device the discovered AMLC
     * @param routerNode the node corresponding to the device
     * @param routingNetsMap the map of routing networks adders:NetworkInfo
     * @param tracker the module tracker
     * @throws CJException on CJExceptions
     */
    private void updateRouterConfiguration(ALCDevice device, CoreBACnetHWDevice routerNode,
                                           Map<Integer, NetworkInfo> routingNetsMap, ModuleTracker tracker)
      throws CJException
    {
        tracker.updateRouterConfiguration();

        // Event 8 carries port information, so routing networks are always checked against it.
        boolean isFromPortInfo = ((device.createdByEvent == 8)? true : false);
        boolean checkRouterNetwork = isFromPortInfo || isRouterToFixForIAMRouter(device, routerNode);
        // Routing networks are rewritten only when they differ, avoiding moves and commits on
        // every discovery.
        if (checkRouterNetwork && ModuleTracker.isRoutingNetworkDifferent(routerNode, device.getRoutingNets()))
        {
            //Create/Update routing knowledge
            fixUpRoutingNetworks(routerNode, routingNetsMap);
        }
        // Update the rotary address if it is known
        if (device.rotaryAddress != null)
            routerNode.setAttribute(CoreNode.ROTARY_ADDRESS, device.rotaryAddress);
    }

    /**
     * Some I-am-router messages cannot self-describe the routing network.
     * Copies the router node's vendor ID to the device if it is missing so the network fix can occur.
     * @param device the discovered ALCDevice
     * @param routerNode the node representing the device discovered
     * @return true if the device has a vendor ID and is not one of our devices
     */

    private boolean isRouterToFixForIAMRouter(ALCDevice device, CoreBACnetHWDevice routerNode)
    {
        // A missing vendor id is filled from the node, so this check also changes the device.
        if(device.getVendorId() == 0)
           device.setVendorId(routerNode.getIntAttribute(CoreNode.VENDOR_ID, 0));

        // Only foreign-vendor routers with a known vendor id have their networks checked from
        // I-Am-Router data.
        return device.getVendorId() != 0 && !device.isOurDevice()  == true;
    }

    private CoreNetwork findNetwork (CoreBACnetHWDevice router, int network)
    {

        List<CoreNode> networks = router.getChildrenByType((short) 202);

        for (CoreNode child : networks)
        {
           CoreNetwork net = (CoreNetwork)child;
           // Networks without a number read as -1 and so never match a valid network number.
           if (net.getIntAttribute(CoreNode.NETWORK_NUMBER, -1) == network)
              return net;
        }
        return null;
    }

    /**
     * Change a router's routing networks appropriately if it exists, if not create them.
     * @param router node for the router device which needs it's routing networks fixed
     * @param map map of routing networks to move or create
     */
    private void  fixUpRoutingNetworks(CoreBACnetHWDevice router, Map<Integer, NetworkInfo> map) throws CJException
    {
       for (Map.Entry<Integer, NetworkInfo>  entry : map.entrySet())
       {
          final int routingNet = entry.getKey().intValue();

          // Find the network in the database
          CoreNode network = getNetwork(routingNet);

          // A network already under this router but missed by the tree walk (for example a
          // discovered one) is found here.
          if (network == null)
             network = findNetwork(router, routingNet);

          if (network == null)
          {
             // Build a routing network if none found
             makeNetworkUnderRouter(routingNet, entry.getValue(), router);
          }
          else
          {
             // change an existing network to be a routing network
             if (!network.getParent().equals(router) && !network.isAncestorOf(router) &&
                  (!(network.getParent() instanceof CoreSiteNode) || network.getParent().equals(router.findMySite()) ))
             {
                // The reference name is made unique under the new parent before the move is
                // committed.
                String refName = router.makeUniqueRefName(network.getReferenceName());
                network.setParent(router);
                network.setReferenceName(refName);
             }
          }
          // When the map also lists the router's own home network, its port identifier is stored
          // on the router.
          if (routingNet == ((CoreNetwork)router.getParent()).getNetworkNumber())
          {
              // Record the port identifier of the router's home network
              final int portIdentifier = entry.getValue().getPortIdentifier();
              router.setIntAttribute(CoreNodeConstants.PORT_IDENTIFIER, portIdentifier);
          }
       }
       // One commit covers all moves and attributes; nothing is committed when nothing changed.
       if (router.getSession().hasModifiedNode())
       {
           router.getSession().commit();
       }
    }

    void setMemoryDownloadTimestamp(CoreHWDevice devNode, String downloadTimestamp) throws CJDataValueException
    {
        // Set Download time stamp
        devNode.setAttribute(CoreNode.MEMORY_DOWNLOAD_TIMESTAMP, downloadTimestamp);
        devNode.getSession().commit();
    }

    void setSerialNumber(CoreHWDevice devNode, String serialNumber) throws CJDataValueException
    {
        if (serialNumber != null)
        {
            devNode.setAttribute(CoreNode.SERIAL_NUMBER, serialNumber);
            devNode.getSession().commit();
        }
    }

    void setModelName(CoreHWDevice devNode, String modelName) throws CJDataValueException
    {
        if (modelName != null)
        {
            devNode.setAttribute(CoreNode.MODEL_NAME, modelName);
            devNode.getSession().commit();
        }
    }

    private CoreNetwork getOrSetHomeIPNetwork(int devNetwork) throws InvalidDeviceAddressException
    {
        CoreNetwork myNetwork = getNetwork(devNetwork);
        if (myNetwork == null)
            myNetwork = getHomeIpNetwork();
        // if this device is on a different network number, adopt it unless the network already holds devices
        if (devNetwork != myNetwork.getNetworkNumber())
        {
            // Category 4352 children mean the IP network already holds devices, so its number is
            // not changed to fit another router.
            if (myNetwork.hasChildrenOfCategory(4352)){
                throw new InvalidDeviceAddressException("Not building IP router because it's on a different IP network!");
            }
            // An empty home IP network takes the discovered number, e.g. 1 becomes 1600 when the
            // router reports 1600.
            myNetwork.setNetworkNumber(devNetwork);
            session.commit();
        }
        return myNetwork;
    }

    /**
     * Builds a device at the end of the BACnet device address.
     * @param device the discovered device
     */
    CoreHWDevice buildDevice(ALCDevice device) throws InvalidDeviceAddressException
    {
        try
        {
            CoreNetwork myNetwork = getNetwork(device.net);
            if (myNetwork == null)
            {
                if (device.mediaType == MediaType.BACNET_IP)
                   myNetwork = getOrSetHomeIPNetwork(device.net);
                else
                {
                    myNetwork = (CoreNetwork)makeNetworkNode(device, site);
                    session.commit();
                }
            }
            CoreNode myDevice = findDeviceInTree(device, myNetwork);

            // Make sure we keep track of associated dbid for node reconciliation
            device.dbid = myDevice.getDbid();
            return (CoreHWDevice) myDevice;
        }
        catch (InvalidDeviceAddressException e)
        {
            // Rethrown so callers can tell an address conflict apart from a build failure, which
            // only marks the device.
            throw e;
        }
        catch (CJException e)
        {
            tracer.traceError("Failed to find/build device " + device.devInstance, e);
            device.setError("Discovery_Device_Creation_Failed", e.getMessage());
        }
        return null;
    }

    /**
     * Make a BACnet device node
     *
     * @param myDevice the discovered device
     * @param network the network node to build the device under
     * @return the created device node
     * @throws CJException on CJExceptions
     */
    private CoreHWDevice makeDeviceNode(ALCDevice myDevice, CoreNode network)
            throws CJException
    {
        final String deviceInstance = Integer.toString( myDevice.devInstance );
        String clonePath = DISCOVERED_DEVICE_CLONE;
        String definitionPath = DISCOVERED_DEVICE_CLONE + "_def";
        String type = "device";

        if(myDevice.isRouter)
        {
            clonePath = DISCOVERED_DEVICE_ROUTER_CLONE;
            definitionPath = clonePath + "_def";
            type = "router";
        }
        // A duplicate device id is reported to the reporter, when one is set, and the build is
        // refused.
        if(!ModuleTracker.isUniqueBACnetDeviceId(myDevice.devInstance, session))
        {
            if (reporter != null)
            {
                reporter.report(new DiscoveryProblemImpl(Reason.DUPLICATE_DEVICE_ID, myDevice));
            }
            throw new CJException("Can't create "+ type + " with duplicate BACnet device Id "+ deviceInstance);
        }
        // The reference name is the type plus instance, e.g. "device1234" or "router1234".
        CoreHWDevice device = DeviceNodeHelper.createAutodiscoveredDevice(network, clonePath, definitionPath, type + deviceInstance);

        device.setAttribute(CoreNode.INSTANCE_NUMBER, deviceInstance );
        // Devices with an ETHERNET or UNKNOWN media type take the media type of their network.
        if (myDevice.mediaType == MediaType.ETHERNET || myDevice.mediaType == MediaType.UNKNOWN)
        {
            myDevice.mediaType = ((CoreNetwork) network).getMediaType();
        }
        if (myDevice.mediaType== MediaType.BACNET_IPV6)
        {
            device.setBooleanAttribute(CoreNode.AUTO_ASSIGN_IPV6_ADDRESS, true);
        }
        setDeviceMacAddress(myDevice, device);

        // Only routers take the rotary address and serial number when the node is first built.
        if(myDevice.isRouter)
        {
            device.setAttribute(CoreNode.ROTARY_ADDRESS, myDevice.rotaryAddress);
            if(myDevice.devSerialNumber!= null)
            {
                device.setAttribute(CoreNode.SERIAL_NUMBER, myDevice.devSerialNumber);
            }
        }
        //Use Device Location name as device name if possible, otherwise use the MAC address.
        updateDeviceDisplayName(myDevice, device);

        //Set the object identifier on the driver's device object
        new DeviceNodeHelper(device).getDriverNode().getChild("device").evalAndSet("object_identifier.value", "8:" + deviceInstance);

        if(myDevice.modelName != null) setModelName(device, myDevice.modelName);
        // A negative vendor id means unknown, so no attribute is written.
        if (myDevice.vendorId >= 0)
        {
            device.setAttribute(CoreNode.VENDOR_ID, String.valueOf(myDevice.vendorId));
        }

        // The node is committed before the field read so the upload sees the new node; the read
        // then updates it.
        session.commit();
        updateDeviceNode(device);
        session.commit();
        // Marks the device as newly built so later steps know the node is new.
        myDevice.hasBeenCreatedInDB = true;

        String msg = "Created " + type + " " + myDevice.devInstance + " on network " + myNet;
        printLine(msg);
        tracer.traceInfo(msg, false);

        return device;
    }

    /**
     * Creates a network node, under a router node if the network being created
     * is a routing network.
     * @param device the discovered ALCDevice needing a network to be created
     * @param topRouter the router's top node
     * @return the created network node
     * @throws CJException on CJExceptions
     */
    private CoreNode makeNetworkNode(ALCDevice device, CoreNode topRouter) throws CJException
    {
        CoreNode parent = topRouter;
        // A router's primary-type network goes directly under the site rather than under the given
        // node.
        if (device.isRouter && MediaTypeUtility.isPrimaryNetwork(device.mediaType))
            parent = site;
        if (parent == null)
            throw new CJException("Could not find parent router for " + device);
        CoreNode network = (CoreNetwork) makeNode(parent, DISCOVERED_NETWORK_CLONE, "network" + device.net);
        //Don't update displayname if it is network zero.
        if (device.net == 0)
            network.setAttribute(CoreNode.DISPLAY_NAME_KEY, "Discovered_Local_Network");
        else
            LanguageHelper.updateDisplayNameIfDefault(network, String.valueOf(device.net));
        network.setIntAttribute(CoreNode.NETWORK_NUMBER, device.net);
        network.setAttribute(CoreNode.MEDIA_TYPE, device.mediaType.toString());

        // tell auto-network-register the connection to use.
        network.getChild("~connection").setAttribute(CoreNode.TARGET,connectionPath);

        session.commit();
        return network;
    }


    /**
     * Attempts to create a network node under a router node.
     * Networks with an unknown media type are rejected and service port networks are skipped.
     * @param router the router node
     */
    private void makeNetworkUnderRouter(int net, NetworkInfo ni, CoreNode router)
            throws CJException
    {
        // An unknown media type cannot be given to a network, so the whole fix-up is aborted with
        // this exception.
        if (ni.getMediaType() == null || ni.getMediaType().equals(MediaType.UNKNOWN))
            throw new CJException("Unknown media type for " + net + " under router at " + router);
        // Skip to create network node for Router BACNET_PORT_IP
        if (ni.getMediaType().equals(MediaType.SERVICE_PORT_IP))
        {
            return;
        }

        // Only build the network when the router's port for it can be identified.
        if (isCorrectPortIdentifier(ni, router))
        {
            CoreNetwork network = (CoreNetwork) makeNode(router, DISCOVERED_NETWORK_CLONE, "network" + net);
            if (net == 0)
                network.setAttribute(CoreNode.DISPLAY_NAME_KEY, "Discovered_Local_Network");
            else
                LanguageHelper.updateDisplayNameIfDefault(network, String.valueOf(net));
            network.setAttribute(CoreNode.NETWORK_NUMBER, Integer.toString(net));
            network.setAttribute(CoreNode.MEDIA_TYPE, ni.getMediaType().toString());
            network.setPortIdentifier(ni.getPortIdentifier());
            // tell auto-network-register the connection to use.
            network.getChild("~connection").setAttribute(CoreNode.TARGET,connectionPath);
            session.commit();
        }
    }

    private boolean isCorrectPortIdentifier(NetworkInfo ni, CoreNode router)
    {
        //if the network information is good, anything we're doing here will work
        if (ni.hasFullRouterInformation())
            return true;
        try
        {
            DriverInfo deviceInfo = getDriverInfo(router);
            // A single-port driver or at most one port of this media type means the port is
            // unambiguous; a missing driver is also accepted.
            if (!deviceInfo.supportsMultiplePorts())
                return true;
            else
                return deviceInfo.getSupportedPortsByMediaType(ni.getMediaType()).size() <= 1;
        }
        catch (CoreNotFoundException e)
        {
            return true;
        }
    }

    protected DriverInfo getDriverInfo(CoreNode router) throws CoreNotFoundException {
      return DriverInfo.create(router);
    }

    private void setDeviceMacAddress(ALCDevice myDevice, CoreNode device) throws CJException
    {
        String macAddress;
        // Need to special case when media type is unknown. In this case we will use 48bit MAC addresses only.
        if (myDevice.mediaType == MediaType.UNKNOWN)
        {
            macAddress = CoreOctetStringNode.byteArrayToString(myDevice.macAddress);
        }
        else
        {
            macAddress = myDevice.getMacAddress();
        }

        // A node that is bound by a dynamic address keeps its address.
        String nodeMacAddress = device.getAttribute(CoreNode.MAC_ADDRESS, "");
        // A dynamically bound node keeps its address, and the subnet mask and gateway are left
        // untouched as well.
        if (DynamicBindingUtility.isDynamicAddressMarker(nodeMacAddress))
        {
            return;
        }
        device.setAttribute(CoreNode.MAC_ADDRESS, macAddress);

        // Copy information from the device to the node
        if (myDevice.subnetMask != null)
            device.setAttribute(CoreNode.SUBNET_MASK, myDevice.subnetMask);

        if (myDevice.defGatewayIpAddress != null)
            device.setAttribute(CoreNode.DEFAULT_GATEWAY, myDevice.defGatewayIpAddress);
    }

    /**
     * Evaluates the path and clones it
     *
     * @param parent the parent of the new node
     * @param prototypePath path of the prototype to clone
     * @param referenceName reference name of the new node
     * @return the cloned node
     * @throws com.callazo.green.core.data.CoreExpressionException
     *
     */
    private CoreNode makeNode(CoreNode parent, String prototypePath, String referenceName)
            throws CoreExpressionException
    {
        CoreNode prototype = parent.evalToNode(prototypePath);
        return prototype.clone(parent, referenceName);
    }

    /**
     * Fetch information from the field device to initialize configuration
     *
     * @param device the device node
     * @throws com.callazo.green.core.data.CoreExpressionException
     * @throws com.callazo.green.common.CJDataValueException
     *
     */
    private void updateDeviceNode(CoreNode device)
            throws CoreExpressionException, CJDataValueException
    {
        // Read the object name from the field device
        session.useFieldDataSession();
        // The field-data session is opened only around the device read; if the read throws, it is
        // not closed here.
        String deviceName = uploadString(device, "driver/device/object_name");
        session.closeFieldDataSession();
        device.evalAndSet("driver/device.display-name", deviceName);
    }

    /**
     * Reads the value of the node at the given path from the device, or "???" if it can't be read.
     */
    private static String uploadString(CoreNode relativeTo, String path) throws CoreExpressionException
    {
        CoreNode node = relativeTo.evalToNode(path);
        String result;
        try
        {
            node.setValueDownloadComplete();
            // The node must be fresh within 3 before its value is used; otherwise, or on any
            // error, "???" is stored.
            result = node.makeFresh(3) ? node.getValueString() : "???";
        }
        catch (Exception e)
        {
            result = "???";
        }
        return result;
    }

    void loadDeviceDriver(ALCDevice device, CoreHWDevice devNode) throws CJException
    {
        // Auditing is off while the device type changes; an exception before line 1034 leaves it
        // off.
        CoreDataSession.getRootSession().setAuditEnabled(false);
        DeviceDefinition deviceDefinition = null;

        // Determine a proper GCP definition to use
        final String genericUpcPattern = "drv_upc_std_";
        // Generic UPC drivers, named with the "drv_upc_std_" prefix, always use the oem "upc"
        // definition whatever the model.
        if (device.driver.getFileName().startsWith(genericUpcPattern))
        {
            deviceDefinition = DeviceDefinition.getDefinition((short) 233, DeviceDefinition.Vendor.oem.name(), "upc");
        }
        else
        {
            DeviceDefinition.Vendor vendor = DeviceDefinition.getVendorFromId(device.getVendorId());
            try
            {
                deviceDefinition = DeviceDefinition.getDefinitionForModelName(device.modelName, vendor);
            }
            catch (CoreNotFoundException e) {
                // Use a generic definition for the particular type of device (e.g., BACnet)
                deviceDefinition = DeviceDefinition.getDefinition(devNode.getNodeType(), vendor.name(), "unknown");
            }
        }
        String driverDefinition = stripFileExtension(device.driver.getFileName());
        CoreHWDevice.DownloadOptionSetting downloadOption = device.downloadOption;

        // The driver file must exist when the download option is MARKER.
        if (downloadOption == CoreHWDevice.DownloadOptionSetting.MARKER)
        {
            if (!device.driver.fileExists())
                throw new DiscoveryException("Driver " + device.driver.getPlainFileName() + " is missing. ");
        }

        // Change the device type to use the driver
        new DeviceNodeHelper(devNode).changeDeviceType(deviceDefinition, driverDefinition, false);
        devNode.setDeviceNumber(device.devInstance, true);

        // save download options attribute
        devNode.setAttribute(CoreNode.DOWNLOAD_OPTIONS, device.downloadOption.toString());

        // update gateway client program modify date
        CoreEquipmentNode driver =  devNode.getDriver();
        CoreNode gcpDef = driver.getGCPDefinition();
        // The driver file's modification time in milliseconds is stored as the mod date.
        String modDate = String.valueOf(device.driver.getModificationDate().getTime());
        gcpDef.setAttribute(CoreNode.MOD_DATE, modDate);

        CoreDataSession.getRootSession().setAuditEnabled(true);

        // log the transaction
        String msg = "Loaded driver " + driverDefinition + " for device " + device.devInstance;
        audit.addDetail(msg);
        devNode.getSession().commit();

        tracer.traceInfo(msg, true);
    }

    /**
     * Create Equipment under the area associated with the Device Node.
     */
    CoreEquipmentNode createEquipment(ALCDevice.Program program, CoreHWDevice devNode, ALCDevice device) throws CJException
    {
        int devInstance = device.devInstance;

        // Get reference name of equipment node from the program's logic
        String referenceName = generateReferenceName(program, device);

        // Find the area for the equipment
        CoreNode area = findArea(devNode, device);

        // making sure we are passing the display name when we make the equipment node
        CoreEquipmentNode equipment = (CoreEquipmentNode) makeNode(area, BACNET_EQUIP_CLONE_PATH, referenceName, devNode.getDisplayName(), true);
        String logicName = stripFileExtension(program.logic.getFileName());

        // Set definition after creating the equipment
        equipment.setDefinition(logicName);

        // ignore download mark so that we will download the equipment
        equipment.setIgnoreDownloadMark(true);
        equipment.setAttribute(CoreNode.DISPLAY_NAME, devNode.getDisplayName());

        // Trace the creation
        String msg = "Created equipment using uploaded logic " + logicName + " for device " + devInstance;
        // Program numbers above 1 are added to the trace, e.g. "- instance 2".
        if (program.programNumber > 1) msg += " - instance " + program.programNumber;
        tracer.traceInfo(msg, true);

        // log the transaction
        audit.addDetail(msg);

        // Attach the equipment while in device upload mode
        try {
            equipment.setInDeviceUploadMode(true);
            devNode.attachEquipment(Collections.singletonList(equipment), false, true, true, false);
            equipment.setProgramNumber(program.programNumber);
        } finally {
            equipment.setInDeviceUploadMode(false);
        }
        // log the transaction
        msg = "Attached equipment " + equipment.getDisplayName() + " to device " + devInstance;
        audit.addDetail(msg);

        // save
        equipment.getSession().commit();

        tracer.traceInfo(msg, true);

        return equipment;
    }

    /**
     * Updates an existing equipment with instance update if needed.
     * @param eq the equipment node
     * @param program the program that should be updated
     */
    void updateEquipmentInstance(CoreEquipmentNode eq, ALCDevice.Program program)
    {
        // Use the gateway logic's reference name for the equipment if it has one.
        if (program.logic instanceof GatewaySourceFile)
        {
            GatewaySourceFile gatewaySourceFile = (GatewaySourceFile) program.logic;
            String gatewayReferenceName = gatewaySourceFile.getReferenceName();
            String currentReferenceName = eq.getReferenceName();

            // A rename happens only if the gateway name differs, and is made unique under the
            // parent.
            if (gatewayReferenceName != null && !currentReferenceName.equals(gatewayReferenceName))
            {
                final String newReferenceName = eq.getParent().makeUniqueRefName(gatewayReferenceName);
                eq.setReferenceName(newReferenceName);
                eq.getSession().commit();
            }
        }
    }

    private String generateReferenceName(ALCDevice.Program program, ALCDevice device)
    {
        int devInstance = device.devInstance;
        // The default name is "#eq_<instance>_<program>", e.g. "#eq_1234_1".
        String referenceName = EQ_REF_NAME_PREFIX + devInstance + "_" + program.programNumber;
        if (program.logic instanceof GatewaySourceFile)
        {
            String referenceNameTemp = ((GatewaySourceFile) program.logic).getReferenceName();
            if (referenceNameTemp != null) referenceName = referenceNameTemp;
        }
        return referenceName;
    }

    public static CoreNode makeNode(CoreNode parent, String prototypePath,
                                    String referenceName, final String displayName, boolean makeUniqueRefName) throws CJException
    {
        if (makeUniqueRefName) referenceName = parent.makeUniqueRefName(referenceName);
        CoreNode prototype = parent.evalToNode(prototypePath);
        CoreNode child = prototype.clone(parent, referenceName);
        // Don't set display name on the new equipment node.
        if (!BACNET_EQUIP_CLONE_PATH.equals(prototypePath) && displayName != null)
          child.setAttribute(CoreNode.DISPLAY_NAME, displayName);
        return child;
    }

    //
    // Locate the Area associated with the network on which the device resides
    //
    private CoreNode findArea(CoreHWDevice devNode, ALCDevice device) throws CJDataValueException, CoreExpressionException
    {
        // Without a saved area path, the area is found from the device's network number.
        if (device.areaPath == null) return DiscoveryUtility.findArea(devNode, device.net);
        return devNode.evalToNode(device.areaPath);
    }

    /**
     * Updates name of equipment with new logic
     *
     * @param eq     the equipment needing update
     * @throws CoreNotFoundException
     */
    void setDisplayName(CoreEquipmentNode eq) throws CoreNotFoundException
    {
        CoreNode programNode = eq.getProgramNode();
        String programLocation = programNode.getChild("program_location").getValueString();
        try
        {
            CoreNode driver = eq.findMyDriver();
            String deviceLocationName = driver.getChild("device").getChild("location").getValueString();
            // The device location is used only for program 1 when the program location still
            // equals its description, and the location is a valid name.
            if (!shouldMatchDeviceLocationName(eq, programLocation, deviceLocationName))
            {
                eq.setDisplayName(programLocation);
            }
            else
                eq.setDisplayName(deviceLocationName);
        }
        catch (CoreNotFoundException ex)
        {
            eq.setDisplayName(programLocation);
        }

        eq.getSession().commit();
    }

    /**
     * Checks to see if we should rename eq's display name to device location name.
     * @param eq the equipment node
     * @param programLocation the program location name
     * @param deviceLocationName the device location name
     * @return return true if we should rename eq display name with device location display name
     * @throws CoreNotFoundException on exception
     */
    private boolean shouldMatchDeviceLocationName(CoreEquipmentNode eq, String programLocation,
                                                  String deviceLocationName) throws CoreNotFoundException
    {
        CoreNode programNode = eq.getProgramNode();
        CoreNode description = programNode.getChild("description");
        return eq.getProgramNumber() == 1 &&
                programLocation.equalsIgnoreCase(description.getValueString()) &&
                isValidDeviceLocationName(deviceLocationName);
    }

    /**
     * Deletes any old equipments under a device and sets the appropriate area path to this device.
     *
     * @throws com.callazo.green.core.data.CoreDatabaseException
     *
     */
    void deleteOldEquipments(CoreHWDevice devNode, ALCDevice device) throws CoreDatabaseException
    {
        List oldEqs = devNode.getEquipment(false);
        Iterator it = oldEqs.iterator();
        while (it.hasNext())
        {
            CoreNode eq = (CoreNode) it.next();
            // If there's only one equipment being deleted,
            // save the area of that equipment in the event it moved since the last upload.
            // If there is more than one equipment being deleted we don't care since we'll end up in the same spot as the default
            if (oldEqs.size() == 1) {
                device.areaPath = eq.getParent().getPath();
            }
            eq.delete();
        }
        devNode.getSession().commit();
    }

    void deleteEquipment(CoreEquipmentNode eq) throws CoreDatabaseException
    {
        eq.delete();
        eq.getSession().commit();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Static utilities
    ///////////////////////////////////////////////////////////////////////////////////////////

    static String stripFileExtension(String fileName)
    {
        // Everything from the first dot is removed, so "a.b.c" becomes "a".
        int index = fileName.indexOf(".");
        if (index != -1)
            return fileName.substring(0, index);
        return fileName;
    }

    private static void printLine(String msg)
    {
        System.out.println(msg);
    }

    /**
     * Assigns the screen file to the device, or clears the device's screen if there is none.
     */
    void assignScreenView(SourceFile screenFile, CoreHWDevice devNode) throws CJException
    {
        if (screenFile == null)
        {
            // The clear is audited only when a screen was actually set.
            boolean hadScreenFile = devNode.hasAttribute(CoreNode.SCREENFILE);
            devNode.clearScreenFile(false);
            if (hadScreenFile)
            {
                String msg = "Cleared BacView/TouchView Screen for device " + devNode.getDisplayName();
                audit.addDetail(msg);
                tracer.traceInfo(msg, true);
            }
        }
        else
        {
            String screenView = stripFileExtension(screenFile.getFileName());
            ScreenFileHelper.setScreen(screenFile.getFile(), devNode, false);
            String msg = "Assigned Screen " + screenView + " to device " + devNode.getDisplayName();
            audit.addDetail(msg);
            tracer.traceInfo(msg, true);
        }
        devNode.getSession().commit();
    }

    /**
     * Replaces the equipment's downloadable views with the views of the program.
     */
    void assignViews(ALCDevice.Program program, CoreEquipmentNode eq, ALCDevice device)
    {
        List<SourceFile> views = program.views;
        ActionSetFileManager fileManager = new ActionSetFileManager(eq);
        // JSP, WAP and non-downloadable files are kept; every other view is replaced.
        fileManager.removeAllButJspAndWapAndNonDownloadable();
        for (SourceFile view : views)
        {
            try
            {
                fileManager.add(view.getFile()).setDownloadable(true);
                // Each view is saved and committed separately, so one failure records an error
                // without losing views already assigned.
                fileManager.saveClean();
                audit.addDetail("Assigned " + view.getFileName() + " to equipment " + eq.getDisplayName());
                eq.getSession().commit();
            }
            catch (CJException e)
            {
                device.setError("Failed_To_Assign_View", view.getFileName() + ": " + e.getMessage());
                printLine("Failed to assign view " + view.getFileName() + ": " + e.getMessage());
                tracer.traceError("Failed to assign view " + view.getFileName(), e);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Generic network tree walker
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static class NetworkFinder extends TreeWalker
    {
        private int net;
        private CoreNetwork network = null;

        NetworkFinder(int net)
        {
            super(true);
            this.net = net;
        }

        protected void process(CoreNode node) throws TreeWalkerException
        {
            // Discovered nodes and everything beneath them are skipped, so a network found here
            // always belongs to a non-discovered branch.
            if (node.isDiscovered())
                return;
            short type = node.getNodeType();
            // Sites (105) and routers (233) are descended only through their network children
            // (202), and networks only through their router children, so the walk follows the
            // site/network/router chain and visits nothing else.
            if (type == 105 || type == 233)
            {
                walkChildrenList(node.getChildrenByType((short) 202));
            }
            if (type == 202)
            {
                CoreNetwork testNetwork = (CoreNetwork) node;
                // No break is possible in a walker, so when several networks share the number the
                // last one visited wins.
                if (testNetwork.getNetworkNumber() == net)
                    network = testNetwork;
                walkChildrenList(node.getChildrenByType((short) 233));
            }
        }

        CoreNetwork getNetwork()
        {
            return network;
        }
    }

    public void reloadControlProgram(CoreEquipmentNode eq, ALCDevice.Program program) throws CJException
    {
        eq.reloadDefinition(null);
        updateEquipmentInstance(eq, program);

        // save
        eq.getSession().commit();
    }

    /**
     * Updates an existing equipment with new logic and instance update as needed.
     * @param eq the equipment node
     * @param program the program that should be refreshed
     * @throws CJException on CJExceptions
     */
    public void changeControlProgram(CoreEquipmentNode eq, ALCDevice.Program program) throws CJException
    {
        String logicName = stripFileExtension(program.logic.getFileName());

        try {
            eq.setInDeviceUploadMode(true);
            eq.changeDefinition(logicName, null);
            updateEquipmentInstance(eq, program);
        } finally {
            eq.setInDeviceUploadMode(false);
        }
        // save
        eq.getSession().commit();
    }
}
