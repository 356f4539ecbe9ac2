package com.callazo.green.core.comm;

import com.callazo.green.comm.cmnet.protocol.CMnetAddress;
import com.callazo.green.comm.cmnet.protocol.CMnetDevice;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetClientRequestProcessor;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.CMnetIPConnection;
import com.callazo.green.core.comm.connection.CMnetInternalDialInConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreSiteNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Set the static MAC address bindings for the device.
 */
public class CMnetBindingUtility
{
    private static final CJTrace trace = new CJTrace(CMnetBindingUtility.class);

    private CMnetBindingUtility()
    {
        //Not a public constructor
    }

    /**
     * Determine all gateways that can be accessed through the given Connection and
     * then Set all the bindings for those networks.
     *
     * @param connection A connection to the CCN.
     * @throws CJException If there is a problem establishing the bindings.
     */
    public static void establishBindings(Connection connection) throws CJException
    {
        CoreDataSession session = null;

        try
        {
            session = CoreDataSession.open();
            List connectionNetworks = null;
            if (connection instanceof CMnetInternalDialInConnection)
            {
                int site = ((CMnetInternalDialInConnection) connection).getSite();
                // Dial-in connections are matched by site number, since they have no connection
                // path to compare.
                connectionNetworks = findNetworksForSite(site, session);
            }
            else
            {
                connectionNetworks = findNetworksWithConnection(connection, session);
            }

            setBindingsForNetworkList(connectionNetworks, connection);

        }
        catch (CoreDatabaseException e)
        {
            // Database failures are only traced, not rethrown; bindings for networks are then
            // skipped.
            if (trace.general) trace.error("Unexpected Exception: ", e);
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }

        // Runs after the session is closed and even when the database lookup failed, so non-IP
        // connections always get a serial binding with site -1 and gateway 0.
        if (!(connection instanceof CMnetIPConnection))
        {
            CMnetDevice myDevice = ((CMnetClientRequestProcessor) connection.getClientService().getRequestProcessor()).getDevice();
            CMnetBindingUtility.establishSerialBinding(null, -1, 0, myDevice);
        }
    }

    /**
     * Loop through list of Networks and establish MAC address bindings for all gateways.
     *
     * @param connectionNetworks networks visible from this connection
     * @param connection         a connection which provides access to the network
     * @throws CJException if a problem occurs establishing the bindings
     */
    private static void setBindingsForNetworkList(List connectionNetworks, Connection connection) throws CJException
    {
        Iterator iter = connectionNetworks.iterator();
        while (iter.hasNext())
        {
            CoreNode network = (CoreNode) iter.next();

            // Only gateway children (type 305) of each network get bindings; other devices are
            // reached through them.
            List childrenGateways = network.getChildrenByType((short) 305);
            Iterator iter2 = childrenGateways.iterator();
            while (iter2.hasNext())
            {
                CoreNode gateway = (CoreNode) iter2.next();
                establishBindingsForThisGateway(connection, gateway);
            }
        }
    }

    /**
     * Find the networks under the first site that has the given SGMP site number.
     *
     * @param site    cctt site number for which we would like to find a network(s)
     * @param session connected site session
     * @return a list of zero or more Networks.
     */
    private static List findNetworksForSite(int site, CoreDataSession session)
    {
        List connectionNetworks = new ArrayList();

        CoreNode networkTree = session.getExpectedNode("$net");

        List sites = networkTree.getChildrenByType((short) 105);
        Iterator iter = sites.iterator();
        while (iter.hasNext())
        {
            CoreSiteNode siteNode = (CoreSiteNode) iter.next();
            // Only the first site with a matching number is used; duplicate site numbers beyond it
            // are ignored, and an unmatched site yields an empty list.
            if (siteNode.getIntAttribute(CoreNode.SITE_NUMBER, 0) == site)
            {
                connectionNetworks.addAll(siteNode.getChildrenByType((short) 300));
                break;
            }
        }
        return connectionNetworks;
    }

