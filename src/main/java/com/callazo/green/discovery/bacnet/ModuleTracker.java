/*
 * Finds the database node for a discovered BACnet module and brings that node in line with what
 * the module reports. lookupDevice walks the network tree with NetworkWalker, matching by serial
 * number, or by BACnet address when either serial is missing. It returns null for no match and
 * throws when more than one node matches. The instance methods, given the found node and the
 * device, write changed MAC, router IP, subnet mask, gateway, device instance and vendor id, and
 * move the node when its home network number differs. Static uniqueness checks gate the MAC,
 * router IP and device-instance writes so that values already held by other nodes are not copied.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.bacnet.discovery.LanguageHelper;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIllegalOperationException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class contains logic to detect whether a BACnet module containing a definitive serial number
 * and device address exists in one or more locations in a system. It also provides the ability to update
 * that 'found' node if necessary to account for re-addressing or changes to the home network.
 */
public class ModuleTracker {
    private CoreBACnetHWDevice devNode;
    private ALCDevice device;

    ModuleTracker(CoreBACnetHWDevice devNode, ALCDevice device) {
        this.devNode = devNode;
        this.device = device;
    }

    /**
     * A TreeWalkerException is printed and swallowed, so matches found before the failure are
     * still used.
     */
    static CoreBACnetHWDevice lookupDevice(ALCDevice device, CoreDataSession session) throws DiscoveryException {
        String serialNumber = device.devSerialNumber;

        List<CoreBACnetHWDevice> devices = new ArrayList<CoreBACnetHWDevice>();

        NetworkWalker moduleLookup = new NetworkWalker(devices, serialNumber, device.getBACnetAddress());
        CoreNode netRoot = session.getExpectedNode("/trees/network");
        try {
            moduleLookup.start(netRoot);
        } catch (TreeWalkerException e) {
            e.printStackTrace();
        }

        if (devices.isEmpty()) {
            return null;
        }
        // Two or more matches mean conflicting nodes, so the caller gets an exception listing them
        // instead of a guess.
        if (devices.size() > 1) {
            throw new CoreIntegrityException("Found multiple BACnet devices you may have a conflict: " + showDevices(devices));
        }

        return devices.get(0);
    }

