package com.callazo.green.ccn.util;

import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.CcnNetworkCreator;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.ccn.CcnCleanup;
import com.callazo.green.core.data.CJInvalidDataTypeException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.download.impl.NetworkStatus;

/**
 * This class collects together the CCN related routines that interact with the CoreNode data model
 */
public class CcnCoreNodeAdapter {

    /**
     * Driver path of the enumerated device type; setAsGateway writes BRIDGE_TYPE or GATEWAY_TYPE
     * here and isPotentialGateway reads the same node back.
     */
    private static final String DEVICE_TYPE_DRIVER_PATH = "driver/ipdpars/ipd_ccn_mem/ccnpars/bdevicetype";
    private static final int BRIDGE_TYPE = 0;
    private static final int GATEWAY_TYPE = 1;
    /**
     * Static, so one handler is shared by every adapter instance; it stays null until
     * setCleanupHandler is called.
     */
    private static CcnCleanup cleanupHandler;
    private final CcnFactory ccnFactory;
    private final NetworkStatus networkStatus;

    public CcnCoreNodeAdapter() {
        ccnFactory = CcnFactory.instance();
        this.networkStatus = new NetworkStatus();
    }

    /**
     * Lets callers supply their own factory and network status instead of the shared factory
     * instance and a new NetworkStatus.
     */
    CcnCoreNodeAdapter(CcnFactory ccnFactory, NetworkStatus networkStatus) {
        this.ccnFactory = ccnFactory;
        this.networkStatus = networkStatus;
    }

    public static CcnCleanup getCleanupHandler() {
        return cleanupHandler;
    }

    public static void setCleanupHandler(CcnCleanup cleanupHandler) {
        CcnCoreNodeAdapter.cleanupHandler = cleanupHandler;
    }

    /**
     * Gets the ccn baud rate a ccn capable device is set to communicate at.
     *
     * @param deviceNode the device to get for
     * @return  the ccn baud rate
     * @throws CJException  could not get
     */
    public int getBaudRate(CoreBACnetHWDevice deviceNode) throws CJException {
        // Every accessor of the ccn driver memory checks CCN support first, so a device without it
        // gets a CcnException before any path is evaluated.
        assertDeviceSupportsCcn(deviceNode);
        CoreNode elementNode = deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/commpars/ulbaud");
        return elementNode.asUnsigned().getValue();
    }

    /**
     * Sets the ccn baudrate a (ccn capable) device will communicate at
     *
     * @param deviceNode the device to set for
     * @param baudRate the ccn baud to set
     * @throws CJException could not set
     */
    public void setBaudRate(CoreBACnetHWDevice deviceNode, int baudRate) throws CJException {
        assertDeviceSupportsCcn(deviceNode);
        CoreNode elementNode = deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/commpars/ulbaud");
        elementNode.asUnsigned().setValue(baudRate);
    }

    public boolean isCcnTimeBroadcaster(CoreBACnetHWDevice deviceNode) throws CJException {
        return getCcnOptionBit(deviceNode, "timebroadcaster");
    }

    public boolean isCcnAlarmAcknowledger(CoreBACnetHWDevice deviceNode) throws CJException {
        return getCcnOptionBit(deviceNode, "ccnalarmacknowledger");
    }

    public boolean isIPAlarmAcknowledger(CoreBACnetHWDevice deviceNode) throws CJException {
        return getCcnOptionBit(deviceNode, "ipalarmacknowledger");
    }

    /**
     * these are stored as individual bits
     *
     * @param deviceNode    the device to get from
     * @param optionName    the name of the option (without the ul prefix)
     * @return  the option value
     * @throws CJException  could not get
     */
    private boolean getCcnOptionBit(CoreBACnetHWDevice deviceNode, String optionName) throws CJException {
        assertDeviceSupportsCcn(deviceNode);
        CoreNode node = deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/uloptionbits/" + optionName);
        return node.asBoolean().getValue();
    }

    /**
     * Gets the gateway ip address for a (ccn capable) device
     *
     * @param deviceNode    the device
     * @return  the gateway address
     * @throws CJException could not get
     */
    public String getGatewayIpAddress(CoreBACnetHWDevice deviceNode) throws CJException {
        assertDeviceSupportsCcn(deviceNode);
        // Four octets, read in order octet1 to octet4; each unsigned value is narrowed to a byte,
        // so 192 is kept as the signed byte -64 and only the low 8 bits survive.
        byte[] mac = new byte[4];
        CoreNode address1Node = deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet1");
        mac[0] = (byte) address1Node.asUnsigned().getValue();
        CoreNode address2Node = deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet2");
        mac[1] = (byte) address2Node.asUnsigned().getValue();
        CoreNode address3Node = deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet3");
        mac[2] = (byte) address3Node.asUnsigned().getValue();
        CoreNode address4Node = deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet4");
        mac[3] = (byte) address4Node.asUnsigned().getValue();

        return CJCommUtility.createIPAddressString(mac);
    }

