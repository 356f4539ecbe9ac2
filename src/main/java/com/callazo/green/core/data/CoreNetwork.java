package com.callazo.green.core.data;

import com.callazo.green.commbase.api.AddressNotUniqueException;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.comm.bbmd.BBMDSetup;
import com.callazo.green.core.comm.bbmd.BBMDSetupException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.utility.DriverInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Network operations.
 */
public abstract class CoreNetwork extends WeakNode
{
    private static final CJTrace trace = new CJTrace(CoreNetwork.class);

    public CoreNetwork(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * Same as super.setParent(newParent) but reinitializes the default connection for this network
     * when the network changes from or to being top level.
     *
     * @param newParent the new parent
     * @throws CoreIllegalOperationException if the parent cannot be set
     */
    @Override
    public void setParent(CoreNode newParent) throws CoreIllegalOperationException
    {
        // Top level status is sampled before and after the parent change because the default
        // connection type depends on it: top level uses the caller's type, anything else uses
        // NO_CONNECT.
        boolean wasTopLevel = isTopLevelNetwork();

        super.setParent(newParent);     // just does the super

        boolean isTopLevel = isTopLevelNetwork();
        // The connection is only rebuilt when top level status flips, so moving between two
        // non-root parents leaves it alone.
        if (wasTopLevel != isTopLevel)
            initDefaultConnection();
    }

    /**
     * Searches physical children (category 4096) of this network and of every non-discovered peer
     * network with the same network number. Returns null when no MAC address matches.
     */
    public CoreHWDevice findDevice(String macAddress)
    {
        List<CoreNode> peerNetworks = findMyPeerNetworks();
        // The returned list is extended in place with peer children below.
        List<CoreNode> physicalChildren = this.getChildrenByCategory(4096);
        for (CoreNode network : peerNetworks)
        {
            if (network.isDiscovered())
                continue;

            physicalChildren.addAll(network.getChildrenByCategory(4096));
        }

        for (CoreNode node : physicalChildren)
        {
            String testMacAddress = node.getAttribute(CoreNode.MAC_ADDRESS);
            // Assumes each physical child has a MAC_ADDRESS attribute; the comparison is exact
            // string equality, so formatting differences do not match.
            if (testMacAddress.equals(macAddress))
                return (CoreHWDevice)node;
        }
        return null;
    }

    /**
     * Finds the other networks of the same node type that have the same network number.
     *
     * @return list of other networks of the same node type with the same network number; empty for CMNET
     */
    public List<CoreNode> findMyPeerNetworks()
    {
        // CMNET networks never share devices across network numbers, so they have no peers.
        if (getMediaType() == MediaType.CMNET) // CMNET is never "related..."
            return new ArrayList<>(0);

        int netNumber = getNetworkNumber();
        List<CoreNode> allNetworks = session.selectNodesByType(getNodeType());
        Iterator<CoreNode> it = allNetworks.iterator();
        while (it.hasNext())
        {
            CoreNetwork network = (CoreNetwork)it.next();
            // Removes this network and any network with a different number, leaving only
            // same-type, same-number networks anywhere in the session regardless of parent.
            if (network == this || network.getNetworkNumber() != netNumber) // don't include this one or ones with different network numbers
                it.remove();
        }
        return allNetworks;
    }

    /**
     * Calls <code>initDefaultConnectionHelper</code> with the appropriate connection type
     */
    public abstract void initDefaultConnection();

    /**
     * Initializes the default connection for this network. A top level network looks for a connection of the
     * given type, any other network for a NO_CONNECT connection. If none is found, a new connection is cloned
     * from the clone source of that looked for type. Does nothing for CCN or if the network has no connection child.
     *
     * @param type the type to init from
     */
    protected void initDefaultConnectionHelper(ConnectionType type)
    {
        // CCN connection types never get a default connection.
        if (type.isCCN())
            return;
        
        // Networks without a connection child have nothing to point at a connection, so there is
        // nothing to initialize.
        if (!hasChild(RefName.CONNECTION))
            return;

        CoreNode connectionNode = getExpectedChild(RefName.CONNECTION);

        // Non top level networks are reached through their parent device, so they always point at
        // a NO_CONNECT connection.
        ConnectionType defaultType = isTopLevelNetwork() ? type : ConnectionType.NO_CONNECT;

        try {
            // The first existing connection of the wanted type is reused; a new one is cloned only
            // when none exists, so repeated calls do not pile up copies.
            CoreNode myConnNode = ConnectionManager.findFirstConnectionOfType(defaultType, getSession());
            if (myConnNode == null)
            {
                CoreNode cloneSrc = session.getExpectedNode(defaultType.getCloneSource());
                CoreNode parent = session.getExpectedNode("/trees/config/connections");
                // The clone gets a unique reference name under the connections tree and its KEY is
                // set to its own path.
                myConnNode = cloneSrc.clone(parent, parent.makeUniqueRefName(cloneSrc.getReferenceName()));
                myConnNode.setAttribute(CoreNode.KEY, myConnNode.getPath());
            }

            connectionNode.setCoreNodeAttribute(TARGET, myConnNode);
        }
    catch (CJException e)
            {
          // Failure is logged and reported as a fault but not rethrown, leaving the connection
          // child's TARGET unchanged.
          String msg = "Cannot init default connection for " + this;
          if (trace.general)
          {
            trace.error(msg, e);
          }
          CJProduct.logFault(msg, e);
        }
    }

    /**
     * Get network's media type
     *
     * @return the media type, parsed from "Unknown" if not defined
     */
    public MediaType getMediaType()
    {
        // A missing media type is parsed from "Unknown" rather than giving null.
        return MediaType.fromString(getAttribute(MEDIA_TYPE, "Unknown"));
    }

    /**
     * Sets this network to autogen and sets the autogen value on the device
     *
     * @param device a device encapsulated in a CoreBACnetHWDevice object.
     * @throws CJException If the CoreDataSession could not be updated.
     */
    public void setDeviceAutoGen(CoreBACnetHWDevice device) throws CJException
    {
        // Gen5 devices record autogen through the auto id parameter paired with the network
        // number; other devices get the value "65535" in the network number override.
        setAutoGen(true);
        // setAutoDevice so that it will be downloaded to the device.
        InstanceOverrideParameter instanceOverrideParameter = InstanceOverrideParameter.getParameter(this);
        if(device.isAccessTypeGen5())
        {
            setAutoNetworkForGen5(device, instanceOverrideParameter, true);
        }
        else
            instanceOverrideParameter.setValue(device,  "65535");
    }

    /**
     * Sets the network number on this network and any override on the device object itself.
     *
     * @param device the CoreBACnetHWDevice to set the over ride on
     * @param value  the new value.
     * @throws CJException If the CoreDataSession could not be updated
     */
    public void setDeviceNetwork(CoreBACnetHWDevice device, int value) throws CJException
    {
        // The number is stored, autogen is cleared, then the override on the device is set so the
        // number is downloaded to it.
        setNetworkNumber(value);
        setAutoGen(false);

        // setAutoGen and Device so that it will be downloaded to the device.
        InstanceOverrideParameter instanceOverrideParameter = InstanceOverrideParameter.getParameter(this);
        InstanceOverride.setValue(device, instanceOverrideParameter, true);
        if(device.isAccessTypeGen5())
        {
            setAutoNetworkForGen5(device, instanceOverrideParameter, false);
        }
    }

    /**
     * Sets the auto id parameter that belongs to the network number parameter, if there is one
     * @param device the device being set up
     * @param instanceOverrideParameter the network number override parameter
     * @param value true if autogen
     */
    private void setAutoNetworkForGen5(CoreBACnetHWDevice device, InstanceOverrideParameter instanceOverrideParameter, boolean value)
    {
        // set the autogen or auto device parameter
        InstanceOverrideParameter autoIdParameter = InstanceOverrideParameter.getAutoIdfieldForNetworkNumber(instanceOverrideParameter);
        if(autoIdParameter != null)
            autoIdParameter.setValue(device, Boolean.toString(value));
    }

    /**
     * Set this bacnet network to autogen or not. Does not set the device.
     *
     * @param value true if set to autogen
     */
    public void setAutoGen(boolean value)
    {
        setBooleanAttribute(AUTO_GEN, value);
    }

    /**
     * get the autogen status of this network.
     *
     * @return true if set to autogen
     */
    public boolean isAutoGen()
    {
        // A missing AUTO_GEN attribute reads as false.
        if (hasAttribute(AUTO_GEN))
        {
            return getBooleanAttribute(AUTO_GEN, false);
        }
        return false;
    }

    /**
     * looks at {@link com.callazo.green.core.data.Attributes#ALLOW_PROXY_IP}
     *
     * @return true if IP proxy devices should be allowed
     */
    public boolean isAllowScWithIpProxy()
    {
        return getBooleanAttribute(ALLOW_PROXY_IP, false);
    }

    /**
     * Sets the allow proxy ip flag or clears it if false
     *
     * @param value the new value
     */
    public void setAllowScWithIpProxy(boolean value)
    {
        // False removes the attribute rather than storing false; readers default a missing value
        // to false, so both read the same.
        if (value)
            setBooleanAttribute(ALLOW_PROXY_IP, true);
        else
            this.clearAttribute(ALLOW_PROXY_IP);
    }

    /**
     * Gets the PORT_IDENTIFIER.
     *
     * @return the port identifier
     */
    public int getPortIdentifier()
    {
        // Port identifier defaults to 1 when not set.
        return getIntAttribute(PORT_IDENTIFIER, 1);
    }

    /**
     * Sets the PORT_IDENTIFIER.
     *
     * @param val the new value
     */
    public void setPortIdentifier(int val)
    {
        setIntAttribute(PORT_IDENTIFIER, val);
    }

    void resetPortIdentifierIfNeeded()
    {
        int portId = getPortIdentifier();
        // A value of 1 is always valid, so only larger values are checked.
        if (portId > 1 && isInvalidPortIdentifierValue(portId))
            setPortIdentifier(1);
    }

    /**
     * Doesn't check if the port number is assigned already. Network MUST have a parent (device)
     *
     * @param portId the value to test
     * @return true if invalid, otherwise false
     */
    public boolean isInvalidPortIdentifierValue(int portId)
    {
        try
        {
            // Non top level networks must sit under a device; the port limit comes from that
            // device's driver.
            if (!isTopLevelNetwork())
                // a bridge port number cannot be larger than the number for a device it is connected to
                return isInvalidPortIdentifierValue(findMyDevice(), getMediaType(), portId);
        }
        catch (CoreNotFoundException ignore) // parent is not a device
        {
            return true;        // can't have a port on something that is not a device
        }
        // A top level network may only use port 1.
        return portId != 1;     // top level networks only on one port
    }

    /**
     * Does the given device support multiple ports? Returns true if invalid value.
     *
     * @param device    BACnet device
     * @param mediaType MediaType
     * @param portId    Test value
     * @return true if invalid, otherwise false
     */
    public static boolean isInvalidPortIdentifierValue(CoreNode device, MediaType mediaType, int portId)
    {
        // Port 1 is always valid, even for a device whose driver is missing or supports a single
        // port. Zero and negative values are always invalid.
        if (portId == 1)
            return false;
        if (portId <= 0)
            return true;
        try
        {
            DriverInfo driverInfo = DriverInfo.create(device);
            if (!driverInfo.supportsMultiplePorts())
                return true;
            // Valid ports run from 1 to the number of ports the driver supports for this media
            // type; with 3 supported ports, 3 is valid and 4 is not.
            if (portId <= driverInfo.getSupportedPortsByMediaType(mediaType).size())
                return false;
            return true;
        }
        catch (CoreNotFoundException ignore) // device not found or not a BACnet device
        {
            return true;
        }
    }

    /* Common node operations start here */

    /**
     * Returns the Mac Address on this network instance. 
     *
     * @return the mac address or an empty string if not defined
     */
    public String getMacAddress()
    {
        // Returns an empty string, not null, when no MAC address is set.
        return getAttribute(MAC_ADDRESS, "");
    }
    
    /**
     * Sets the Mac Address on this network instance. 
     * 
     * @param val the new value
     * @throws CJDataValueException if it fails to do the setting.
     */
    public void setMacAddress(String val) throws CJDataValueException
    {
    	setAttribute(MAC_ADDRESS, val);
    }

    /**
     * Unlike setMacAddress(String), this lets the caller choose whether BBMD and parameter
     * download side effects run.
     */
    public void setMacAddress(String val, boolean markForBBMDDownload, boolean markForParameterDownload) throws CJDataValueException
    {
        super.setAttribute(MAC_ADDRESS, val);
        attributeOverride(MAC_ADDRESS, markForBBMDDownload, markForParameterDownload);
    }
    
    
    /**
     * Builds the mac address of this network with the given port. An empty mac address gives 0.0.0.0 with the
     * port, a dynamic address marker gives "dynamic".<br/>
     * BACnet IP is the only supported type.
     * @param port the UDP port
     * @return the mac address including the port
     * @throws CJException if the media type is not BACnet IP
     */
    protected String constructMAC(int port) throws CJException {
        // Only BACnet/IP addresses carry a port; every other media type throws.
        if(getMediaType() == MediaType.BACNET_IP)
        {
                String macAddress = getMacAddress();

                if (macAddress.isEmpty()) {
                    return "0.0.0.0:" + port;
                }
                // A dynamic address marker never gets a port appended and is replaced by the
                // literal "dynamic".
                if(!DynamicBindingUtility.isDynamicAddressMarker(macAddress))
                    return CJCommUtility.addPortToIPAddress(macAddress, port);
                else
                	return "dynamic";
        }
        else {
            throw new CJException("Invalid Media Type to construct MAC address on.  Must be bacnet/ip. ");
        }

    }

    /**
     * Get the UDP port for a BACnet IP device
     *
     * @return the UDP port
     */
    public int getUDPPort() {

        if(getMediaType() == MediaType.BACNET_IP)
        {
            String macAddress = getMacAddress();
            // Returns 0 when the address carries no port, and 0 for any media type other than
            // BACnet/IP.
            return CJCommUtility.getPortFromIPAddress(macAddress, 0);

        }
        return 0;
    }

    /**
     * Set the UDP port for a BACnet/IP device
     *
     * The device MAC address must be set prior to calling this method. BACnetIP devices
     * with empty MAC addresses will have the IP set to 0.0.0.0:[PORT].
     *
     * @param port value to set
     * @throws CJException if the mac address is invalid. 
     */
    public void setUDPPort(int port) throws CJException
    {
        String macAddress = constructMAC(port);
        setAttribute(MAC_ADDRESS, macAddress);
    }

    public void setUDPPort(int port, boolean markForBBMDDownload, boolean markForParameterDownload)  throws CJException
    {
        String macAddress = constructMAC(port);
        super.setAttribute(MAC_ADDRESS, macAddress);
        attributeOverride(MAC_ADDRESS, markForBBMDDownload, markForParameterDownload);
    }

    /**
     * Checks the physical devices under this network and its non-discovered peer networks
     * for one with the same mac address.
     *
     * @return true if no other device uses the mac address
     */
    public boolean isUniqueMacAddress(String macAddress, CoreNode ignoreNode)
    {
        MediaType type = getMediaType();
        // Dynamic addresses are always treated as unique.
        if(DynamicBindingUtility.isDynamicAddressMarker(macAddress))
        	return true;
        // Discovered peer networks are left out of the uniqueness check.
        List<CoreNode> physicalChildren = getPhysicalChildren(true, ignoreNode);
        try
        {
            byte[] mac = CJCommUtility.parseMacAddressString(macAddress, type, 0);

            List<byte[]> macList = CoreNetworkUtility.nodesListToMacList(physicalChildren, type, 0);

            return !CoreNetworkUtility.isMacAddressInList(mac, macList);
        } catch (CJException e)
        {
            /* Things do not look good, BACnetCommException thrown by parseMacAddressString, so not unique? */
            if (trace.general)
                trace.error("Exception: ", e);
            // A parse or conversion failure is logged and the address is treated as unique.
            session.logError(1000, "Error: " + e.getMessage());
            return true;
        }
    }

    /**
     * Check if NAT address is unique for this network
     * @param natAddress byte array of NAT address
     * @param ignoreNode this node is not checked for uniqueness
     * @return true if unique
     */
    public boolean isUniqueNatAddress(byte[] natAddress, CoreNode ignoreNode)
    {
        // Discovered peer networks are left out; a conversion failure below is logged and the
        // address is reported as unique.
        List<CoreNode> physicalChildren = getPhysicalChildren(true, ignoreNode);
        try
        {
            MediaType type = getMediaType();

            // Get list of used nats
            List<byte[]> natList = CoreNetworkUtility.nodesListToNatList(physicalChildren, type, 0);

            // Check input natAddress is in the list
            return ! CoreNetworkUtility.isMacAddressInList(natAddress, natList);
        } catch (CJException e)
        {
            /* Things do not look good, so not unique? */
            if (trace.general)
                trace.error("Exception: ", e);
            session.logError(1000, "Error: " + e.getMessage());
            return true;
        }
    }

    /**
     * Check if NAT address is unique for this network
     * @param  natAddress the input string representation of the NAT address
     * @param ignoreNode this node is not checked for uniqueness
     * @return true if unique
     */
    public boolean isUniqueNatAddress(String natAddress, CoreNode ignoreNode)
    {
        try
        {
            MediaType type = getMediaType();
            // An unparseable string is logged and reported as unique.
            byte[] nat = CJCommUtility.parseMacAddressString(natAddress, type, 0);
            return isUniqueNatAddress(nat, ignoreNode);
        } catch (CJException e)
        {
            /* Things do not look good, so not unique? */
            if (trace.general)
                trace.error("Exception: ", e);
            session.logError(1000, "Error: " + e.getMessage());
            return true;
        }
    }
    /**
     * Returns a mac address based on the last valid mac address among the sorted children of this
     * network. If no valid mac address is present, the initial mac address for the media type is used.
     * The address chosen at this point is checked for uniqueness and corrected if necessary.
     *
     * See {@link CoreNetworkUtility#makeUniqueMacAddress}
     * @return the next mac address in sequence
     * @throws AddressNotUniqueException if a mac address can not be assigned
     */
    public String getNextMacAddress() throws AddressNotUniqueException
    {
        String macAddressBase = null;
        List<CoreNode> children = this.getSortedChildren();
        // Walks the sorted children from the end, so the base is the last child with a valid MAC
        // address for this media type.
        for (int i = children.size() - 1; i >= 0; i--)
        {
            CoreNode node = children.get(i);
            if (node.hasAttribute(MAC_ADDRESS))
            {
                String testMacAddress = node.getAttribute(MAC_ADDRESS);
                if(CoreNetworkUtility.isValidMacAddress(testMacAddress, getMediaType()))
                {
                    macAddressBase = testMacAddress;
                    break;
                }
            }
        }

        if (macAddressBase == null)
        {
            try
            {
                // With no valid child address, the default for the media type is used; an unknown
                // media type turns into AddressNotUniqueException.
                macAddressBase = getInitialMacAddressString();
            }
            catch (CommException e)
            {
            	/* Returned a BACnetCommException due to invalid media type, so ok? */
            	if (trace.general)
                    trace.error("Exception: ", e);
                session.logError(1000, "Error: " + e.getMessage());
                throw new AddressNotUniqueException("Unable to find valid initial mac address");
            }
        }

        // The base is passed with no node to ignore, so it is bumped until it clashes with no
        // physical child of this network or its peers.
        return makeUniqueMacAddress(macAddressBase,  null);
    }

    /**
     * Convenience method that calls <code>getIntAttribute(NETWORK_NUMBER, -1)</code>
     *
     * @return the network number
     * @see #setNetworkNumber
     */
    public int getNetworkNumber()
    {
        // Returns -1 when no network number is set.
        return getIntAttribute(NETWORK_NUMBER, -1);
    }

    /**
     * Convenience method that calls <code>setIntAttribute(NETWORK_NUMBER, value)</code>
     *
     * @param networkNum the new value
     * @see #getNetworkNumber
     */
    public void setNetworkNumber(int networkNum)
    {
        setNetworkNumber(networkNum, true, true);
    }

    /**
     * Convenience method that calls <code>setIntAttribute(NETWORK_NUMBER, value)</code>.
     *
     * @param networkNum the new value
     * @param markForBBMDDownload mark other network devices as needed for broadcast table download?
     * @param markForParameterDownload mark other network devices for parameter download?
     * @see #getNetworkNumber
     */
    public void setNetworkNumber(int networkNum, boolean markForBBMDDownload, boolean markForParameterDownload)
    {
        super.setIntAttribute(NETWORK_NUMBER, networkNum);
        // Audit records for the download marking are suppressed; the number change itself is
        // stored before the suppressor is opened.
        try (AuditSuppressor ignored = new AuditSuppressor(getSession()))
        {
            attributeOverride(NETWORK_NUMBER, markForBBMDDownload, markForParameterDownload);
        }
    }
   /**
     * Return true if this network is at the top level, i.e. it's parent is the root.
     *
     * @return true if top level
     */
    public boolean isTopLevelNetwork()
    {
        // Node type 105 is treated as the root; this assumes getParent() is not null.
        return getParent().getNodeType() == 105;
    }

    /**
     * A cloned tree may carry a connection target from the source, so it is recalculated for the
     * clone's own position.
     */
    @Override
    protected void treeCloned()
    {
        // make sure the default connection is correct
        initDefaultConnection();
    }

    /**
     * Update the BBMD status of all devices on all BACnet networks in the site.
     * This must be done any time BACnet network numbers or MAC addresses change
     * in the DB. Only done when the session context is not 0.
     */
    private void updateBBMDStatus()
    {
        try
        {
            // Skipped when the session context is 0. A failure is logged and does not propagate to
            // the caller.
            if(session.getContext() != 0)
                BBMDSetup.updateBBMDStatusAll(getSession());
        }
        catch (BBMDSetupException ex)
        {
            if(trace.general)
                trace.error("Could not update BBMD tables when network number was changed. ", ex);
            session.logError(0, "BBMD tables could not be update due to " + ex.getMessage());
        }
    }

    /**
     * Marks the parent device and the matching child devices of this network for P download.
     */
    void markForParameterDownloadHelper()
    {
    	// Marks the parent only when it is a physical device (category 4096), and only those
    	// physical children that are also in category 256.
    	CoreNode parent = getParent();
    	
    	if(parent != null) {
	        if(parent.isInCategory(4096))
                markDeviceForParameterDownloadHelper(parent, "Could not mark parent router ");
    	}

        List<CoreNode> deviceChildren = getChildrenByCategory(4096);

        for (CoreNode device : deviceChildren)
        {
            if(device.isInCategory(256))
                markDeviceForParameterDownloadHelper(device, "Could not mark child router ");
        }
    }

    /**
     * Both network number and auto id override groups are written before the driver is marked, so
     * the download carries both.
     */
    void markDeviceForParameterDownloadHelper(CoreNode parent, String specificMsg)
    {
        try (AuditSuppressor ignored = new AuditSuppressor(getSession()))
        {
            // mark the driver for download as well
            CoreEquipmentNode driver = (CoreEquipmentNode) parent.getChild("driver");

            // update instance override and mark driver for P download
            //Only update Network Number fields.
            InstanceOverride.setValuesByGroup((CoreHWDevice) parent, InstanceOverrideParameter.GroupName.NETNUM);
            //Update Auto ID field.
            InstanceOverride.setValuesByGroup((CoreHWDevice) parent, InstanceOverrideParameter.GroupName.AUTONUM);

            driver.markForDownload(TaskSet.PARAM_DOWN);
        }
        catch (CoreNotFoundException e)
        {
            if(trace.general)
                trace.error(specificMsg + parent + " for P download when network number was changed. ", e);
            // A device without a "driver" child is an integrity failure and is rethrown as an
            // unchecked exception, not skipped.
            throw new CoreIntegrityException("Device node did not have a 'driver' child. " + parent);
        }
    }

    /**
     * Shared tail of every attribute setter on this class. The boolean flags let callers suppress
     * BBMD refresh or parameter download; the plain overrides below always pass true for both.
     */
    private void attributeOverride(NodeAttribute attr, boolean markForBBMDDownload, boolean markForParameterDownload)
    {
        // Only media type, network number, MAC address and port identifier trigger side effects;
        // attributes are compared by identity, so any other attribute is stored with no further
        // work.
        if (MEDIA_TYPE == attr || NETWORK_NUMBER == attr || MAC_ADDRESS == attr || PORT_IDENTIFIER == attr)
        {
            // Skipped during database upgrade and for networks outside tree 2, so bulk loads and
            // nodes in other trees never reinitialize connections, reset ports or mark devices for
            // download.
            if (CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE || !isInTree(2))
                return;

            if (MEDIA_TYPE == attr)
            {
                // A media type change can shrink the number of ports the parent device supports
                // for that media, so a port identifier above 1 is rechecked and reset to 1 if no
                // longer valid.
                resetPortIdentifierIfNeeded();
                // Discovered networks keep their existing connection; only configured networks get
                // their default connection rebuilt for the new media type.
                if (!isDiscovered())
                    initDefaultConnection(); // because this may have changed from Ethernet to ARCNet for example.
            }

            // BBMD updates and parameter download marking apply only to node type 202; other
            // network types stop after the media type handling above.
            if (202 == getNodeType())
            {
                // NOTE: We can get here from inside setParent() when the parent is beings set, so never validate here
                // because the whole tree may not yet be in a valid state, such as in cloning.

                try (AuditSuppressor ignored = new AuditSuppressor(getSession()))
                {
                    // BBMD tables are refreshed only for BACnet/IP networks that actually have
                    // physical devices and only when the caller asked for it.
                    if (MediaType.BACNET_IP == getMediaType() && markForBBMDDownload && (hasChildrenOfCategory(4096)))
                        updateBBMDStatus();

                    // Only the caller can determine whether devices should be marked for download.
                    if (markForParameterDownload)
                        markForParameterDownloadHelper();
                }
            }
        }
    }

    /**
     * Routes every integer attribute write through the side effect check with both download flags
     * on.
     */
    @Override
    public void setIntAttribute(NodeAttribute attr, int value)
    {
        super.setIntAttribute(attr, value);
        attributeOverride(attr, true, true);
    }

    @Override
    public void setAttribute(NodeAttribute attr, String value) throws CJDataValueException
    {
        super.setAttribute(attr, value);
        attributeOverride(attr, true, true);
    }

    /**
     * FieldAssistant-only method to set a network's media type attribute and
     * initialize the default connection.
     *
     * @param value the new value
     * @throws CJDataValueException if it fails to do the setting.
     */
    public void setMediaTypeForFieldAssistant(String value) throws CJDataValueException
    {
        // Sets the media type without the port reset, BBMD refresh or download marking that
        // setAttribute would trigger.
        super.setAttribute(MEDIA_TYPE, value);
        if (CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE || !isInTree(2))
            return;

        if (!isDiscovered())
            initDefaultConnection();
    }

    /**
     * Gets the physical children for this node. Peer networks under the same parent with the same network number contribute their children as well.
     *
     * @param ignoreDiscovered if true, peer networks that are discovered are ignored.
     * @param ignoreNode if not null, and it is a physical child, it is removed from the returned list.
     * @return a list of physical children of this node.
     */
    private List<CoreNode> getPhysicalChildren(boolean ignoreDiscovered, CoreNode ignoreNode)
    {
        // CMNET networks contribute no physical children here, so every MAC and NAT check on them
        // finds no conflict.
        if (getMediaType() == MediaType.CMNET)
            return new ArrayList<>();

        List<CoreNode> physicalChildren = getChildrenByCategory(4096);
        List<CoreNode> allNetworks = session.selectNodesByType(getNodeType());
        int netNumber = getNetworkNumber();

        for (CoreNode node : allNetworks)
        {
            CoreNetwork network = (CoreNetwork)node;
            if (ignoreDiscovered && network.isDiscovered())
                continue;

            // Unlike findMyPeerNetworks, peers here must also share this network's parent.
            boolean isPeerNetwork =  network.getParent() == getParent();

            if (network != this && (network.getNetworkNumber() == netNumber) && isPeerNetwork)
                physicalChildren.addAll(network.getChildrenByCategory(4096));
        }
        // The ignored node is removed only when it is present; removing a node not in the list
        // does nothing.
        if (ignoreNode != null) physicalChildren.remove(ignoreNode);

        return physicalChildren;
    }

    /**
     * Checks to see if a mac address is currently used by a node under this device, and will increment however
     * many times needed to make it unique (with respect to this network) and will return the previous value if no
     * increment to the mac address occurred.
     *
     * See {@link CoreNetworkUtility#makeUniqueMacAddress}
     * 
     * @param macAddress network address.
     * @param ignoreNode ignore this node.
     * @return a unique mac address, if possible.
     *
     * @throws AddressNotUniqueException if a unique address cannot be assigned
     */
    public String makeUniqueMacAddress(String macAddress, CoreNode ignoreNode)
        throws AddressNotUniqueException
    {
        List<CoreNode> physicalChildren = getPhysicalChildren(false,  ignoreNode); 
        try
        {
            return CoreNetworkUtility.makeUniqueMacAddress(macAddress, physicalChildren, getMediaType());
        }
        catch(AddressNotUniqueException ex)
        {
            // AddressNotUniqueException is a CJException, so it is rethrown first to keep the
            // catch below from swallowing it.
            throw ex;
        }
        catch (CJException e)
        {
            /* Things do not look good, BACnetCommException thrown by parseMacAddressString, so return mac address? */
            if (trace.general)
                trace.error("Exception: ", e);
            session.logError(1000, "Error: " + e.getMessage());
            // Other failures are logged and the input address is returned unchanged, without a
            // uniqueness guarantee.
            return macAddress;
        }
    }

    /**
     * Make input NAT address is unique to this network.
     * @param natAddress the input string representation of the NAT address. Children of this node are checked for uniqueness using this field.
     * @param ignoreNode this node is not checked for uniqueness
     * @return a unique NAT address, if possible
     * @throws AddressNotUniqueException if a unique address cannot be assigned
     */
    public String makeUniqueNatAddress(String natAddress, CoreNode ignoreNode) throws AddressNotUniqueException
    {
        List<CoreNode> physicalChildren = getPhysicalChildren(false,  ignoreNode); 
        try
        {
            return CoreNetworkUtility.makeUniqueNatAddress(natAddress, physicalChildren, getMediaType());
        }
        catch(AddressNotUniqueException ex)
        {
            throw ex;
        }
        catch (CJException e)
        {
            /* Things do not look good, BACnetCommException thrown by parseMacAddressString, so return mac address? */
            if (trace.general)
                trace.error("Exception: ", e);
            session.logError(1000, "Error: " + e.getMessage());
            // Other failures are logged and the input NAT address is returned unchanged.
            return natAddress;
        }
    }

    private String getInitialMacAddressString() throws CommException
    {
        MediaType mediaType = getMediaType();

        // Each known media type has a fixed starting address; any other type, including Unknown,
        // throws CommException with code 102.
        if (mediaType == MediaType.ARCNET || mediaType == MediaType.MS_TP)
            return "2";
        else if (mediaType == MediaType.CMNET || mediaType == MediaType.CCN)
            return "1";
        else if (mediaType == MediaType.ETHERNET || mediaType == MediaType.BACNET_SC)
            return "00-00-00-00-00-00";
        else if (mediaType == MediaType.BACNET_IP)
            return "192.168.0.1";
        else
            throw new CommException("Can not get initial mac address string: bad media_type: " + mediaType, 102);
    }

    /**
     * Tests to see if a network number is unique (at the top level).
     *
     * @param session this data session
     * @param nodeType node type to consider
     * @param testNum the number to test
     * @return true if it is unique
     * @deprecated use the method in CoreNetworkUtility
     */
    @Deprecated
    public static boolean isUniqueNetworkNumber(CoreDataSession session, short nodeType, int testNum)
    {
        return CoreNetworkUtility.getNetworkNodeFromNumber(session, nodeType, testNum) == null;
    }

    /**
     * If there is a network with the given type and network number, it is returned, otherwise null.
     *
     * @param session this data session
     * @param nodeType node type to consider
     * @param testNum  the network number to find
     * @return If there is a network with the given type and network number, it is returned, otherwise null.
     * @deprecated use the method in CoreNetworkUtility
     */
    @Deprecated
    public static CoreNetwork getNetworkNodeFromNumber(CoreDataSession session, short nodeType, int testNum)
    {
        return CoreNetworkUtility.getNetworkNodeFromNumber(session, nodeType, testNum);
    }

    /**
     * Returns all networks directly under the root of this database.
     *
     * @param session the session to search in
     * @return all networks directly under the root of this database.
     * @deprecated use the method in CoreNetworkUtility
     */
    @Deprecated
    public static List<CoreNode> findTopLevelNetworks(CoreDataSession session)
    {
        return CoreNetworkUtility.findTopLevelNetworks(session);
    }

    /**
     * Return next available network number. See {@link CoreNetworkUtility#getNextNetworkNumber}
     *
     * @param session     CoreDataSession
     * @param baseNetType NodeType that was passed in
     * @return Return value from CoreNetworkUtility.getNextNetworkNumber()
     * @deprecated use the method in CoreNetworkUtility
     */
    @Deprecated
    public static int getNextNetworkNumber(CoreDataSession session, short baseNetType)
    {
        return CoreNetworkUtility.getNextNetworkNumber(session, baseNetType);
    }
}