    /**
     * Find all the networks in the db that match the connection path of the given connection.
     * Matching is performed by looking into the ~connection relationship of the
     * network declarations in the DB.  A list is created from all the networks in the DB
     * and reduced down to networks with identical connection path.
     *
     * @param connection a Connection for which we want the connected networks.
     * @param session    a Core Data session for accessing the db.
     * @return a list of zero or more Networks.
     */
    private static List findNetworksWithConnection(Connection connection, CoreDataSession session)
    {
        String connectionPath = connection.getConnectionPath();
        List connectionNetworks = new ArrayList();

        CoreNode networkTree = session.getExpectedNode("$net");

        /*
         * Gather all the networks from all sites.  We will then prune this list down
         * to the networks that can be accessed from this connection.
         */
        List sites = networkTree.getChildrenByType((short) 105);
        Iterator iter = sites.iterator();
        while (iter.hasNext())
        {
            CoreNode site = (CoreNode) iter.next();
            connectionNetworks.addAll(site.getChildrenByType((short) 300));
        }

        /*
         * Discard networks that don't use this connection.
         */
        Iterator iter2 = connectionNetworks.iterator();
        while (iter2.hasNext())
        {
            CoreNode network = (CoreNode) iter2.next();
            try
            {
                // A network with no ~connection child cannot use this connection, so it is dropped
                // rather than failing the search.
                CoreNode child = network.getChild("~connection");
                String target = child.getAttribute(CoreNode.TARGET, "");
                // Paths are compared ignoring case; a missing target defaults to "" and never
                // matches a non-empty path.
                if (!connectionPath.equalsIgnoreCase(target))
                {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // pruning.
                    iter2.remove();
                }
            }
            catch (CoreNotFoundException e)
            {
                iter2.remove();
            }
        }

        return connectionNetworks;
    }

    /**
     * Add the binding for a gateway that is accessed through this connection:
     * an IP binding for IP connections, otherwise a serial binding.
     *
     * @param connection connection for which this method is called.
     * @param device     A gateway which is accessed through this connection.
     * @throws com.callazo.green.common.CJException
     *          if there are problems establishing the binding
     */
    private static void establishBindingsForThisGateway(Connection connection, CoreNode device) throws CJException
    {
        //Gather the all the necessary data to set up bindings.
        CMnetClientRequestProcessor reqProc = (CMnetClientRequestProcessor) connection.getClientService().getRequestProcessor();
        CMnetDevice protocolDevice = reqProc.getDevice();

        CmnetAddressInfo addr = new CmnetAddressInfo();
        device.getSGMP(addr);
        int site = addr.site;
        int gateway = addr.gateway;

        if (connection instanceof CMnetIPConnection)
        {
            establishIPBinding(device, site, gateway, protocolDevice);
        }
        else
        {
            establishSerialBinding(null, site, gateway, protocolDevice);
        }
    }

    /**
     * Determine whether we are to use NAT addresses.
     *
     * @param device device for which this operation is called
     * @return true if Nat Attributes are to be used.
     * @throws CoreNotFoundException
     */
    private static boolean useNatBinding(CoreNode device) throws CoreNotFoundException
    {
        // NAT is used only when both the system-wide switch and the gateway's own site say devices
        // are behind NAT.
        boolean enable_nat = device.getSession().getExpectedNode("/trees/config/system/enable_nat").getBooleanAttribute(CoreNode.VALUE, false);
        if (enable_nat)
        {
            CoreSiteNode site = (CoreSiteNode) device.findMySite();
            return site.areDevicesBehindNat();
        }
        else
        {
            return false;
        }
    }

    /**
     * Set the binding for a gateway accessed through an IP connection.
     *
     * @param device         gateway for which we would like to set the bindings
     * @param site           site containing the gateway
     * @param gateway        gateway number for Gateway to which we need an IP binding
     * @param protocolDevice protocol device to which we need to add the bindings
     * @throws CMnetException If there is a problem setting the binding for this device.
     */
    private static void establishIPBinding(CoreNode device, int site, int gateway, CMnetDevice protocolDevice) throws CMnetException
    {
        byte[] ipAddress;
        String lgnetid;

        try
        {
            CoreNode netNumbers = device.getChild("driver").getChild("legacy_fb").getChild("parameters").getChild("cmsp").getChild("netp");

            ipAddress = getIpAddress(device, gateway, netNumbers);

            //Set LGNet-ID
            lgnetid = netNumbers.getChild("scpe").getValueString();
            // A null LGNet-ID is stored as an empty string; others are trimmed before binding.
            if (lgnetid == null) lgnetid = "";
            else lgnetid = lgnetid.trim();

            protocolDevice.addBinding(site, gateway, lgnetid, ipAddress);

        }
        catch (CoreNotFoundException ex)
        {
            if (trace.general) trace.error("Binding problem for " + device, ex);
            // Missing IP parameters usually mean the gateway is configured for a non-IP
            // connection; both failure paths report code 28160.
            throw new CMnetException("Address Binding could not be established for gateway " + device +
                    ". Gateway does not contain IP parameters as expected.  Check your connection type for this gateway.", (short) 28160);
        }
        catch (CJException e)
        {
            if (trace.general) trace.error("Binding problem for " + device, e);
            throw new CMnetException("Address Binding could not be established for gateway " + device + ". " + e.getMessage(), (short) 28160);
        }
    }