    /**
     * Sets the ip address of the gateway that a (ccn capable) device comes through to get to the ccn network
     *
     * @param deviceNode    the device
     * @param ipAddress the address
     * @throws CJException could not set
     */
    public void setGatewayIpAddress(CoreBACnetHWDevice deviceNode, String ipAddress) throws CJException {
        assertDeviceSupportsCcn(deviceNode);
        // The masks below turn the signed bytes back into 0..255 before storing, e.g. byte -64 is
        // stored as 192, which keeps this setter symmetric with getGatewayIpAddress.
        byte[] mac = CommUtility.convertIpAddress(ipAddress);
        CoreNode address1Node = deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet1");
        address1Node.asUnsigned().setValue(mac[0] & 0xff);
        CoreNode address2Node = deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet2");
        address2Node.asUnsigned().setValue(mac[1] & 0xff);
        CoreNode address3Node = deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet3");
        address3Node.asUnsigned().setValue(mac[2] & 0xff);
        CoreNode address4Node = deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet4");
        address4Node.asUnsigned().setValue(mac[3] & 0xff);
    }

    /**
     * Copies the site ccn network's connection address into the device's gateway octets;
     * ensureCcnNetwork is called so a site without a ccn network still gets one.
     */
    public void updateGatewayIpAddress(CoreBACnetHWDevice device) throws CJException {
        //set the gateway's ip
        CoreSiteNode siteNode = (CoreSiteNode) device.findMySite();

        CcnNetworkCreator networkCreator = ccnFactory.createCcnNetworkCreator(siteNode);
        CcnNetwork ccnNetwork = networkCreator.ensureCcnNetwork();
        String gatewayIpAddress = ccnNetwork.getCcnConnection().getIpAddress();

        setGatewayIpAddress(device, gatewayIpAddress);
    }

    /**
     * Specifies if a ccn capable device is able to act as or not a ccn gateway
     * that is, route ccn traffic (via the ip protocol) from outside the ccn network pipe to within the ccn network (at the other end of the serial link)
     *
     * @param deviceNode    the device to set for
     * @param gateway   whether or not it will function as such a gateway
     * @throws CJException could not set
     */
    public void setAsGateway(CoreBACnetHWDevice deviceNode, boolean gateway) throws CJException {
        assertDeviceSupportsCcn(deviceNode);
        int type = gateway ? GATEWAY_TYPE : BRIDGE_TYPE;
        // The double cast through Object forces the evaluated CoreNode to the enumerated node
        // type; a node of another type fails here with ClassCastException.
        CoreEnumeratedNode deviceTypeNode = (CoreEnumeratedNode) (Object) deviceNode.evalToNode(DEVICE_TYPE_DRIVER_PATH);
        deviceTypeNode.setValue(type);
    }

    /**
     * The address of a ccn capable device is the pair of an element (logical mac address) and a branch (containing that is a network)
     * @param deviceNode    the device to get for
     * @return  the element number of the device
     * @throws CJException could not get
     */
    public int getElementNumber(CoreBACnetHWDevice deviceNode) throws CJException {
        assertDeviceSupportsCcn(deviceNode);
        CoreNode elementNode = deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/addrdevice/belement");
        return elementNode.asUnsigned().getValue();
    }

    /**
     * not for elementNumber values from the field!
     * this returns the element number cached as an attribute of the device
     *
     * @param deviceNode    the device to get for
     * @return  the cached element number of the device
     */
    public int getCachedElementNumber(CoreBACnetHWDevice deviceNode) {
        // Reads only the attribute cached by setElementNumber, not the driver memory, so it can
        // differ from getElementNumber until the two are reconciled.
        return deviceNode.getIntAttribute(CoreNode.OLD_CCN_ELEMENT);
    }

    /**
     * Sets the element number and caches it on the device.
     * Unless the device is an embedded ccn gateway, a pre-delete handler is also registered
     * so that the network is cleaned up appropriately when the device is deleted.
     *
     * @param deviceNode    device to set for
     * @param element   the address to set
     */
    public void setElementNumber(CoreBACnetHWDevice deviceNode, int element) throws CcnException {
        // The driver value, the cached attribute and the pre-delete handler are updated in that
        // order; lookup and data errors are rethrown as CoreIntegrityException instead of
        // CcnException.
        assertDeviceSupportsCcn(deviceNode);
        try {
            CoreNode elementNode = deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/addrdevice/belement");
            elementNode.asUnsigned().setValue(element);
            deviceNode.setIntAttribute(CoreNode.OLD_CCN_ELEMENT, element);
            if (!isEmbeddedCcnGateway(deviceNode)) {
                setupPreDeleteHandler(deviceNode);
            }
        } catch (CoreExpressionException | CJInvalidDataTypeException | CJDataValueException e) {
            //if we can't set the element number, something is seriously wrong
            throw new CoreIntegrityException("Error setting element number of " + deviceNode + " to " + element, e);
        }
    }

