/*
 * Builds CCN address bindings that pair a device's real address with its NAT address, stored by a
 * byte key. refreshBindings clears the map and, when NAT is enabled, adds one binding for the
 * server and bindings for each NAT-enabled integrator; a gateway integrator gets an extra binding
 * under element 0. The map keeps insertion order, and an entry written later under the same key
 * replaces the earlier one. getBindings returns a separate list, so callers cannot change the map
 * through it.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnAddressBinding;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.utility.NatUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gets the CCN address bindings associated with the NAT addresses and the addresses behind the NAT.
 */
public class CcnNatBindings {
    private static final CJTrace trace = new CJTrace(CcnNatBindings.class);
    private NatUtility natUtil = new NatUtility();
    private CcnCoreHelper ccnCoreHelper = new CcnCoreHelper();

    /**
     * The server binding is stored under serverElement and integrator bindings under the binding's
     * getBus value; a shared key keeps only the last binding written.
     */
    protected Map<Byte, CcnAddressBinding> natAddressBindings = new LinkedHashMap<>();
    String id;
    byte[] serverAddress;
    byte serverElement;
    int serverPort;

    /**
     * Replaces the default NatUtility and CcnCoreHelper from the field initialisers with the given
     * instances.
     */
    public CcnNatBindings(String id, byte[] serverAddress,
                          byte serverElement, int serverPort,
                          NatUtility natUtil,
                          CcnCoreHelper ccnCoreHelper) {
        this.id = id;
        this.serverAddress = serverAddress;
        this.serverElement = serverElement;
        this.serverPort = serverPort;
        this.natUtil = natUtil;
        this.ccnCoreHelper = ccnCoreHelper;
    }

    /**
     * Keeps the default NatUtility and CcnCoreHelper created by the field initialisers.
     */
    public CcnNatBindings(String id, byte[] serverAddress, byte serverElement, int serverPort) {
        this.id = id;
        this.serverAddress = serverAddress;
        this.serverElement = serverElement;
        this.serverPort = serverPort;
    }

    /**
     * @return a copy of the current address bindings
     */
    public List<CcnAddressBinding> getBindings() {
        return new ArrayList<>(natAddressBindings.values());
    }

    public void refreshBindings(CoreSiteNode site) {
        // Clearing and rebuilding happen under the map's lock, so two refreshes cannot mix their
        // entries.
        synchronized (natAddressBindings) {
            natAddressBindings.clear();
            // The global NAT switch gates everything; the server switch and the device switch are
            // then checked separately.
            if (natUtil.isNatEnabled()) {
                if (natUtil.isNatEnabledForServer(site)) {
                    processServerBinding(site);
                }
                if (natUtil.isNatEnabledForDevices(site)) {
                    processIntegratorBindings(site);
                }
            }

            if (trace.detail) {
                for (CcnAddressBinding binding : natAddressBindings.values()) {
                    trace.info(id + ": static address = " + binding);
                }
            }
        }
    }

    /**
     * Make sure the address binding for the server is in the device manager's collection.
     *
     * @param site the site
     */
    void processServerBinding(CoreSiteNode site) {

        try {
            // The server's NAT text address is converted to bytes and then given the same
            // serverPort as the real server address.
            String serverNatAddress = natUtil.getServerNatAddress(site.getSession());

            byte[] serverNatMac = CommUtility.convertIpAddress(serverNatAddress);
            serverNatMac = CJCommUtility.addPortToIPAddress(serverNatMac, serverPort);

            // convert the full server address to a binary array
            byte[] serverMac = CJCommUtility.addPortToIPAddress(serverAddress, serverPort);

            // A CJException anywhere above leaves the server out of the map and only logs an
            // error.
            natAddressBindings.put(serverElement, new CcnAddressBinding(serverElement, new Address(serverMac, null), new Address(serverNatMac, null)));
        } catch (CJException e) {
            trace.error(id + ": Failed to update the CCN server binding with NAT information");
        }


    }

    /**
     * Make sure the address bindings for the integrators are in the device manager's
     * collection.
     *
     * @param site the site
     */
    void processIntegratorBindings(CoreSiteNode site) {
        // Only integrators among the NAT-enabled devices get bindings.
        List<CoreBACnetHWDevice> devices = natUtil.getDevicesWithNatEnabled(site);
        for (CoreBACnetHWDevice device : devices) {
            if (ccnCoreHelper.isIvuIntegrator(device)) {
                addNatBinding(device);
            }
        }
    }

    void addNatBinding(CoreBACnetHWDevice hwDevice) {
        try {
            // The element number is narrowed to a byte, so values above 127 wrap negative; for
            // example, 200 becomes -56.
            byte bus = (byte) ccnCoreHelper.getCcnElementNumber(hwDevice);

            // get the address for the device
            Address addresss = getAddresss(hwDevice);
            Address natAddress = getNatCcnAddress(hwDevice);

            // A device with no NAT address, or one that fails to parse, gets no binding; only the
            // NAT address is checked here.
            if (natAddress != null) {
                // If this check throws CJException, neither binding is added for the device.
                if (hwDevice.isCCNGateway()) {
                    // add a binding using element 0 for the gateway
                    addNatBinding((byte) 0, addresss, natAddress);
                }

                // add the binding for the integrator
                addNatBinding(bus, addresss, natAddress);
            }
        } catch (CJException e) {
            trace.error(id + ": Failed to set the NAT address for CCN communications for " + hwDevice);
        }
    }

    private void addNatBinding(byte element, Address address, Address ccnNat) {
        CcnAddressBinding value = new CcnAddressBinding(element, address, ccnNat);
        natAddressBindings.put(value.getBus(), value);
    }

    private Address getAddresss(CoreBACnetHWDevice hwDevice) {
        // A missing MAC attribute becomes "" and then a null Address.
        String nat = hwDevice.getAttribute(CoreNode.MAC_ADDRESS, "");
        return getAddressFromMacString(nat);
    }


    private Address getNatCcnAddress(CoreBACnetHWDevice hwDevice) {
        String nat = ccnCoreHelper.getNatAddressForCcn(hwDevice);
        return getAddressFromMacString(nat);
    }

    private Address getAddressFromMacString(String macString) {
        try {
            if (macString.isEmpty()) {
                return null;
            }
            // The string is parsed as a BACnet/IP address, with 50005 as the port when the string
            // gives none.
            byte[] natMac = CJCommUtility.parseMacAddressString(macString, MediaType.BACNET_IP, 50005);
            return new Address(natMac, null);
        } catch (CJException e) {
            return null;
        }
    }
}
