package com.callazo.green.core.comm.bbmd;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BroadcastDistributionEntry;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.comm.RPMUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.netport.BACnetNetworkType;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.DownloadQueueManager;
import com.callazo.green.core.download.NetworkServiceRequest;
import com.callazo.green.core.download.Task;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.field.FieldDataSession;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class BBMDSetup {
    static private final CJTrace trace = new CJTrace(BBMDSetup.class);
    static byte[] bbmdMask = new byte[]{(byte) 255, (byte) 255, (byte) 255, (byte) 255};
    private BBMDSetup() {}

    /**
     * Orders arrays first by length, then byte by byte. Bytes are signed in Java, so 128..255
     * count as negative. For example, 10.x.x.x sorts after 192.x.x.x because (byte)192 is -64.
     */
    static int compareSubnet(byte[] subnetA, byte[] subnetB)
        {
        int result = 0;

        // Arrays of different length, such as an IPv4 and an IPv6 subnet, are ordered by length
        // alone and their contents are never compared.
        if(subnetA.length != subnetB.length)
            return subnetA.length - subnetB.length;

        for(int i=0; i<subnetA.length; i++)
            {
            result = subnetA[i] - subnetB[i];

            if(result != 0)
                break;
            }

        return result;
        }

    /**
     * Returns the children of category 4352 that can act as a BBMD, sorted. The list is filtered
     * in place through its iterator.
     */
    private static List<CoreNode> getBbmdDevices(CoreNode parent)
    {
        List<CoreNode> devices = parent.getChildrenByCategory(4352);

        for(Iterator<CoreNode> iterator = devices.iterator(); iterator.hasNext();) {
            // The cast assumes every child in category 4352 is a CoreHWDevice, otherwise it throws
            // ClassCastException.
            CoreHWDevice device = (CoreHWDevice) iterator.next();
            if(!device.isCapableOfBBMD())
                iterator.remove();
        }

        return CoreNode.sort(devices);
    }
    /**
     * This method walks the current database and finds the active bacnet/ip networks with the matching network
     * number.  From those networks, this method then finds all child nodes of type bacnet/ip device that are
     * flagged configurable.  These nodes are BBMD capable and are configurable with IP timed programs
     * @param session  The current data session
     * @param network - network number for the network tree we are potentially choosing to be BBMD's
     * @return the configurable devices grouped by subnet
     */
    public static Map<Subnet, List<CoreHWDevice>> findConfigurableBbmdsBySubnet(CoreDataSession session, int network)
    {
        List<CoreNode> askingNetworks = findAskingNetworks(session, network);
        List<CoreHWDevice> configurableRouters = findConfigurableBbmds(askingNetworks, false);

        return new BBMDSelector().groupBySubnet(configurableRouters);
    }
    /**
     * This method walks the current database and finds the configurable bacnet/ip devices nested under the askingNetworks
     * List.
     * @param askingNetworks - List of bacnet/ip networks under which devices need further analysis
     * @param fixup - if true, devices that are not configurable are unmarked as BBMD routers
     * @return list of all BBMD capable devices flagged configurable
     */
    private static List<CoreHWDevice> findConfigurableBbmds(List<CoreNode> askingNetworks, boolean fixup)
    {
        List<CoreHWDevice> configurableRouters = new ArrayList<>();
        List <CoreNode> allRouters;

        for(CoreNode netNode: askingNetworks)
            {
            allRouters = BBMDSetup.getBbmdDevices(netNode);
            if(trace.verbose) trace.info("Found " + allRouters.size() + " under the asking networks.");

            if(trace.verbose) trace.info("Now generate a list of routers with the AUTO_IP_CONFIG attribute set to TRUE");
            for(CoreNode router: allRouters)
                {

                // A missing AUTO_IP_CONFIG counts as false, so such a router is left out of the
                // configurable list.
                if (router.getBooleanAttribute(CoreNodeConstants.AUTO_IP_CONFIG, false))
                    {
                    if(trace.verbose) trace.info("Adding " + router + " to list of configurable routers.");
                    configurableRouters.add((CoreHWDevice) router);
                    }
                else
                    {
                    if(fixup)
                        {
                        // Fixup only clears the BBMD flag. Devices that are flagged for deletion
                        // or pre-deletion have no download request touched.
                        router.setBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, false);

                        // This router can't be configured as a bbmd (auto_ip_config is not true), so update the
                        // remaining work-to-do of any pending download request for it.
                        if(!((CoreHWDevice)router).getMarkedPreDelete() && !router.getMarkedForDelete())
                            {
                            NetworkServiceRequest dlRequest = DownloadQueueManager.getInstance().findRequest(router.getPath());
                            if(dlRequest != null)
                                {
                                // The pending request's remaining work is updated from the BBMD
                                // task, so it matches the router no longer being a BBMD.
                                dlRequest.setRemainingTaskToDo(Task.DO_BBMD);
                                dlRequest.updateRemainingTaskToDo();
                             }
                            }
                        }
                    }
                }
            }

        return configurableRouters;
    }

    private static List<CoreNode> findAskingNetworks(CoreDataSession session, int network)
    {
        List<CoreNode> askingNetworks = new ArrayList<>();
        // navigating URN like /trees/network/<@SITE>/<@NETWORK>
        List<CoreNode> sites = session.getExpectedNode("/trees/network").getChildrenByType((short) 105);
        CoreNode.sort(sites);
        if(trace.verbose) trace.info("Found " + sites.size() + " sites in this database.");
        for(CoreNode site : sites)
            {
            // Sites and networks are sorted, so the networks found and the routers under them come
            // back in a repeatable order from one run to the next.
            List<CoreNode> networkNodes = CoreNode.sort(site.getChildrenByType((short) 202));

            if(trace.detail) trace.info("Found " + networkNodes + " network nodes under site " + site);

            if(trace.verbose) trace.info("Will now look at each network to find MEDIA_TYPE=bacnet/ip and NETWORK_NUMBER=" + network);
            for(CoreNode node: networkNodes)
                {
                MediaType mediaType = MediaType.fromString(node.getAttribute(CoreNodeConstants.MEDIA_TYPE));
                if(mediaType == MediaType.BACNET_IP)
                    {
                    // Only BACnet/IP networks whose number equals the requested one are collected.
                    // The same number may appear under several sites, and every match is added.
                    if(node.getIntAttribute(CoreNodeConstants.NETWORK_NUMBER)==network)
                        {
                        if(trace.verbose) trace.info("adding " + node + " to asking network list.");
                        askingNetworks.add(node);
                        }
                    }
                }
            }
        return askingNetworks;
    }

    private static Set<Integer> findAllNetworkNumbers(CoreDataSession session)
        {
        // A TreeSet removes duplicate network numbers and returns them in ascending order, so each
        // network is rebuilt once, from lowest to highest number.
        Set<Integer> netNumbers = new TreeSet<>();
        List<CoreNode> allBNETNodes = session.selectNodesByType((short) 202);
        // We have a list of all BNET Networks
        for (CoreNode net : allBNETNodes)
            {
            CoreNetwork network = (CoreNetwork) net;
            // A network without a media type reads as "unknown" and is skipped.
            MediaType mediaType = MediaType.fromString(network.getAttribute(CoreNode.MEDIA_TYPE, "unknown"));
            if(mediaType == MediaType.BACNET_IP)
                {
                netNumbers.add(network.getNetworkNumber());
                }

            }
        return netNumbers;
        }

    /**
     * This method allows code outside of this package to determine the subnet for a BACnet router.  While it is more
     * useful internal to this package, it may be nice to know what subnet a bacnet router lives on vs. another router
     * @param node - the HWDevice that you need to query the subnet of
     * @return 4 byte subnet of the given node, 0,0,0,0 if any exception occurs
     */
    static byte[] computeSubnet(CoreHWDevice node)
    {
        try
            {
            Address myAddress = createAddress(node);
            return myAddress.getSubnet();
            }
        catch(BBMDSetupException e)
            {
            if(trace.general) trace.error("Can not compute Subnet for " + node, e);
            return new byte[4];
            }
    }

    private static Address createAddress(CoreHWDevice node) throws BBMDSetupException
    {
        byte[] mac = null;
        byte[] mask = null;

        // make sure this node can act as a BBMD
        if(!node.isCapableOfBBMD())
            {
            String msg = "Node " + node + " is not BBMD capable.  Can not create an address for this node.";
            if(trace.general) trace.error(msg);
            throw new BBMDSetupException(msg);
            }

        // Also use this chance to make sure these attributes are on the core node...
        if(!node.hasAttribute(CoreNode.MAC_ADDRESS) || !node.hasAttribute(CoreNode.SUBNET_MASK))
            {
            String msg = "Router " + node + " is missing attribute for either mac-address or subnet-mask.";
            if(trace.general) trace.error(msg);
            throw new BBMDSetupException(msg);
            }

        String macAddress = node.getAttribute(CoreNodeConstants.MAC_ADDRESS, "");
        String subnetMask = node.getAttribute(CoreNodeConstants.SUBNET_MASK, "");

        // A dynamic address marker has no fixed IP to put in a table, so it is rejected.
        if(DynamicBindingUtility.isDynamicAddressMarker(macAddress))
            {
            String msg = "Router address cannot use dynamic addressing.";
            BBMDSetupException ex = new BBMDSetupException(msg);

            if(trace.general) trace.error(msg, ex);

            throw ex;
            }
        try
            {
            // 47808 is the port used when the MAC string has none. The MAC bytes then carry the
            // port, as removePortIfNecessary expects.
            mac = CJCommUtility.parseMacAddressString(macAddress, MediaType.BACNET_IP, 47808);
            mask = CommUtility.convertIpAddress(subnetMask);

            // The network number is 0, because only the MAC and mask are used, to get the subnet
            // and the MAC bytes.
            return new BACnetAddress(0, mac, mask);
            }
        catch(CJException e)
            {
            String msg = "Router address and/or subnet mask of wrong format and could not be turned into a BACnetAddress. ";
            if(trace.general) trace.error(msg, e);
            throw new BBMDSetupException(msg+e);
            }
    }

    /**
     * This method walks the current database for the specified network number and generates a table of BBMD's
     * that should be on the default route for each non-bbmd router on this network.  "default route" is at the
     * matching IP Subnet of this router.
     * @param session - the current dataSession
     * @param network - the network number that has been requested
     * @return the selected BBMDs and non-BBMDs for the network
     * @throws CJException - if anything goes wrong computing the table, this method throws an exception
     */
    public static BBMDTables generateBBMDTable(CoreDataSession session, int network) throws CJException
    {
        if(trace.verbose) trace.info("Starting to generate BBMD table for network " + network);

        List<CoreNode> askingNetworks = findAskingNetworks(session, network);

        if(trace.detail) trace.info("Found " + askingNetworks.size() + " networks that match.");
        // Fixup is on here, so routers without AUTO_IP_CONFIG lose their BBMD flag while the table
        // is generated.
        List<CoreHWDevice> configurableRouters = findConfigurableBbmds(askingNetworks, true);

        if(trace.detail) trace.info("Found " + configurableRouters.size() + " configurable routers under this network.");

        BBMDSelector.Result result = new BBMDSelector().selectBbmds(configurableRouters);

        // LinkedHashSets keep the selector's order and let the single-BBMD check move a device
        // from one set to the other.
        Set<CoreHWDevice> nonBBMDs = new LinkedHashSet<>(result.getNonBbmds());
        Set<CoreHWDevice> selectedBBMDs = new LinkedHashSet<>(result.getBbmds());

        handleSingleBbmdOnServerSubnet(nonBBMDs, selectedBBMDs);

        return new BBMDTables(network, selectedBBMDs, nonBBMDs);
    }

    private static void handleSingleBbmdOnServerSubnet(Set<CoreHWDevice> nonBBMDs, Set<CoreHWDevice> selectedBBMDs)
            throws CoreNotFoundException {
        // This only applies when exactly one BBMD was picked. With zero, or with two or more, the
        // selection is kept as it is.
        if (selectedBBMDs.size() != 1) {
            return;
        }
        // With a set of size one, the first element of toArray is the only selected BBMD.
        CoreHWDevice testRouter = (CoreHWDevice) selectedBBMDs.toArray()[0];
        byte[] testRouterSubnet = computeSubnet(testRouter);
        /* Get the address (port and subnet) that we are advertising
        *  on this connection and see if that subnet matches testRouterSubnet.
        *  If so, don't use this router as a BBMD, but rather update nonBBMDs
        *  to add this router.
        */
        CoreNetwork net = testRouter.findMyConnectionPoint();
        CoreNode connNode = net.getChild("~connection").getCoreNodeAttribute(CoreNode.TARGET);
        if (connNode.hasChild("ip_address")) {
            BACnetAddress addr;
            try {
                addr = getConnectionAddress(connNode);
                // If the single BBMD sits on the same subnet as the address this connection
                // advertises, it is moved into the non-BBMD set. This leaves no BBMD at all for
                // the network.
                if (Arrays.equals(testRouterSubnet, addr.getSubnet())) {
                    selectedBBMDs.remove(testRouter);
                    nonBBMDs.add(testRouter);
                }
            } catch (BBMDSetupException e) {
                if (trace.general)
                    trace.error("Could not determine Server's address on this connection " + connNode, e);
            }
        }
    }

    public static void makeDeviceBbmd(CoreHWDevice device) throws CJException
        {
        // A device that is already a BBMD is left untouched and nothing is recomputed.
        if(device.getBooleanAttribute(CoreNode.BBMD_ROUTER)) return;
        if(!device.getBooleanAttribute(CoreNode.AUTO_IP_CONFIG, false))
            throw new CJException("Device is not set for AUTO_IP_CONFIG");
        // Assumes the device's parent is a CoreNetwork.
        int networkNumber = ((CoreNetwork)device.getParent()).getNetworkNumber();
        BBMDTables bbmdTables = generateBBMDTable(device.getSession(), networkNumber);

        Address address = createAddress(device);
        // Only devices in this device's subnet are considered. This device is made the BBMD, and
        // any other device in the subnet that was flagged is cleared. Both are queued for
        // download.
        List<CoreHWDevice> list = bbmdTables.getBbmdsForSubnet(address.getSubnet());
        for(CoreHWDevice node : list)
            {
            // Compares by reference, which relies on the table holding the same node objects that
            // the session returns.
            if(node == device)
                {
                node.setBooleanAttribute(CoreNode.BBMD_ROUTER, true);
                node.markForDownload(TaskSet.BBMD);
                }
            else if(node.hasAttribute(CoreNode.BBMD_ROUTER) && node.getBooleanAttribute(CoreNode.BBMD_ROUTER))
                {
                node.setBooleanAttribute(CoreNode.BBMD_ROUTER, false);
                node.markForDownload(TaskSet.BBMD);
                }
            }
        }

    private static BACnetAddress getConnectionAddress(CoreNode connNode) throws BBMDSetupException {
        try {
            byte[] subnetMask = null;
            String ipString = connNode.getChild("ip_address").getValueString();
            byte[] mac;
            // An empty or missing ip_address falls back to the local host's address. That address
            // has no port appended, unlike the value parsed in the other branch.
            if (ipString == null || ipString.equals("")) {
                InetAddress iaddr = InetAddress.getLocalHost();
                mac = iaddr.getAddress();
            } else {
                mac = CJCommUtility.parseMacAddressString(ipString, MediaType.BACNET_IP, 47808);
            }
            String subnetString = connNode.getChild("subnetmask").getValueString();
            // An empty subnet mask leaves subnetMask null, and the BACnetAddress is built with a
            // null mask.
            if (subnetString != null && !subnetString.equals(""))
                subnetMask = CommUtility.convertIpAddress(subnetString);
            return new BACnetAddress(0, mac, subnetMask);
        }
        catch (UnknownHostException e) {
            if (trace.general) trace.error("Can not get local host address.");
            throw new BBMDSetupException("Could not determine local host address.");
        }
        catch (CJException ex) {
            if (trace.general) trace.error(
                        "Could not parse either the ip or subnet address for connection " + connNode);
            throw new BBMDSetupException("Could not parse ip or subnet address. ");
        }
    }

    private void assertDataLinkType(BACnetDataLink dl) throws BBMDSetupException
    {
        // only bacnet/ip supported
        if(!(dl instanceof BACnetDataLinkIP))
            throw new BBMDSetupException("The connection must be of type BACnet/IP to download BBMD tables.");
    }

    /**
     *  For a given router in a list of bbmd's, we need to verify we can talk to this router, possibly from
     *  another router (using remote/tunneled messages).  Get the mac address for this router from a binding,
     *  then find a good tunneling router, and download the table to the "final" router via the helper device
     */
    private void writeBBMDTableViaTunnelling(Connection connection, CoreHWDevice router, BBMDHelper helper, List<BroadcastDistributionEntry> entries) throws BBMDSetupException {

        BACnetAddress routerAddr = getBacnetAddressFromBinding(connection, router);

        try
            {
            // A null tunnel device is reported through its own exception before any write is
            // tried.
            CoreBACnetHWDevice tunnellingRouter = helper.findTunnelDevice(router);

            if(tunnellingRouter == null)
                {
                String msg = "Could not download bbmd table to " + router + " address=" + routerAddr.toString(MediaType.BACNET_IP) + " could not found a way to tunnel table to that address";
                if(trace.general)
                    trace.error(msg);
                throw new BBMDSetupException(msg);
                }

            BACnetAddress tunnelRouterAddress = getBacnetAddressFromBinding(connection, tunnellingRouter);

            if(trace.detail) trace.info("writing bbmd buffer to address: " + routerAddr.toString(MediaType.BACNET_IP) + " by tunneling through " + tunnelRouterAddress.toString());

            helper.writeBBMDTableToAddress(routerAddr, tunnelRouterAddress, entries);
            }
        catch(CommException | CoreNotFoundException ex)
            {
            String msg = "Could not download bbmd table to " + router + " address=" + routerAddr.toString(MediaType.BACNET_IP);
            if(trace.general)
                trace.error(msg, ex);
            throw new BBMDSetupException(msg + " Exception: " +ex);
            }
    }

    /**
     * This router's mac address will allow us to talk an send a bvlc message to the router by conventional means and download the table
     */
    private void writeBBMDTableViaBVLC(Connection connection, CoreHWDevice router, BBMDHelper helper, List<BroadcastDistributionEntry> entries) throws BBMDSetupException {
        BACnetAddress addr = getBacnetAddressFromBinding(connection, router);

        if(trace.detail) trace.info("writing bbmd buffer to address: " + addr.toString(MediaType.BACNET_IP));
        try
            {
            helper.writeBBMDTableToAddress(addr, entries);
            }
        catch(CommException ex)
            {
            String msg = "Could not download bbmd table to " + router + " address=" + addr.toString(MediaType.BACNET_IP);
            if(trace.general)
                trace.error(msg, ex);
            throw new BBMDSetupException(msg + " Exception: " +ex);
            }
    }

    /**
     * Reuses an existing static binding when there is one. Otherwise a binding is added for the
     * lookup and removed again right away, so no binding is left behind by this call.
     */
    private BACnetAddress getBacnetAddressFromBinding(Connection connection, CoreHWDevice router) throws BBMDSetupException {
        // going to try to send the bbmd table to the router, find the address from the default address binding if possible
        BACnetAddressBinding addrbind = StaticBindingUtility.getExistingAddressBinding(connection, router);
        if(addrbind == null)
            {
            try
                {
                // no address binding present.  Add a temporary binding to find an address for downloading
                StaticBindingUtility.addBindingIfNecessary(connection, router);
                addrbind = StaticBindingUtility.getExistingAddressBinding(connection, router);
                // The temporary binding is removed before its address is used. Only the address
                // object read from it is kept.
                StaticBindingUtility.removeBinding(router);
                }
            catch(CJException ex)
                {
                // if we can't add the binding and read a valid address using the binding, then fail
                throw new BBMDSetupException("Could not determine IP address for sending BBMD table requests.  Verify the connection is valid for device: " + router);
                }
            }
        // Adding a binding does not guarantee that one can be read back. A null here fails with a
        // NullPointerException, not with BBMDSetupException.
        BACnetAddress addr = addrbind.getAddress();
        return addr;
    }

    /**
     *  Posts the table to the network port object of the device via properties
     */
    private void writeBBMDTableViaProperties(Connection connection, CoreBACnetHWDevice router, BBMDHelper helper, List<BroadcastDistributionEntry> entries) throws BBMDSetupException {

        String npo_id = determineNetworkPortForDevice(connection, router);

        // An empty id means no IPv4 or IPv6 network port matched the device's network number.
        if(npo_id.isEmpty())
            throw new BBMDSetupException("Network Port object cannot be found.");

        try
            {
            helper.writeBBMDTable(router, npo_id, entries);
            }
        catch(CJException e)
            {
            throw new BBMDSetupException(e.getMessage());
            }
    }


    /**
     * This method will determine the best method to use for downloading BBMD tables to the specified router and
     * will then go ahead and send the table to the specified router device.
     */
    public void downloadTableToRouter(Connection connection, CoreHWDevice router, List<BroadcastDistributionEntry> entries) throws BBMDSetupException
        {
        BACnetProtocol myProtocol = ((BACnetClientRequestProcessor)connection.getClientService().getRequestProcessor()).getProtocol();
        BBMDHelper helper = new BBMDHelper(myProtocol);


        // For BVLC, tunnelling through another router is tried first. Without tunnelling, the
        // connection must support BBMD and use a BACnet/IP data link before a direct write.
        if(supportsBVLCBBMDDownload(connection, router))
            {
            if(helper.isTunnelingRequired(router))
                {
                writeBBMDTableViaTunnelling(connection, router, helper, entries);
                }
            else
                {
                // not tunneling, just post the table to the target device
                if(!connection.getType().supportsBBMD())
                    throw new BBMDSetupException("Can't download bbmd tables to a non bacnet IP service. Router="+router);
                assertDataLinkType(myProtocol.getDataLink());
                writeBBMDTableViaBVLC(connection, router, helper, entries);
                }
            }
        else
            {
            // post values to the npo via successive writes of the properties
            writeBBMDTableViaProperties(connection, (CoreBACnetHWDevice)router, helper, entries);
            }
        }

    public boolean supportsBVLCBBMDDownload(Connection connection, CoreHWDevice device)
        {
            try {
            // read PR.protocol revision
                ASNBuffer buffer = RPUtility.readProperty(connection, device.getDeviceId(), device.getDeviceId(), BACnet.PROPID_PROTOCOL_REVISION, -1, false);
                int pr_revision = buffer.decodeUnsigned(-1);
                // Protocol revision 17 is the cut-off: a device reporting a revision below 17 gets
                // its table over BVLC, and 17 or above is written to its network port object
                // instead.
                return pr_revision < 17;  // prior to this version, bvlc ux download was supported.
            } catch (CJException e) {
                // the protocol revision could not be read, so assume BVLC download is supported
            }
        // A failed read of the protocol revision lands here too, so a device that cannot answer is
        // still sent the table over BVLC.
        return true;
        }

    /**
     * Determines the network port object of the device that is on the device's BACnet/IP network.
     * @param connection - connection to send requests via
     * @param device - the device whose network port objects are examined
     * @return the object identifier of the matching network port object, an empty string if none matches
     */
    public String determineNetworkPortForDevice(Connection connection, CoreBACnetHWDevice device)
    {
        try
            {
            CoreNode npoGroup = device.evalToNode("driver/npo");
            int networkNumber = -1;
            List<NpoInfo> listNpoInfo = new ArrayList<>();

            // Gen5 devices are read from the local database after a refresh. Plain BACnet devices
            // are read over the connection. Any other access type leaves the list empty, so no
            // port matches.
            if (device.isAccessTypeGen5())
                listNpoInfo = readNPOObjectData (device, npoGroup.getChildren());

            else if (device.isAccessTypeBacnet())
                listNpoInfo = readNPOObjectData (connection, device);

            // we have the list of NPOs...
            networkNumber = getMyIPNetworkNumber(device);

            return getNPOByNetwork(listNpoInfo, networkNumber);
            }
        catch (CoreExpressionException e)
            {
            if (trace.on) trace.error("Could not locate Network Port Group in this device "  + device.getDeviceId(true));
            // When the port group cannot be evaluated, the fixed id "56:1" is returned instead of
            // an empty string. Callers then try to write to that object and do not fail.
            return "56:1";
            }
    }

    private int getMyIPNetworkNumber(CoreBACnetHWDevice device)
        {
        CoreNetwork network = (CoreNetwork)device.getParent();
        String mediaTypeStr = network.getAttribute(CoreNode.MEDIA_TYPE, "");
        
        // Both IPv4 and IPv6 media types count as IP networks here.
        if (mediaTypeStr.equals(MediaType.BACNET_IP.toString()) || mediaTypeStr.equals(MediaType.BACNET_IPV6.toString()))
            return network.getNetworkNumber();

        return -1;
        }
    /**
     * This routine will search through a list of Network Port Objects finding the one that contains the
     * match network number.
     */
    private String getNPOByNetwork(List<NpoInfo> npoIds, int networkNumber)
        {
        // The first matching port wins, so if two ports have the same network number, list order
        // decides.
        for(NpoInfo npoInfo : npoIds)
            {
            if (networkNumber == npoInfo.getNetworkNumber())
                return npoInfo.getObjectIdentifier();
            }
        return "";
        }

    /**
     * This method will read the properties of the NPO based objects from the supplied connection
     */
    public List<NpoInfo> readNPOObjectData (Connection connection, CoreBACnetHWDevice device)
        {
        List<BACnetMultiplePropertyContainer> valuesToRead = new ArrayList<>();
        // Properties 427 and 425 are read as network type and network number, in line with how the
        // values are used below.
        List<BACnetMultiplePropertyContainer.PropertyData> propertyData = List.of(
            new BACnetMultiplePropertyContainer.PropertyData(BACnet.PROPID_NETWORK_TYPE, -1, -1),
            new BACnetMultiplePropertyContainer.PropertyData(BACnet.PROPID_NETWORK_NUMBER, -1, -1));

        List<NpoInfo> networkPortInfoList = new ArrayList<>();
        try
        {
            List<Integer> objectids = ObjectDiscovery.getObjectList(connection, device.getDeviceId(), true);
            for(int id : objectids)
                {
                // Object type 56 is the network port type. Only those objects are queued for the
                // multi-property read.
                if(BACnet.getObjidType(id) == BACnet.OBJTYPE_NETWORK_PORT)
                    {
                    String strid = BACnet.intToString(id);
                    valuesToRead.add(new BACnetMultiplePropertyContainer(device.getDeviceId(), strid, propertyData));
                    }
                }
            // read network type and network number of all network port objects
            Map<Integer, Map<BACnetMultiplePropertyContainer.PropertyData,Object>> result = RPMUtility.readPropertyMulti(connection, valuesToRead, true, false);

            String npo_id = "";
            BACnetNetworkType type = BACnetNetworkType.Arcnet;
            int networkNumber = 0;

            for(int objectid : result.keySet())
                {
                // Defaults are reset for each object. A port with no readable type is treated as
                // Arcnet, which is then dropped, and a missing number reads as 0.
                type = BACnetNetworkType.Arcnet;
                networkNumber = 0;
                Map<BACnetMultiplePropertyContainer.PropertyData, Object> dataValue = result.get(objectid);
                for(BACnetMultiplePropertyContainer.PropertyData data : dataValue.keySet())
                    {
                    if(data.propid == BACnet.PROPID_NETWORK_TYPE && dataValue.get(data) instanceof String)
                        {
                        int typeValue = Integer.parseInt((String)dataValue.get(data));
                        if(typeValue >= 0 && typeValue < BACnetNetworkType.values().length)
                            type = BACnetNetworkType.values()[typeValue];
                        }
                    if(data.propid == BACnet.PROPID_NETWORK_NUMBER && dataValue.get(data) instanceof String)
                        networkNumber = Integer.parseInt((String) dataValue.get(data));
                    }
                npo_id = BACnet.intToString(objectid);
                // Only IPv4 ports are kept on this path. The Gen5 path keeps both IPv4 and IPv6.
                if(type == BACnetNetworkType.IPv4)
                    {
                    NpoInfo npoInfo = new NpoInfo(npo_id, type, networkNumber);
                    networkPortInfoList.add(npoInfo);
                    }
                }
            }
        catch(CJException e)
            {
            if (trace.on) trace.error("Could not update properties of NPO objects in device "  + device.getDeviceId(true), e);
            }
        return networkPortInfoList;
        }

    /**
     * Gen5 devices have all NPO's populated in the local DB.  The relevant values are refreshed from the field
     * and then read for each visible NPO.
     */
    public List<NpoInfo> readNPOObjectData(CoreBACnetHWDevice device, List<CoreNode> npoObjects)
        {
        List<NpoInfo> networkPortInfoList = new ArrayList<>();
        try
            {
            FieldDataSession fds = device.getSession().getFieldDataSession();

            if (fds == null)
                {
                // no field data session yet
                device.getSession().useFieldDataSession();
                }
            fds = device.getSession().getFieldDataSession();

            if (fds != null)
                {
                for(CoreNode npo : npoObjects)
                    {
                    // Each visible port's three values are deferred and then fetched together in a
                    // single batch per port.
                    fds.deferAccess();
                    if (npo.getIsInvisible()) continue; // skip invisible items.
                    npo.getExpectedChild("network_type").makeFresh(2);
                    npo.getExpectedChild("object_identifier").makeFresh(2);
                    npo.getExpectedChild("network_number").makeFresh(2);
                    fds.getDeferredNodes(true, true, 0, true);
                    }
                // The field data session is closed after the refresh, whether this method opened
                // it or not.
                fds.close();
                }

            for(CoreNode npo : npoObjects)
                {
                if (npo.getIsInvisible()) continue; // skip invisible items.
                String typeValue = npo.getExpectedChild("network_type").getValueString();
                if (typeValue == null) continue;  // skip, no type definedd

                int value = Integer.parseInt(typeValue);
                // Out-of-range network type values are skipped here, as in the connection-based
                // read.
                if (value < BACnetNetworkType.values().length)
                    {
                    BACnetNetworkType type = BACnetNetworkType.values()[value];
                    String objectIdentifier = npo.getExpectedChild("object_identifier").getValueString();
                    int networkNumber = npo.getExpectedChild("network_number").asUnsigned().getValue();

                    if (type == BACnetNetworkType.IPv4
                            || type == BACnetNetworkType.IPv6)
                        networkPortInfoList.add(new NpoInfo(objectIdentifier, type, networkNumber));
                    }
                }
            }
        catch(CJException e)
            {
            if (trace.on) trace.error("Could not update properties of NPO objects in device "  + device.getDeviceId(true), e);
            }
        return networkPortInfoList;
        }

    // holder for NPO data
    private static class NpoInfo
        {
        private final String objectIdentifier;
        private final BACnetNetworkType networkType;
        private final int networkNumber;

        public NpoInfo(String objid, BACnetNetworkType type, int networkNumber)
        {
            this.objectIdentifier = objid;
            this.networkType = type;
            this.networkNumber = networkNumber;
        }

        public String getObjectIdentifier() {
            return objectIdentifier;
        }

        public BACnetNetworkType getNetworkType() {
            return networkType;
        }

        public int getNetworkNumber() {
            return networkNumber;
        }
    }

    /**
     * Recreate BBMD table for all networks of type bacnet/ip and mark devices to be configured that need it.
     * Devices that no longer are included in a bbmd_table will be "unmarked" for bbmd task. This will not delete
     * any existing work, just mark devices as BBMD/or not based on current list.
     */
    public static List<BBMDTables> updateBBMDStatusAll(CoreDataSession session) throws BBMDSetupException {
        List<BBMDTables> tableList = new ArrayList<>();
        try {
            Set<Integer> netNumbers = findAllNetworkNumbers(session);
            // Networks are rebuilt one at a time. The first failure ends the loop, and the tables
            // already built are not returned.
            for (int net : netNumbers) {
                BBMDTables tables = updateBBMDStatus(session, net);
                tableList.add(tables);
            }

            if (trace.general) trace.info("BBMD tables have been re-generated.");

            return tableList;
        } catch (CJException e) {
            throw new BBMDSetupException("Could not update BBMDStatus'.  " + e);
        }
    }

    /**
     * In this case, the node can be a child of the network - this allows us to get the network number from the parent
     * @param node some device from which we need to create a new bbmd table (can be scoped to all devices on parent network
     * @return the BBMD tables for the parent network.  This can be used to download new tables when the BBMD status is already setup
     * @throws BBMDSetupException - if any exception occurs, we will re-throw it as a BBMDSetupException
     */
    public static BBMDTables updateBBMDStatus(CoreNode node) throws BBMDSetupException
        {
        if(node instanceof CoreBACnetHWDevice)
            {
            // Assumes the device's parent is a CoreNetwork.
            int network = ((CoreNetwork) node.getParent()).getNetworkNumber();
            return updateBBMDStatus(node.getSession(), network);
            }
        throw new BBMDSetupException("Incorrect usage of updateBBMDStatus - node passed in must be of type CoreBACnetHWDevice");
        }

        /**
         * Recreate BBMD table for the specified network and mark devices to be configured that need it.
         * Devices that no longer are included in a bbmd_table will be "unmarked" for bbmd task. This will not delete
         * any existing work, just mark devices as BBMD/or not based on current list
         *
         * @param session - any datasession object will work for this method
         * @param network - the network number for the device tree we need to recalculate the list for
         * @return the BBMD tables for the network - these can be used to download new tables
         * @throws BBMDSetupException - if any exception occurs, we will re-throw it as a BBMDSetupException
         */
    public static BBMDTables updateBBMDStatus(CoreDataSession session, int network) throws BBMDSetupException {
        Downloader downloader = new Downloader(session.getUserSession());
        BBMDTables tables;

        try
            {
            tables = BBMDSetup.generateBBMDTable(session, network);

            if(trace.general) trace.info("Found " + tables.getBBMDs().size() + " BBMDs and " + tables.getnonBBMDs().size() + " non BBMDs for network " + network + ".");

            for(CoreHWDevice node : tables.getBBMDs())
                {
                node.setBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, true);
                // PRE_DELETE holds space-separated handler keys. "router" is appended once, or set
                // alone when the attribute is missing.
                if(node.hasAttribute(CoreNode.PRE_DELETE))
                    {
                    String handlerKey = node.getAttribute(CoreNode.PRE_DELETE);
                    // This is a substring check, so any key that already contains "router" counts
                    // as present.
                    if(!handlerKey.contains("router"))
                        {
                        handlerKey += " router";
                        node.setAttribute(CoreNode.PRE_DELETE, handlerKey);
                        }
                    }
                else
                    {
                    node.setAttribute(CoreNodeConstants.PRE_DELETE, "router");
                    }
                node.markForDownload(TaskSet.BBMD);
                if(trace.verbose) trace.info("Marked " + node + " as BBMD and for download.");
                }

            for(CoreHWDevice node : tables.getnonBBMDs())
                {
                // Only devices that were flagged as BBMDs are cleared and queued. Devices that
                // were never flagged are not marked for download.
                if (node.hasAttribute(CoreNode.BBMD_ROUTER) && node.getBooleanAttribute(CoreNode.BBMD_ROUTER))
                    {
                    node.setBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, false);
                    node.markForDownload(TaskSet.BBMD);
                    if(trace.verbose) trace.info("Marked " + node + " as non-BBMD and for download.");
                    }
                }
            }
            catch(CJException e)
                {
                String msg = "Could not regenerate bbmd tables download for network " + network;
                if(trace.general) trace.error(msg, e);
                throw new BBMDSetupException(msg+" Exception: "+e.getMessage());
                }
            finally
                {
                // The downloader is closed on every path, including failure.
                downloader.close();
                }

        return tables;
    }

    public static List<CoreHWDevice> getBBMDList(CoreDataSession session, int network)
        {
        List<CoreHWDevice>  bbmdList = new ArrayList<>();

        List<CoreNode> askingNetworks = findAskingNetworks(session, network);
        List<CoreHWDevice> configurableRouters = findConfigurableBbmds(askingNetworks, false);

        if(trace.general) trace.info("Found " + configurableRouters.size() + " routers that are configurable for network " + network);

        for(CoreHWDevice node: configurableRouters)
            {
             // This uses the stored BBMD flag, not a fresh selection, so the list reflects the
             // last status update.
             if (node.hasAttribute(CoreNodeConstants.BBMD_ROUTER) && node.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER))
                 {
                 bbmdList.add(node);
                 }
            }
         if(trace.general) trace.info("Found " + bbmdList.size() + " selected bbmds for network " + network);

        // we need to sort this list by subnet so we know that we can make a table based on it
        bbmdList.sort(SubnetComparator.INSTANCE);

        return bbmdList;
        }
    private static List<CoreNode> getBbmdsForNetworkList(List<CoreNode> networks)
    {
        List<CoreNode> routers = new ArrayList<>();

        for(CoreNode netNode: networks)
        {
            List<CoreNode> allBbmdDevices = getBbmdDevices(netNode);
            if(trace.verbose) trace.info("Found " + allBbmdDevices.size() + " under the asking networks.");
            routers.addAll(allBbmdDevices);
        }
        return routers;
    }

    public static List<CoreNode> getValidFDHosts(CoreDataSession session)
        {
        List<CoreNode> fdHosts = new ArrayList<>();
        Set<Integer> netNumbers = findAllNetworkNumbers(session);

        // since there can be multiple networks in a database, we need to go get bbmds for each network
        // separately - for each one, add to fd hosts
        for (int net : netNumbers)
            {
            List<CoreNode> askingNetworks = findAskingNetworks(session, net);
            List<CoreNode> configurableBbmds = getBbmdsForNetworkList(askingNetworks);

            if(trace.general) trace.info("Found " + configurableBbmds.size() + " routers that are configurable for network " + net);

            for(CoreNode node: configurableBbmds)
                {
                if (node instanceof CoreBACnetHWDevice)
                    {
                    CoreBACnetHWDevice deviceNode = (CoreBACnetHWDevice) node;
                    // Devices with dynamic addresses cannot be foreign-device hosts because their
                    // address is not fixed.
                    if (deviceNode.isUsingDynamicAddressing()) continue;
                    }
                // A device is a host if it is a BBMD, or if it is not auto-configured and may run
                // as a BBMD on its own. Auto-configured devices that are not BBMDs are excluded.
                if (node.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, false))
                    fdHosts.add(node);
                else if (!node.getBooleanAttribute(CoreNode.AUTO_IP_CONFIG, false))
                    fdHosts.add(node);
                }
            // This logs the running total over all networks handled so far, not the count for this
            // network alone.
            if(trace.general) trace.info("Found " + fdHosts.size() + " possible fd hosts for network " + net);
            }
        return fdHosts;
        }

    /**
     * This method is used by the Download task to perform a download of the table to a hwdevice.  It will
     * determine if the device needs a table and if so, it will figure out the correct list of bbmds, generate
     * the table, and figure out a method to download the table.  One method is via the BVLC service's
     * write-broadcast-distribution-table service.  If this exists on the connection or on another router that
     * has to be tunneled-through, then this method uses it.  Otherwise the data is posted to the network port
     * object of the device.
     * @param router - device to download the bbmd table to (called the "final" router)
     * @throws BBMDSetupException if the table can not be created or downloaded
     */
    public static void downloadBBMDtoRouter(Connection connection, CoreHWDevice router) throws BBMDSetupException
    {
        // no reason to download the table to a device that doesn't need it
        if(router.hasAttribute(CoreNodeConstants.BBMD_ROUTER) && router.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER))
            {
            // The parent is cast to CoreBACnetNetwork here, while other methods cast to
            // CoreNetwork. A router whose parent is some other network type would throw
            // ClassCastException.
            int network = ((CoreBACnetNetwork) router.getParent()).getNetworkNumber();
            List<CoreHWDevice> bbmdlist = getBBMDList(router.getSession(), network);

            if(trace.detail) trace.info("BBMD Table contains " + bbmdlist.size() + " entries.");
            List<BroadcastDistributionEntry> bdtTable = new ArrayList<>(bbmdlist.size());
            // Each entry comes from the node's own MAC and port, and 47808 is the port used when
            // the MAC string gives none. getBBMDList returns its list sorted by subnet, so the
            // entries follow subnet order. One node without a usable address makes createAddress
            // throw and ends the whole download.
            for(CoreHWDevice node : bbmdlist)
                {
                Address address = createAddress(node);
                int port = CJCommUtility.getPortFromIPAddress(address.getMacAddress(), 47808);
                // A 6-byte IPv4 MAC is address plus port and an 18-byte IPv6 MAC is likewise
                // address plus port. The port is already held in 'port', so only the leading 4 or
                // 16 address bytes go into the entry.
                byte[] addressOnly = BBMDSetup.removePortIfNecessary(address.getMacAddress());
                BroadcastDistributionEntry entry = new BroadcastDistributionEntry(port, "", addressOnly, bbmdMask);
                bdtTable.add(entry);
                }

            if(trace.general) trace.info("Found table and encoded it.  About to download to " + router);

            new BBMDSetup().downloadTableToRouter(connection, router, bdtTable);
            }
        }

    private static byte[] removePortIfNecessary(byte[] addressAndPort)
        {
        if(addressAndPort.length == 6)
            {
            // we have an ipv4 address
            byte[] addressOnly = new byte[4];
            System.arraycopy(addressAndPort, 0, addressOnly, 0, 4);
            return addressOnly;
            }
        if(addressAndPort.length == 18)
            {
            // we have an ipv6 address
            byte[] addressOnly = new byte[16];
            System.arraycopy(addressAndPort, 0, addressOnly, 0, 16);
            return addressOnly;
            }
        // otherwise, just return the buffer untouched
        return addressAndPort;
        }

}