    /**
     * Adds the "integrator" key to the pre-delete attribute without dropping other keys, e.g.
     * "foo" becomes "foo integrator"; repeated calls leave it unchanged because of the contains
     * check.
     */
    private void setupPreDeleteHandler(CoreBACnetHWDevice deviceNode) throws CJDataValueException {
        //make sure that we're the handler for when this device is deleted
        if (deviceNode.hasAttribute(CoreNode.PRE_DELETE)) {
            String handlerKey = deviceNode.getAttribute(CoreNode.PRE_DELETE);
            // A substring test, so any existing key that already contains "integrator" counts as
            // registered.
            if (!handlerKey.contains("integrator")) {
                handlerKey = handlerKey + " integrator";
                deviceNode.setAttribute(CoreNode.PRE_DELETE, handlerKey);
            }
        } else {
            deviceNode.setAttribute(CoreNode.PRE_DELETE, "integrator");
        }
    }

    public boolean isEmbeddedCcnGateway(CoreBACnetHWDevice device) {
        // Identified only by the device definition path; a null definition gives false.
        return "/defs/bacnet/carrier/devicetypes/device-router/ivuexpi".equals(device.getAttribute(CoreNode.DEFINITION));
    }


    public boolean isDeviceAffectedByDownload(CoreBACnetHWDevice deviceNode) {
        return networkStatus.isDeviceAffected(deviceNode);
    }

    /**
     * Specifies if a ccn capable device is able to act as or not a ccn gateway
     * that it, route ccn traffic from within the ccn network pipe outside the ccn network (via the ip protocol)
     *
     * This is the net bacnet device type and not the gateway to ip (as the device may not even have such)
     *
     * @param deviceNode    the device to check
     * @return  whether the device is a potential gateway
     */
    public boolean isPotentialGateway(CoreBACnetHWDevice deviceNode) {
        try {
            // Any failure, including an unsupported device or a missing path, is reported as false
            // rather than thrown.
            CoreEnumeratedNode deviceTypeNode = (CoreEnumeratedNode) (Object) deviceNode.evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/bdevicetype");
            int deviceType = deviceTypeNode.getValue();
            return deviceType == GATEWAY_TYPE;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Specifies if a ccn capable device is the gateway that connects to the ccn
     *
     * This is not the a device network type that is potentially (defined) as such gateway
     *
     * @param deviceNode the device to check
     * @return  whether the device is a ccn gateway
     */
    public boolean isGateway(CoreBACnetHWDevice deviceNode) {
        try {
            // A device counts as the gateway only if its type is GATEWAY_TYPE and its mac address
            // equals the gateway ip recorded on the site's ccn group.
            if (!isPotentialGateway(deviceNode)) return false;
            
            // 105: site node type, 599: ccn group node type
            CoreNode siteNode = deviceNode.findAncestorOfType((short) 105);
            CoreCcnGroup ccnGroup = (CoreCcnGroup) siteNode.getChildByType((short) 599);
            String realGatewayIP = ccnGroup.getCcnGatewayIpAddress();
            String myIP = deviceNode.getMacAddress();

            //if the real gateway IP is not the same as the devices IP, isn't the gateway
            if (!myIP.equals(realGatewayIP)) return false;

            //must be the gateway
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This returns true only for an Integrator-capable device (node type 233 or a PSM)
     * that supports ccn and is an ip device
     */
    public boolean isIvuIntegrator(CoreBACnetHWDevice deviceNode) {
        // Requires node type 233 or a PSM, and in either case both CCN support and an ip device.
        if (deviceNode.getNodeType() != 233 && !deviceNode.isPSM()) return false;
        return deviceNode.supportsCCN() && deviceNode.isIPDevice();
    }

    private void assertDeviceSupportsCcn(CoreBACnetHWDevice deviceNode) throws CcnException {
        if (!deviceNode.supportsCCN()) {
            throw new CcnException("Invalid use of method. Can only be used on a device that supports the CCN protocol.");
        }
    }

    /**
     * Checks if a candidate ip address can be used by a device in its network.
     *
     * @param ipAddress address to check
     * @param deviceNode device that is checking
     * @return  if the ip is unique or not
     */
    public boolean isUniqueIpAddress(String ipAddress, CoreBACnetHWDevice deviceNode) {
        // Assumes the device's parent is a CoreNetwork; another parent type throws
        // ClassCastException.
        CoreNetwork network = (CoreNetwork) deviceNode.getParent();
        return network.isUniqueMacAddress(ipAddress, deviceNode);
    }

    /**
     * Given the user configurable nat address and nat port to associate with a ccn
     * return the address to use. Supplies a default port if the port is out of range
     *
     * @param natAddress the advertised nat address
     * @param natCcnPort optional - a default is used if out of range
     * @return the address with port to be used
     */
    public String getNatAddressForCcn(String natAddress, int natCcnPort) {
        if (CJCommUtility.isPortOutOfRange(natCcnPort)) {
            // Used whenever the given port is out of range, e.g. a port of 0 or -1 produces the
            // address with port 50005.
            natCcnPort = 50005;
        }
        return CJCommUtility.addPortToIPAddress(natAddress, natCcnPort);
    }

}