    /**
     * Formats each device as [deviceId,net:mac,serial,model] inside braces, using "UNKNOWN" or
     * "-1" for missing attributes.
     */
    private static String showDevices(List<CoreBACnetHWDevice> devices) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (CoreBACnetHWDevice d : devices) {
            String SN = d.getAttribute(CoreNode.SERIAL_NUMBER, "UNKNOWN");
            String MN = d.getAttribute(CoreNode.MODEL_NAME, "UNKNOWN");
            String mac = d.getAttribute(CoreNode.MAC_ADDRESS, "UNKNOWN");
            String net = d.getParent().getAttribute(CoreNode.NETWORK_NUMBER, "-1");
            sb.append("[").append(d.getDeviceId(true)).append(",").append(net).append(":").append(mac).append(",").append(SN).append(",").append(MN).append("]");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Tests if an IP address is unique among other routers.
     *
     * @param ipAddress the ip address to test.
     * @param session   the data session
     * @return true if the IP field is unique, false otherwise.
     */
    static boolean isUniqueIpAddress(String ipAddress, CoreDataSession session) {
        // assume placeholder values are unique
        if (DynamicBindingUtility.isDynamicAddressMarker(ipAddress)) {
            return true;
        }

        List<CoreNode> ipNetworks = CoreNetworkUtility.findTopLevelNetworks(session);
        for (CoreNode ipNetwork : ipNetworks) {
            CoreNetwork network = (CoreNetwork) ipNetwork;
            List<CoreNode> devices = network.getChildrenByCategory(4096);
            for (CoreNode coreNode : devices) {
                CoreHWDevice device = (CoreHWDevice) coreNode;
                String macAddress = device.getAttribute(CoreNode.MAC_ADDRESS, "");
                if (!DynamicBindingUtility.isDynamicAddressMarker(macAddress) && macAddress.equals(ipAddress)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns false for null or for a CJDataValueFormatException from validation. It also checks
     * subnet masks and gateway addresses as BACnet/IP addresses.
     */
    private boolean isValidMacAddress(String address, MediaType mediaType) {
        if (address == null) return false;

        try {
            DynamicBindingUtility.validateAddressForMediaType(mediaType, address, true);
            return true;
        } catch (CJDataValueFormatException e) {
            // invalid mac address
            return false;
        }
    }

    static boolean isUniqueBACnetDeviceId(int deviceId, CoreDataSession session) {
        return CoreHWDevice.isUniqueDeviceNumber(session, deviceId);
    }

    /**
     * A missing network means no duplicate is possible. Any child with this MAC counts as a
     * duplicate, including the device's own node when it already holds that MAC.
     */
    static boolean isUniqueMacAddress(ALCDevice device, CoreDataSession session) throws CJException {
        String mac = device.getMacAddress();

        int net = device.net;
        CoreNode network = CoreNetworkUtility.getNetworkNodeFromNumber(session, (short) 202, net);
        if (null == network) {
            // no such BACnet network;
            // we can't have a duplicate MAC address
            return true;
        }

        try {
            // if we can find a child by MAC address, we don't have a unique MAC address
            network.getChildByAttribute(CoreNode.MAC_ADDRESS, mac);
            return false; // MAC address already in use
        } catch(CoreNotFoundException e) {
            return true; // MAC address is unique
        }
    }

    /**
     * No uniqueness check is done here; updateDeviceAddress checks first. A stored dynamic-address
     * marker is left in place.
     */
    void updateMacAddress() throws CJException {
        String newMacAddress = device.getMacAddress();
        String macAddress = devNode.getAttribute(CoreNode.MAC_ADDRESS, "");

        if (DynamicBindingUtility.isDynamicAddressMarker(macAddress)) {
            return; // don't change dynamic binding address so the user doesn't have to.
        }

        if (!macAddress.equals(newMacAddress)) {
            devNode.setAttribute(CoreNode.MAC_ADDRESS, newMacAddress);
        }
    }

    /**
     * The inequality test runs before the uniqueness scan, so the node's own matching address
     * never makes the scan fail.
     */
    private void updateRouterAddress() throws CJException {
        String newIpAddress = device.getMacAddress();
        if (!isValidMacAddress(newIpAddress, device.mediaType)) return;

        String macAddressInDb = devNode.getAttribute(CoreNode.MAC_ADDRESS, "");
        if (DynamicBindingUtility.isDynamicAddressMarker(macAddressInDb))
            return; // don't change dynamic binding address so the user doesn't have to.

        if (!macAddressInDb.equals(newIpAddress) && isUniqueIpAddress(newIpAddress, devNode.getSession())) {
            devNode.setAttribute(CoreNode.MAC_ADDRESS, newIpAddress);
        }
    }

    private void updateSubnetMask() throws CJDataValueException {
        String newSubnetMask = device.subnetMask;
        if (!isValidMacAddress(newSubnetMask, MediaType.BACNET_IP)) return;

        if (!devNode.getAttribute(CoreNode.SUBNET_MASK, "").equals(newSubnetMask)) {
            devNode.setAttribute(CoreNode.SUBNET_MASK, newSubnetMask);
        }
    }

    private void updateDefaultGatewayAddress() throws CJDataValueException {
        String newIpAddress = device.defGatewayIpAddress;
        if (!isValidMacAddress(newIpAddress, MediaType.BACNET_IP)) return;

        if (!devNode.getAttribute(CoreNode.DEFAULT_GATEWAY, "").equals(newIpAddress)) {
            devNode.setAttribute(CoreNode.DEFAULT_GATEWAY, newIpAddress);
        }
    }

    /**
     * Updates the BACnet device id if the new one is unique and set.
     */
    void updateBACnetDeviceId() {
        int newDeviceId = device.devInstance;
        CoreDataSession session = devNode.getSession();
        if (isUniqueBACnetDeviceId(newDeviceId, session) && (newDeviceId != -1)) {

            // update the device instance without dirtying up the server files.

            // set the parstamp false before we set the device id
            session.setAutoMarkPars(false);

            devNode.getDriver().dontSetParstamp();
            devNode.setIgnoreDownloadMark(true);
            devNode.setDeviceNumber(newDeviceId);
        }
    }

    /**
     * Address, mask and gateway are each written only when valid and changed; the device id
     * follows the rules of updateBACnetDeviceId.
     */
    void updateRouterConfiguration() throws CJException {
        updateRouterAddress();
        updateSubnetMask();
        updateDefaultGatewayAddress();
        updateBACnetDeviceId();
    }

    /**
     * When the MAC is not unique, neither the MAC nor the default display name is updated, but the
     * home-network check still runs.
     */
    void updateDeviceAddress(CoreNetwork myNet) throws CJException {
        if (isUniqueMacAddress(device, devNode.getSession())) {
            updateMacAddress();
            LanguageHelper.updateDisplayNameIfDefault(devNode, device.getMacAddress());
        }
        if (isHomeNetworkDifferent()) {
            fixUpHomeNetwork(myNet);
        }
    }

    /**
     * A missing attribute reads as -1, and a negative reported vendor id is never written.
     */
    void updateVendorId() throws CJException {
        int vid = devNode.getIntAttribute(CoreNode.VENDOR_ID, -1);
        if (vid != device.vendorId && device.vendorId >= 0) {
            devNode.setIntAttribute(CoreNode.VENDOR_ID, device.vendorId);
        }
    }

    /**
     * Children are read before setParent so the name check compares only against the previous
     * siblings, not the moved node itself. On a clash, makeUniqueRefName supplies a new reference
     * name.
     */
    void fixUpHomeNetwork(CoreNetwork myNet) throws CoreIllegalOperationException {
        if (devNode.getParentDbid() != myNet.getDbid()) {
            List<CoreNode> childrenBefore = myNet.getChildren();

            devNode.setParent(myNet);
            if (!CoreNodeUtility.isUniqueRefName(devNode.getReferenceName(), myNet.getSession(), childrenBefore, null)) {
                String newRefName = myNet.makeUniqueRefName(devNode.getReferenceName());
                devNode.setReferenceName(newRefName);
            }
        }
    }

    /**
     * Assumes the node's parent is a CoreNetwork.
     */
    boolean isHomeNetworkDifferent() {
        int testHomeNetwork = device.net;
        CoreNetwork myNetwork = (CoreNetwork) devNode.getParent();
        int myNetworkNumber = myNetwork.getNetworkNumber();

        return (myNetworkNumber != testHomeNetwork);
    }

    /**
     * Only node type 233 is checked; any other type returns false. The caller's set is emptied of
     * matched numbers. For example, children {1,2} and set {1,2,3} leave {3}, giving true, and
     * children {1,4} with set {1} give true when 4 is missed.
     */
    static boolean isRoutingNetworkDifferent(CoreBACnetHWDevice device, Set<Integer> routingNets) {
        if (device.getNodeType() == 233) {
            // get children
            List networks = device.getChildrenByType((short) 202);
            for (Iterator it = networks.iterator(); it.hasNext();) {
                CoreNetwork network = (CoreNetwork) it.next();
                if (!routingNets.contains(network.getNetworkNumber())) {
                    return true;
                }

                // we have a match. Lets remove it from the set.
                routingNets.remove(network.getNetworkNumber());
            }

            if (!routingNets.isEmpty()) return true;
        }

        return false;
    }

    /**
     * Descends type 5 to 105, type 105 to 202 only when not discovered, 202 to 233 or 204, and
     * those device types again to 202, collecting matches along the way.
     */
    private static class NetworkWalker extends TreeWalker {
        private final short[] types = new short[] { 233, 204 };
        private List<CoreBACnetHWDevice> devices;
        private String testSerialNumber;
        private BACnetAddress testAddress;

        public NetworkWalker(List<CoreBACnetHWDevice> devices, String testSerialNumber, BACnetAddress testAddress) {
            this.devices = devices;
            this.testSerialNumber = testSerialNumber;
            this.testAddress = testAddress;
        }

        @Override
        protected void process(CoreNode node) throws Exception {
            short type = node.getNodeType();

            if (type == 5) {
                walkChildrenList(node.getChildrenByType((short) 105));
            } else if (type == 105) {
                if (!node.isDiscovered()) {
                    walkChildrenList(node.getChildrenByType((short) 202));
                }
            } else if (type == 202) {
                walkChildrenList(node.getChildrenByType(types));
            } else if (type == 233 || type == 204) {
                String serialNumber = node.getAttribute(CoreNode.SERIAL_NUMBER);

                // When both serials are present, the match is by serial alone, ignoring case. A
                // serial mismatch does not fall back to the address.
                if (testSerialNumber != null && serialNumber != null) {
                    if (testSerialNumber.equalsIgnoreCase(serialNumber)) {
                        devices.add((CoreBACnetHWDevice) node);
                    }
                } else {
                    // fall back to checking the BACnet address
                    if (compareAddress((CoreBACnetHWDevice) node, testAddress)) {
                        devices.add((CoreBACnetHWDevice) node);
                    }
                }

                walkChildrenList(node.getChildrenByType((short) 202));
            }
        }

        /**
         * A node whose address cannot be read never matches.
         */
        private boolean compareAddress(CoreBACnetHWDevice node, BACnetAddress test) {
            BACnetAddress nodeAddress = null;
            try {
                nodeAddress = node.getBACnetAddress();
            } catch (CJException e) {
                return false;
            }

            if (test.equals(nodeAddress)) {
                return true;
            }

            return false;
        }
    }
}
