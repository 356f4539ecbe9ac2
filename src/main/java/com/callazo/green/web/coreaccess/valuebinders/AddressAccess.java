/*
 * Puts the address-like settings of a hardware device or network (MAC, NAT address, NAT CCN port,
 * subnet mask, default gateway and UDP port) behind one read, validate and write interface.
 * construct picks the subclass from the attribute named in an expression; UdpPort is never
 * returned by it and is built directly from a network. isPresent tells whether a setting applies
 * to the node, and isEditable whether it may be changed now. Every isEditable requires functional
 * privilege 214 and no connected or connecting connection at the node's connection point. Every
 * setter except Gateway's calls validateAddress before writing.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;

import java.util.List;

/**
 * Abstract access to an address.
 * <p/>
 * This covers locations that are HWDDevice's as well as standard BACnet networks.
 */
public abstract class AddressAccess {
    /**
     * Used only for info messages after a successful set, guarded by trace.general.
     */
    private static final CJTrace trace = new CJTrace(AddressAccess.class);
    /**
     * NAT addresses are validated with the port flag on; subnet masks and default gateways with it
     * off.
     */
    private static final boolean ALLOW_PORT = true;
    private static final boolean DONT_ALLOW_PORT = false;

    /**
     * The node is cast to CoreHWDevice before any attribute check, so a non-hardware node throws
     * ClassCastException. Attributes are compared with ==, so info.attribute must be the identical
     * CoreNode constant, not merely an equal value.
     */
    public static AddressAccess construct(CoreNode.ExpInfo info) throws CoreExpressionException {
        // check for normal address
        CoreHWDevice device = (CoreHWDevice) info.node;
        // A BACnet device that reports being a CCN gateway gets Gateway; every other device gets
        // Mac.
        if (info.attribute == CoreNode.MAC_ADDRESS) {
            if (isCcnGateway(device))
                return new Gateway(device);
            else
                return new Mac(device);
        }

        if (info.attribute == CoreNode.NAT_ADDRESS) {
            return new Nat((CoreHWDevice) info.node);
        }
        if (info.attribute == CoreNode.NAT_CCN_PORT) {
            return new NatPort((CoreHWDevice) info.node);
        }

        if (info.attribute == CoreNode.SUBNET_MASK) {
            return new SubnetMask((CoreHWDevice) info.node);
        }
        if (info.attribute == CoreNode.DEFAULT_GATEWAY) {
            return new DefaultGateway((CoreHWDevice) info.node);
        }

        // Any other attribute lands here.
        throw new CoreExpressionException("Could not find an address object for " + info.exp);
    }

    /**
     * Only Mac overrides this, from its dynamic-marker state.
     */
    public boolean isDynamicSetup() {
        return false;
    }

    public abstract boolean isEditable();

    public abstract String getAddress();

    public String getAddressDisplay() {
        return getAddress();
    }

    public abstract void setAddress(String address) throws CJDataValueException;

    public abstract void validateAddress(String address) throws CJDataValueException;

    public abstract MediaType getMediaType();

    /**
     * SubnetMask, Nat, NatPort and UdpPort narrow this default.
     */
    public boolean isPresent() {
        return true;
    }

    /**
     * A CJException from isCCNGateway counts as "not a gateway", so construct falls back to Mac.
     */
    private static boolean isCcnGateway(CoreHWDevice device) {
        try {
            return (device instanceof CoreBACnetHWDevice 
                    && ((CoreBACnetHWDevice)device).isCCNGateway());

        }
        catch (CJException e) {
            // ignore -- can't be gateway
        }
        return false;
    }

    /**
     * Devices in category 134221824 are excluded whatever their network. Otherwise the result is
     * true only when the parent, cast to CoreNetwork, uses BACnet/IP.
     */
    private static boolean isIpDevice(CoreHWDevice device) {

        if (device.isInCategory(134221824)) {
            return false;
        }
        return ((CoreNetwork) device.getParent()).getMediaType() == MediaType.BACNET_IP;
    }

    /**
     * A missing connection or a failed lookup counts as inactive, so editing is blocked only while
     * the connection is CONNECTED or CONNECTING.
     */
    protected boolean isConnectionActive(CoreNode device) {
        try {
            Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
            if (connection == null)
                return false;
            final Connection.State state = connection.getState();

            return state == Connection.CONNECTED || state == Connection.CONNECTING;
        }
        catch (CJException e) {
            // just ignore
        }

        return false;
    }

    /**
     * Runs the subclass's validator on the stored value. For example, a Nat whose stored address
     * is "" gives false, because isNatBad rejects an empty string.
     */
    public boolean isValid() {
        try {
            validateAddress(getAddress());
            return true;
        }
        catch (CJDataValueException e) {
            return false;
        }
    }

