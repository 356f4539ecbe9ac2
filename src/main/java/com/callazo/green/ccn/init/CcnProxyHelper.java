/*
 * Implements ProxyEquipmentNode's CCN hook, letting proxy equipment code find a site's CCN
 * connection reference and ensure the site has a CCN group. Group work is delegated to
 * CcnGroupUpdater, and network views come from CcnFactory. When a group is ensured for a device
 * that CcnCoreNodeAdapter marks as a potential gateway, the device's MAC address becomes the
 * connection's IP address if the connection has no address yet.
 */
package com.callazo.green.ccn.init;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.ccn.util.CcnGroupUpdater;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.proxy.ProxyEquipmentNode;

import org.jetbrains.annotations.Nullable;

public class CcnProxyHelper implements ProxyEquipmentNode.CcnProxyHelper {
    private static final String CCN_DEVICE_CLONE_PATH = "/defs/master/carrier/new_device";
    private static final String CCN_ROUTER_CLONE_PATH = "/defs/master/carrier/new_device_router";
    private static final String CCN_DEVICE_DEF_REF_NAME = "ccndevice";
    private static final String CCN_ROUTER_DEF_REF_NAME = "ccnrouter";

    private final CcnFactory factory;
    private final CcnGroupUpdater groupUpdater;
    CcnCoreNodeAdapter ccnCoreNodeAdapter = new CcnCoreNodeAdapter();

    public CcnProxyHelper() {
        factory = CcnFactory.instance();
        groupUpdater = new CcnGroupUpdater();
        ccnCoreNodeAdapter = new CcnCoreNodeAdapter();
    }

    /**
     * Lets the factory, updater and adapter be supplied instead of the defaults.
     */
    CcnProxyHelper(CcnFactory factory, CcnGroupUpdater updater, CcnCoreNodeAdapter ccnCoreNodeAdapter) {
        this.factory = factory;
        this.groupUpdater = updater;
        this.ccnCoreNodeAdapter = ccnCoreNodeAdapter;
    }

    /**
     * Returns null when the site has no CCN network, which the factory signals with
     * CoreNotFoundException.
     */
    @Nullable
    public String getCcnConnectionReference(CoreSiteNode site) {
        try {
            CcnNetwork network = factory.createCcnNetwork(site);
            return network.getCcnConnection().getReference();
        }
        catch (CoreNotFoundException e) {
            return null;
        }
    }

    public CoreCcnGroup ensureCcnGroupForConnection(CoreSiteNode site, String connectionName) throws CoreNotFoundException {
        return groupUpdater.verifyGroupWithConnection(site, connectionName);
    }

    /**
     * Returns null when locating the site, verifying the group or the gateway check throws a
     * CJException; otherwise returns the verified group.
     */
    public CoreCcnGroup ensureCcnGroup(CoreBACnetHWDevice device) {
        CoreSiteNode siteNode;
        try {
            siteNode = (CoreSiteNode) device.findMySite();
            CoreCcnGroup group = groupUpdater.verifyGroup(siteNode);
            preserveGatewayStatusIfNoExistingGateway(device, group);
            return group;
        } catch (CJException e) {}

        return null;
    }

    private void preserveGatewayStatusIfNoExistingGateway(CoreBACnetHWDevice device, CoreCcnGroup group) throws CJDataValueException {
        CcnNetwork ccnNetwork = factory.createCcnNetwork(group);
        CcnConnection ccnConnection = ccnNetwork.getCcnConnection();
        String connectionAddress = ccnConnection.getIpAddress();

        if (ccnCoreNodeAdapter.isPotentialGateway(device) && isGatewayMissing(connectionAddress)) {
            String ipAddress = device.getMacAddress();
            ccnConnection.setIpAddress(ipAddress);
        }
    }

    /**
     * Treats an empty string and the all-zero IPv4 address alike as meaning no gateway is
     * configured.
     */
    private boolean isGatewayMissing(String connectionAddress) {
        return connectionAddress.isEmpty() || connectionAddress.equals("0.0.0.0");
    }

}