    public static byte[] getCMnetRouterIpAddress(CoreNode device) throws CJException
    {
        CoreNode netNumbers = device.getChild("driver").getChild("legacy_fb").getChild("parameters").getChild("cmsp").getChild("netp");

        CmnetAddressInfo addr = new CmnetAddressInfo();
        device.getSGMP(addr);

        return getIpAddress(device, addr.gateway, netNumbers);
    }

    private static byte[] getIpAddress(CoreNode device, int gateway, CoreNode netNumbers) throws CJException
    {
        byte[] ipAddress = null;
        //First determine if we are using Nat or standard IP should be used.

        boolean use_nat = useNatBinding(device);
        if (use_nat)
        {
            String ipString = device.getAttribute(CoreNode.NAT_ADDRESS, "");
            // An empty NAT address falls back to the normal IP address below.
            if (ipString.length() != 0)
            {
                ipAddress = CJCommUtility.parseMacAddressString(ipString, MediaType.BACNET_IP, 47806);
            }
        }

        //In case ipAddress is still null after the attempt at NAT...we need to get the normal IP Address
        if (ipAddress == null)
        {
            ipAddress = new byte[6];
            // port 47806 (0xBABE)
            ipAddress[4] = (byte) 0xBA;
            ipAddress[5] = (byte) 0xBE;

            boolean useDefault = device.getChild("driver").getChild("device").getChild("use_default_ip").getBooleanAttribute(CoreNode.VALUE, false);

            if (useDefault)
            {
                ipAddress[0] = (byte) 192;  //c0
                ipAddress[1] = (byte) 168;  //a8
                ipAddress[2] = (byte) 168;  //a8
                ipAddress[3] = (byte) gateway;
            }
            else
            {
                // ip3 holds the first octet and ip0 the last; setGatewayAddress writes them in the
                // same order.
                ipAddress[0] = (byte) netNumbers.getChild("cstm").getChild("ip3").getIntAttribute(CoreNode.VALUE, 0);
                ipAddress[1] = (byte) netNumbers.getChild("cstm").getChild("ip2").getIntAttribute(CoreNode.VALUE, 0);
                ipAddress[2] = (byte) netNumbers.getChild("cstm").getChild("ip1").getIntAttribute(CoreNode.VALUE, 0);
                ipAddress[3] = (byte) netNumbers.getChild("cstm").getChild("ip0").getIntAttribute(CoreNode.VALUE, 0);
            }
        }
        return ipAddress;
    }

    /**
     * Set the default binding for the Serial Port.  This implementation
     * uses a one byte array holding zero to represent the MAC address associated
     * with the serial port.
     *
     * @param notUsed        ignored.
     * @param site           site number CCN site number
     * @param gateway        gateway address within the CCN site.
     * @param protocolDevice protocol device object that we will set the bindings for
     * @throws CMnetException if any problem arises from the protocol layer and is caught during the call.
     */
    private static void establishSerialBinding(CoreNode notUsed, int site, int gateway, CMnetDevice protocolDevice) throws CMnetException
    {
        // A one-byte zero stands in for the MAC address of the serial port.
        byte[] dummy = new byte[]{0};
        protocolDevice.addBinding(site, gateway, "Serial", dummy);
    }

    /**
     * Gets the object node under a specified Device node for the given fb.
     * An fb of 15 returns the device's "driver" node.
     *
     * @param device device node
     * @param fb     FB number
     * @return the object node for this FB
     * @throws CoreNotFoundException if the FB can not be found under the device
     */
    public static CoreNode getEquipmentUnderDevice(CoreNode device, int fb) throws CoreNotFoundException
    {
        return getObjectNode(device, fb);
    }