    public static class Mac extends AddressAccess {
        CoreHWDevice device;
        /**
         * True while the stored MAC is a dynamic-address marker. Set in the constructor and
         * refreshed by setAddress.
         */
        boolean dynamicState = false;

        public Mac(CoreHWDevice device) {
            this.device = device;

            String address = device.getAttribute(CoreNode.MAC_ADDRESS, "");
            if (DynamicBindingUtility.isDynamicAddressMarker(address))
                dynamicState = true;

        }

        public boolean isDynamicSetup() {
            return dynamicState;
        }

        public boolean isEditable() {
            return device.getSession().getOperator().hasFunctionalPrivilege(214)
                    && !isConnectionActive(device);
        }

        /**
         * For a dynamic marker, the real MAC is extracted with index 0 and formatted for the
         * network's media type. Any failure returns "" rather than the marker itself.
         */
        public String getAddress() {
            String address = device.getAttribute(CoreNode.MAC_ADDRESS, "");
            if (DynamicBindingUtility.isDynamicAddressMarker(address)) {
                try {
                    byte[] mac = DynamicBindingUtility.extractMacAddress(device, getMediaType(), 0);
                    return CJCommUtility.createSimpleMacAddressString(mac, getMediaType());
                }
                catch (Exception e) {
                    return "";
                }
            }
            return address;
        }

        public String getAddressDisplay() {
            return device.getAddressDisplay();
        }

        /**
         * Validation runs first, so a rejected address leaves both the attribute and dynamicState
         * unchanged.
         */
        public void setAddress(String address) throws CJDataValueException {
            validateAddress(address);

            device.setAttribute(CoreNode.MAC_ADDRESS, address);
            if (trace.general)
                trace.info("MAC address set to " + address);

            dynamicState = DynamicBindingUtility.isDynamicAddressMarker(address);
        }

        /**
         * Format errors for the media type are rewrapped with their message kept. The parent
         * network must then accept the address as unique among the device's siblings.
         */
        public void validateAddress(String address) throws CJDataValueException {
            try {
                DynamicBindingUtility.validateAddressForMediaType(getMediaType(), address, true);
            }
            catch (CJException e) {
                throw new CJDataValueException(e.getMessage(), e);
            }
            if (!((CoreNetwork) device.getParent()).isUniqueMacAddress(address, device))
                throw new CJDataValueException(address + " is not a unique address. Addresses must be unique among the node's siblings on a network.");
        }


        /**
         * The device's parent must be a CoreNetwork, or the cast throws.
         */
        public MediaType getMediaType() {
            CoreNetwork myNetwork = (CoreNetwork) device.getParent();
            return myNetwork.getMediaType();
        }
    }


    /**
     * Keeps Mac's reading, validation, display and editability, and changes only how an address is
     * written.
     */
    public static class Gateway extends Mac {

        public Gateway(CoreHWDevice device) {
            super(device);
        }

        /**
         * Neither validateAddress nor the MAC attribute is touched here. The value goes to the CCN
         * device manager's setIpAddress, and any CJException becomes a CJDataValueException.
         */
        public void setAddress(String address) throws CJDataValueException {
            try {
                CcnFactory ccnF = CcnFactory.instance();
                CcnDeviceManager devManager = ccnF.createCcnDeviceManager((CoreBACnetHWDevice) device);
                devManager.setIpAddress(address);
            }
            catch (CJException e) {
                throw new CJDataValueException("Failed to set address on CCN Gateway", e);
            }

        }
    }


    /**
     * Applies only to IP devices as judged by isIpDevice, and stores its value in the SUBNET_MASK
     * attribute.
     */
    public static class SubnetMask extends AddressAccess {
        CoreHWDevice device;

        public SubnetMask(CoreHWDevice device) {
            this.device = device;
        }

        public boolean isPresent() {
            return isIpDevice(device);
        }

        public boolean isEditable() {
            // we want to know if it's present even if it's not editable (eg: active connection)
            return device.getSession().getOperator().hasFunctionalPrivilege(214)
                    && isPresent() && !isConnectionActive(device);
        }

        public String getAddress() {
            return device.getAttribute(CoreNode.SUBNET_MASK, "");
        }

        /**
         * Any non-editable state, including a missing privilege or an active connection, raises
         * the "does not support subnet masks" message.
         */
        public void setAddress(String nat) throws CJDataValueException {
            if (!isEditable())
                throw new CJDataValueException("This location does not support subnet masks");
            validateAddress(nat);
            device.setAttribute(CoreNode.SUBNET_MASK, nat);
            if (trace.general)
                trace.info("Subnet mask set to " + nat);
        }

