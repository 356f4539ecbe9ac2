package com.callazo.green.core.data;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.ccn.CvuSettings;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CoreCcnGroup extends WeakNode {
    // some info about this class
    // CVU is an ActiveX Control software package used to access this CCN group.
    // Every CCN group belongs to a unique site in the user interface hierarchy.
    // A given site is not required have a CCN group.
    // The objects that talk to physical CCN devices are called IVU integrators; these translate between BACnet and the physical CCN bus
    // Green assumes the CCN network is logically inside a BACnet device (with a possible MSTP subnet in between).

    public CoreCcnGroup(CoreDataSession session, DbNodeData data) {
        super(session, data);
    }

    // point the BACnet_IP connection used by this CCN group at the given address
    public void setupCcnIpConnection(String gatewayIpAddress) {
        // The ~connection child must exist; a missing target is treated as a broken tree, not a
        // lookup miss.
        try {
            CoreNode tildeConnectionNode = getExpectedChild(RefName.CONNECTION);
            CoreNode connectionNode = tildeConnectionNode.getCoreNodeAttribute(TARGET);

            // Sets the display name and gateway address first, so the server IP override below
            // works on an already configured node.
            setupGatewayAddress(connectionNode, gatewayIpAddress);

            if (CJProduct.isAOpen()) {
                setupAOpenConnection(connectionNode);
            }
        } catch (CoreNotFoundException e) {
            throw new CoreIntegrityException("Failed to find ~connection target", e);
        }
    }

    /**
     * @return Returns the BACnet_IP connection associated with this CCN group
     * @throws CoreNotFoundException if the connection node is not found
     */
    public CoreNode getCcnConnectionNode() throws CoreNotFoundException {
        // Unlike setupCcnIpConnection, a missing ~connection child surfaces as
        // CoreNotFoundException to the caller.
        CoreNode tildeConnectionNode = getChild(RefName.CONNECTION);
        return tildeConnectionNode.getCoreNodeAttribute(TARGET);
    }

    /**
     * @return Returns the ip address of the gateway
     * @throws CoreNotFoundException if the connection or gateway address node is not found
     */
    public String getCcnGatewayIpAddress() throws CoreNotFoundException {
        CoreNode tildeConnectionNode = getChild(RefName.CONNECTION);
        CoreNode connectionNode = tildeConnectionNode.getCoreNodeAttribute(TARGET);
        return connectionNode.getChild(RefName.GATEWAY_ADDRESS).getValueString();
    }

    /**
     * @return Returns the CCN IP connection for this CCN group
     * @throws ConnectionException if the connection cannot be obtained
     */
    public CcnIPConnection findMyCcnIPConnection() throws ConnectionException {
        // The cast assumes the connection manager hands back a CCN IP connection for a CCN group;
        // any other type fails with ClassCastException.
        return (CcnIPConnection) ConnectionManager.getConnection(this);
    }

    /**
     * Finds all CCN devices associated with this CCN Group
     * @return  the list of associated CoreNode objects
     */
    @Deprecated
    public List<CoreNode> findMyDevices() {
        return getChildrenByCategory(134221824);
    }

    // find the single integrator marked as gateway
    @SuppressWarnings({"OverlyBroadCatchBlock"})
    public CoreBACnetHWDevice findGateway() throws CoreNotFoundException
    {
        // Any CJException while walking the site or IP network is swallowed, so every failure ends
        // in the same not-found exception.
        try {
            // search the ip network
            // find the controller with CCN Gateway flag set
            CoreNode ipNet = findMySite().getChildByType((short) 202);

            // The double cast relies on every node in this category being a CoreBACnetHWDevice; a
            // node of another class fails during iteration.
            List<CoreBACnetHWDevice> integrators = (List<CoreBACnetHWDevice>) (List) ipNet.getChildrenByCategory(4352);
            for (CoreBACnetHWDevice router : integrators) {
                // Returns the first IVU integrator flagged as gateway; any later flagged ones are
                // ignored.
                if (new CcnCoreHelper().isIvuIntegrator(router) && router.isCCNGateway()) {
                    return router;
                }
            }
        } catch (CJException e) {
            // fall through
        }
        throw new CoreNotFoundException("CCN gateway is not found in the system");
    }

    public CoreCcnHWDevice findCcnDeviceAtAddress(CcnAddress address) throws CoreNotFoundException {
        // Exactly one match is required: none is a not-found condition, more than one is an
        // integrity error.
        List<CoreCcnHWDevice> devices = findCcnDeviceAtAddress(address.getBus(), address.getElement());

        if (devices.isEmpty()) {
            throw new CoreNotFoundException("No CCN device with address " + address + " under " + getParent().getDisplayName());
        } else if (devices.size() > 1) {
            throw new CoreIntegrityException("There are " + devices.size() + " devices with address "
                    + address + " under " + getParent().getDisplayName());
        }

        return devices.get(0);
    }

    /**
     * Find a CCN device at the specified address
     * @param bus device bus number
     * @param elem device element number
     * @return list of CoreCcnDevice objects for the specified address
     */
    public List<CoreCcnHWDevice> findCcnDeviceAtAddress(int bus, int elem) {
        // Returns an empty list, never null, when nothing matches.
        List<CoreCcnHWDevice> foundDevices = new ArrayList<CoreCcnHWDevice>();

        List<CoreNode> ccnDevices = findMyDevices();

        for (CoreNode ccnDevice : ccnDevices) {
            // Assumes every child of this category is a CoreCcnHWDevice.
            CoreCcnHWDevice theDevice = (CoreCcnHWDevice) ccnDevice;
                if (theDevice.getBusNumber() == bus && theDevice.getElementNumber() == elem) {
                    foundDevices.add(theDevice);
                }
        }

        return foundDevices;
    }

    /**
     * Find all CCN devices on the specified bus
     * @param bus device bus number
     * @return list of CoreCcnDevice objects on the specified bus
     */
    public List<CoreCcnHWDevice> findCcnDevicesOnBus(int bus) {
        List<CoreCcnHWDevice> devicesOnBus = new ArrayList<CoreCcnHWDevice>();

        List<CoreNode> devices = findMyDevices();

        for (CoreNode device : devices) {
            CoreCcnHWDevice ccnDevice = (CoreCcnHWDevice) device;
            // Devices with no bus attribute report -1, so they match only a request for bus -1.
            if (ccnDevice.getBusNumber() == bus) {
                devicesOnBus.add(ccnDevice);
            }
        }

        return devicesOnBus;
    }

    public void setupGatewayAddress(CoreNode myConnNode, String address)
    {
        String key = myConnNode.getAttribute(DISPLAY_NAME_KEY);
        if (key !=null) {
            try {
                Locale systemLocale = LanguageManager.getSystemLocale();
                String baseName = LanguageManager.getLanguageManager().lookupKey(systemLocale, key);
                NodeAttribute displayAttr = NodeAttribute.lookup(DISPLAY_NAME, systemLocale);
                int siteNumber = ((CoreSiteNode)findMySite()).getSiteNumber();
                // If the key lookup or the site lookup fails, the display name stays as it was,
                // but the gateway address is still written below.
                myConnNode.setAttribute(displayAttr, baseName + " " + siteNumber + " - " + address);

            } catch (CJDataValueException e) {
                // display name is left unchanged
            } catch (CoreNotFoundException e) {
                // cannot find the site
            }
        }

        myConnNode.getExpectedChild(RefName.GATEWAY_ADDRESS).setValueString(address);
    }

    public void setupAOpenConnection(CoreNode connectionNode) {
        CvuSettings cVuStartupProps = new CvuSettings();

        // When the CVU has fallen back to a proxy, the connection's ip_address is left as it is.
        if (!cVuStartupProps.isFallenBackToProxy()) {
            // we are using local A-Open, not a piped proxy, init BACnet connection with the server IP address
            String serverAddr = cVuStartupProps.getServerIpAddress();
            connectionNode.getExpectedChild("ip_address").setValueString(serverAddr);
        }
    }
    /**
     * If present, this will return the CCN group for the specified site.
     * @param site the site to look under
     * @return  the CCN group node
     * @throws CoreNotFoundException if the CCN group node is not found
     */
    @Deprecated
    public static CoreCcnGroup findCcnGroupForSite(CoreSiteNode site) throws CoreNotFoundException {
        // Only the first group of this type is returned if a site holds several.
        if (site.hasChildrenOfType((short) 599))
            return (CoreCcnGroup)site.getChildByType((short) 599);
        else
            throw new CoreNotFoundException("CCN group is not found in the system");
    }

    public static List<CoreCcnGroup> findAllCcnGroups(CoreDataSession session) {
        List<CoreCcnGroup> groups = new ArrayList<CoreCcnGroup>();

        CoreNode netRoot = session.getExpectedNode("/trees/network");
        List<CoreNode> sites = netRoot.getChildrenByType((short) 105);
        // Sorting the sites makes the returned group order stable.
        CoreNode.sort(sites);

        for (CoreNode site : sites) {
            if (site.hasChildrenOfType((short) 599))
                groups.add((CoreCcnGroup) site.getExpectedChildByType((short) 599));
        }

        return groups;
    }

    public List<CoreBACnetHWDevice> getIntegrators() throws CoreNotFoundException {
        // Assumes a CCN group's parent is always a site node.
        CoreSiteNode site = (CoreSiteNode) getParent();

        return getIntegrators(site);
    }

    public static List<CoreBACnetHWDevice> getIntegrators(CoreSiteNode site) throws CoreNotFoundException {
        CoreNode ipNet = site.getChildByType((short) 202);

        List<CoreNode> devices = ipNet.getChildrenByType((short) 233);

        List<CoreBACnetHWDevice> integrators = new ArrayList<CoreBACnetHWDevice>();

        for (CoreNode device : devices) {
            CoreBACnetHWDevice myDevice = (CoreBACnetHWDevice) device;
            // Only IVU integrators are kept; other devices of this type on the IP network are
            // dropped.
            if (new CcnCoreHelper().isIvuIntegrator(myDevice))
                integrators.add(myDevice);
        }
        
        return integrators;
    }
}