    /**
     * Find the equipment node for a specified physical address.
     *
     * @param session The current data model session
     * @param site    CCN site number
     * @param gateway CCN gateway network address
     * @param module  CCN module network address
     * @param fb      CCN dest fb number
     * @return CoreNode of the equipment object represented by this address
     * @throws CoreExpressionException difficulty evaluating expressions
     * @throws CoreNotFoundException   difficulty finding a node in the tree
     */
    public static CoreNode getEquipment(CoreDataSession session, int site, int gateway, int module, int fb) throws CoreExpressionException, CoreNotFoundException
    {
        if (trace.detail) trace.info("Get equipment node from address");

        CoreNode device = getDevice(session, site, gateway, module);

        return getObjectNode(device, fb);
    }

    /**
     * Find a CCN module node whose address matches the one given in the input parameter.
     *
     * @param session Active Data session object
     * @param site    Site number for CCN Object
     * @param gateway Gateway number for CCN Object
     * @param module  Module number for CCN Object
     * @return A node representing the CCN Device
     * @throws CoreExpressionException If there is a problem reading from the DB
     * @throws CoreNotFoundException   If the device wasn't found in the database.
     */
    public static CoreNode getDevice(CoreDataSession session, int site, int gateway, int module) throws CoreExpressionException, CoreNotFoundException
    {
        if (trace.detail) trace.info("Get device node from address");
        CoreNode root = session.getRoot();
        CoreNode node = root.evalToNode("$net");
        // The site is matched by the decimal string form of its number.
        CoreNode mySite = node.getChildByAttribute(CoreNode.SITE_NUMBER, Integer.toString(site));
        CoreNode myGateway = getGatewayNode(mySite, gateway);
        // Module 1 is the gateway itself; higher modules are searched under its network.
        if (module == 1) return myGateway;
        return getDeviceNode(myGateway, module);
    }

    /**
     * Finds the definition node from the $net tree for the specified address.
     *
     * @param session Data session.
     * @param site    Site number part of address
     * @param gateway Gateway number part of address
     * @param module  Module number part of address
     * @param fb      FB part of address
     * @return Definition node of the object at this address or null if the address cannot be resolved.
     */
    public static CoreNode getFbDefinition(CoreDataSession session, int site, int gateway, int module, int fb)
    {
        try
        {
            CoreNode myDevice = getDevice(session, site, gateway, module);
            CoreNode myObject = getObjectNode(myDevice, fb);
            return myObject.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
        }
        catch (CoreExpressionException e)
        {
            if (trace.general) trace.error("Expression: $net is invalid. ", e);
            // Lookup failures are traced and turned into null so callers need not handle
            // exceptions.
            return null;
        }
        catch (CoreNotFoundException ex)
        {
            if (trace.general) trace.error("Node could not be found: ", ex);
            return null;
        }
    }

    public static void setGatewayAddress(CoreNode gateway, CMnetAddress address) throws CJException
    {
        byte ip[] = address.getMacAddress();
        String lgnetId = address.getNetId();


        // Null net ID becomes "", otherwise trimmed, matching the form used when binding.
        if (lgnetId == null) lgnetId = "";
        else lgnetId = lgnetId.trim();

        try
        {
            CoreNode netNumbers = gateway.getChild("driver").getChild("legacy_fb").getChild("parameters").getChild("cmsp").getChild("netp");
            netNumbers.getChild("scpe").setValueString(lgnetId);
            CoreNode cstm = netNumbers.getChild("cstm");
            // Masking with 0xFF stores each octet as 0 to 255 instead of a negative byte value;
            // only the first four bytes are used, so any port bytes are not saved.
            cstm.getChild("ip3").setIntAttribute(CoreNode.VALUE, ip[0] & 0x000000FF);
            cstm.getChild("ip2").setIntAttribute(CoreNode.VALUE, ip[1] & 0x000000FF);
            cstm.getChild("ip1").setIntAttribute(CoreNode.VALUE, ip[2] & 0x000000FF);
            cstm.getChild("ip0").setIntAttribute(CoreNode.VALUE, ip[3] & 0x000000FF);
        }
        catch (CoreNotFoundException e)
        {
            String msg = "Exception when setting the address for the gateway :";
            if (trace.general) trace.error(msg, e);
            throw new CJException(msg + e);
        }
    }

    public static String getAlertId(final CoreNode node)
    {
        try
        {
            // Uses the idal parameter as the alert ID; moduledead and defaultalert nodes without
            // it fall back to their object name.
            return node.eval("~parameters/idal");
        }
        catch (CoreExpressionException e)
        {
            if (node.getReferenceName().equals("moduledead") || node.getReferenceName().equals("defaultalert"))
            {
                return ((CoreObjectNode)node).getObjectName();
            }

            String msg = "Node (" + node + ") does not have parameter 'idal'.";
            if (trace.general) trace.error(msg, e);
            // Any other node without idal is a data integrity error.
            throw new CoreIntegrityException(msg);
        }
    }