        /**
         * A dynamic marker is accepted without checks. Any other value is validated as an IP
         * address with the port flag off, and the failure reason is added to the message.
         */
        public void validateAddress(String address) throws CJDataValueException {
            if (DynamicBindingUtility.isDynamicAddressMarker(address))
                return;
            try {
                CJCommUtility.validateIpAddress(address, DONT_ALLOW_PORT);
            }
            catch (CJException e) {
                throw new CJDataValueException("Invalid Subnet mask Address \"" + address + "\": " + e.getMessage(), e);
            }

        }


        public MediaType getMediaType() {
            // IP settings are fixed to BACnet/IP
            return MediaType.BACNET_IP;
        }
    }


    /**
     * Reuses SubnetMask's presence, editability, validation and media type, and changes only the
     * attribute and the messages.
     */
    public static class DefaultGateway extends SubnetMask {

        public DefaultGateway(CoreHWDevice device) {
            super(device);
        }

        public String getAddress() {
            return device.getAttribute(CoreNode.DEFAULT_GATEWAY, "");
        }

        public void setAddress(String ip) throws CJDataValueException {
            if (!isEditable())
                throw new CJDataValueException("This location does not support default gateway");
            validateAddress(ip);
            device.setAttribute(CoreNode.DEFAULT_GATEWAY, ip);
            if (trace.general)
                trace.info("Default gateway set to " + ip);
        }


    }

    public static class Nat extends AddressAccess {
        CoreHWDevice device;

        public Nat(CoreHWDevice device) {
            this.device = device;
        }

        /**
         * Needs the device's site, a network where NAT is possible, and a site with NAT enabled
         * and devices behind NAT. A missing site or network gives false.
         */
        public boolean isPresent() {
            try {
                CoreSiteNode site = (CoreSiteNode) device.findMySite();

                if (!isNatPossible(device))
                    return false;

                return site.isNatEnabled() && site.areDevicesBehindNat();
            }
            catch (CoreNotFoundException e) {
                // just ignore
            }
            return false;
        }

        public boolean isEditable() {
            // we want to know if it's present even if it's not editable (eg: active connection)
            return device.getSession().getOperator().hasFunctionalPrivilege(214)
                    && isPresent() && !isConnectionActive(device);
        }

        public String getAddress() {
            return device.getAttribute(CoreNode.NAT_ADDRESS, "");
        }

        /**
         * A device where NAT is absent, or one with an active connection, is refused before
         * validation.
         */
        public void setAddress(String nat) throws CJDataValueException {
            if (!isEditable())
                throw new CJDataValueException("This location does not support NAT");
            validateAddress(nat);
            device.setAttribute(CoreNode.NAT_ADDRESS, nat);
            if (trace.general)
                trace.info("NAT address set to " + nat);
        }

        public void validateAddress(String address) throws CJDataValueException {
            if (isNatBad(address))
                throw new CJDataValueException("Invalid NAT Address \"" + address + "\"");
            try {
                CJCommUtility.validateIpAddress(address, ALLOW_PORT);
            }
            catch (CJException e) {
                throw new CJDataValueException("Invalid NAT Address \"" + address + "\": " + e.getMessage(), e);
            }
        }

        public MediaType getMediaType() {
            // all nats are fixed to BACnet/IP
            return MediaType.BACNET_IP;
        }

        private boolean isNatBad(String natAddr) {
            return natAddr == null || natAddr.length() == 0 || natAddr.equals("0.0.0.0");
        }

        /**
         * The network's parent must have node type 105; after that, a BACnet/IP or CMNET network
         * qualifies. A missing network gives false.
         */
        protected static boolean isNatPossible(CoreNode device) {
            try {
                CoreNetwork myNetwork = (CoreNetwork) device.findMyNetwork();
                if( myNetwork.getParent().getNodeType() != 105)
                    return false;

                final MediaType mediaType = myNetwork.getMediaType();
                return mediaType == MediaType.BACNET_IP
                        || ( mediaType == MediaType.CMNET
                            && myNetwork.getParent().getNodeType() == 105);

            }
            catch (CoreNotFoundException e) {
                // no network -- NAT not possible
            }
            return false;
        }
    }


    public static class NatPort extends AddressAccess {
        CoreHWDevice device;

        public NatPort(CoreHWDevice device) {
            this.device = device;
        }

        public boolean isEditable() {
            return device.getSession().getOperator().hasFunctionalPrivilege(214)
                    && !isConnectionActive(device);
        }

        public String getAddress() {
            // Returns the stored integer as text, or 50005 when the attribute is unset.
            return String.valueOf(device.getIntAttribute(CoreNode.NAT_CCN_PORT, 50005));
        }

        /**
         * Non-numeric input throws NumberFormatException from validateAddress rather than
         * CJDataValueException.
         */
        public void setAddress(String address) throws CJDataValueException {
            validateAddress(address);
            device.setIntAttribute(CoreNode.NAT_CCN_PORT, Integer.parseInt(address));
            if (trace.general)
                trace.info("NAT CCN Port set to " + address);
        }

        /**
         * Present only for node type 233 devices that CcnCoreHelper marks as IVU integrators and
         * whose NAT address is itself present.
         */
        public boolean isPresent() {
            if (device.getNodeType() == 233) {
                return (new CcnCoreHelper().isIvuIntegrator((CoreBACnetHWDevice) device)
                        && new Nat(device).isPresent());
            }
            return false;
        }

        /**
         * Combines the device's current NAT address with the proposed port through
         * getNatAddressForCcn. The parent network must then report the combined address as unique,
         * with null passed as the second argument.
         */
        public void validateAddress(String address) throws CJDataValueException {
            try {
                // Read current Nat address -- construct into form of NAT_CCN_PORT and validate
                String natAddress = new Nat(device).getAddress();
                String natAddressWithCcnPort = new CcnCoreHelper().getNatAddressForCcn(natAddress, Integer.parseInt(address));
                CoreNetwork network = (CoreNetwork) device.getParent();
                if (!network.isUniqueNatAddress(natAddressWithCcnPort, null))
                    throw new CJDataValueException(address + " is not a unique address. Addresses must be unique among the node's siblings on a network.");
            }
            catch (CJException e) {
                throw new CJDataValueException(e.getMessage(), e);
            }
        }

        public MediaType getMediaType() {
            CoreNetwork myNetwork = (CoreNetwork) device.getParent();
            return myNetwork.getMediaType();
        }
    }

    /**
     * Wraps a network rather than a device, and is never produced by construct.
     */
    public static class UdpPort extends AddressAccess {
        CoreNetwork network;

        public UdpPort(CoreNetwork network) {
            this.network = network;
        }
        public boolean isEditable() {
            return network.getSession().getOperator().hasFunctionalPrivilege(214)
                    && !isConnectionActive(network);
        }

        public String getAddress() {
            return String.valueOf(network.getUDPPort());
        }

        /**
         * The network's setUDPPort can still fail after validation; that CJException is rewrapped.
         */
        public void setAddress(String address) throws CJDataValueException {
            validateAddress(address);
            try {
                network.setUDPPort(Integer.parseInt(address));
            }
            catch (CJException e) {
                throw new CJDataValueException(e.getMessage(),e);
            }
            if (trace.general)
                trace.info("UDP Port set to " + address);
        }

        /**
         * Present only for networks of node type 202.
         */
        public boolean isPresent() {
            if (network.getNodeType() == 202) {
                return true;
            }
            return false;
        }

        /**
         * Checks run only when the network's parent is a BACnet hardware device; otherwise any
         * value passes. Port 0 skips both clashes. For example, if the port taken from the
         * device's MAC (with 47808 passed as the fallback) is 47809, proposing 47809 fails and
         * proposing 0 passes.
         */
        public void validateAddress(String address) throws CJDataValueException {
            CoreNode node = this.network.getParent();
            if( node instanceof CoreBACnetHWDevice ){
                try {
                    int udpport = Integer.parseInt(address);
                    CoreBACnetHWDevice device = (CoreBACnetHWDevice)node;
                    if( ((CoreNetwork)device.getParent()).getMediaType() == MediaType.BACNET_IP ){
                        String mac = device.getMacAddress();
                        int deviceport = CJCommUtility.getPortFromIPAddress(mac,47808);
                        if( udpport != 0 && deviceport == udpport )
                            throw new CJDataValueException(address + " is not a unique Udp Port Number. Ports must be unique among the networks attached to this router.");
                    }
                    // This loop runs whatever the device's own media type is. It skips this
                    // network by reference name and rejects a port already used by any other
                    // BACnet/IP network of the device.
                    List<CoreNode> coreNetworkList = device.findMyNetworks(MediaType.BACNET_IP);
                    for( CoreNode netnode : coreNetworkList ){
                        if (netnode.getReferenceName().equals(this.network.getReferenceName()))
                            continue;
                        CoreNetwork network = (CoreNetwork)netnode;
                        if( udpport != 0 && udpport == network.getUDPPort() )
                            throw new CJDataValueException(address + " is not a unique Udp Port Number. Ports must be unique among the networks attached to this router.");
                    }
                }
                catch (CJException e) {
                    throw new CJDataValueException(e.getMessage(),e);
                }
            }
        }

        public MediaType getMediaType() {
            return network.getMediaType();
        }
    }
}