    /**
     * Searches the list, and nested device networks, for a node whose MAC address equals address;
     * throws if none matches.
     */
    private static CoreNode findMacAddress(final List nodesToSearch, final int address) throws CoreNotFoundException
    {

        Iterator iter = nodesToSearch.iterator();
        while (iter.hasNext())
        {
            CoreNode hwdevice = (CoreNode) iter.next();
            if (hwdevice.hasAttribute(CoreNodeConstants.MAC_ADDRESS) && hwdevice.getIntAttribute(CoreNodeConstants.MAC_ADDRESS) == address)
                return hwdevice;

            //A device that contains devices may not have a MAC address itself, so search
            //its contained devices for the MAC address.
            try
            {
                // Only the first device that contains a network is searched recursively; its
                // result or exception ends the search, so later siblings are not checked.
                if (hwdevice.getNodeType() == 301
                        && hwdevice.hasChildrenOfType((short) 300))
                {
                    List newListToSearch = hwdevice.getChildByType((short) 300).getChildrenByType((short) 301);
                    if (trace.detail)
                        trace.info("Recursive call into FindMacAddress to look for device: " + address);
                    return findMacAddress(newListToSearch, address);
                }
            }
            catch (CoreNotFoundException e)
            {
                //This is O.K.  We should move onto the next device.
            }
        }
        throw new CoreNotFoundException("Device with address " + address + " was not found in list of nodes given. ");
    }

    /**
     * Find a node whose Address equals the given value.
     *
     * @param searchRoot starting node that may contain gateways as children.
     * @param gatewayNo  address of gateway to be found.
     * @return node which represents the physical gateway.
     * @throws CoreNotFoundException If the node is not contained in the given searchRoot
     */
    private static CoreNode getGatewayNode(CoreNode searchRoot, int gatewayNo) throws CoreNotFoundException
    {
        List children = searchRoot.getChildByType((short) 300).getChildrenByType((short) 305);
        return findMacAddress(children, gatewayNo);
    }

    /**
     * Find a node whose Address equals the given module number.
     *
     * @param searchRoot starting node that may contain modules as children.
     * @param moduleNo   address of module to be found.
     * @return node which represents the physical module.
     * @throws CoreNotFoundException If the node is not contained in the given searchRoot
     */
    private static CoreNode getDeviceNode(CoreNode searchRoot, int moduleNo) throws CoreNotFoundException
    {
        // Module numbers below 2 belong to gateways, which getDevice returns directly.
        if (moduleNo < 2)
            throw new CoreNotFoundException("Can not locate a device of address " + moduleNo + " under gateway " +
                    searchRoot + ".  This method can not locate gateways under gateways. ");
        List children = searchRoot.getChildByType((short) 300).getChildrenByType((short) 301);
        CoreNode retval = findMacAddress(children, moduleNo);
        return retval;
    }

    /**
     * Loop through the link children of the search root.  If the program object
     * identifier of a link's target is a match for the given fb (function block)
     * (instance number), that target is returned.  An fb of 15 returns the
     * "driver" child of the search root.
     *
     * @param searchRoot Starting node for which the Links for the FB are Searched.
     * @param fb         FB number (instance of program object)
     * @return node that represents the FB
     * @throws CoreNotFoundException If the program represented by the FB number can not
     *                             be found in the searchTree
     */
    private static CoreNode getObjectNode(CoreNode searchRoot, int fb) throws CoreNotFoundException
    {
        // FB 15 always denotes the device's driver node, not a program link.
        if (fb == 15)
        {
            return searchRoot.getChild("driver");
        }
        else
        {
            List children = searchRoot.getChildrenByType((short) 2);
            Iterator iter = children.iterator();
            while (iter.hasNext())
            {
                CoreNode links = (CoreNode) iter.next();
                CoreNode src = links.getCoreNodeAttribute(CoreNodeConstants.TARGET);
                // Matches on the instance number of the linked program's object identifier; the
                // first match wins.
                int prgNumber = ((CoreObjIdNode) src.getChild("program").getChild("object_identifier")).getInstance();
                if (prgNumber == fb)
                {
                    return src;
                }
            }
        }

        // Also reached when the device has no links of type 2.
        throw new CoreNotFoundException("Program " + fb + " was not found under " + searchRoot);
    }


}
