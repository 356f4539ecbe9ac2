/*
 * A singleton that maps CCN domain wrappers back to the database nodes they wrap. It downcasts
 * each wrapper to its Standard implementation and calls that class's accessor. Passing any other
 * implementation of these interfaces, apart from a gateway that is not a device manager, fails
 * with ClassCastException.
 */
package com.callazo.green.ccn.domain;

import com.callazo.green.ccn.CcnCoreNodeResolver;
import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnEquipment;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreSiteNode;

import org.jetbrains.annotations.Nullable;

public class StandardCcnCoreNodeResolver implements CcnCoreNodeResolver {

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static final StandardCcnCoreNodeResolver ccnResolver = new StandardCcnCoreNodeResolver();

    public static StandardCcnCoreNodeResolver instance() {
        return ccnResolver;
    }

    private StandardCcnCoreNodeResolver() {}

    @Override
    public CoreBACnetHWDevice toCoreBACnetHWDevice(CcnDeviceManager deviceManager) {
        return ((StandardCcnDeviceManager)deviceManager).toDeviceNode();
    }

    /**
     * Gateways that report false from isCcnDeviceManager, such as ExternalCcnGateway, give null
     * here instead of failing the cast. Any other gateway must be a StandardCcnGateway.
     */
    @Nullable
    public CoreBACnetHWDevice toCoreBACnetHWDevice(CcnGateway gateway) {
        if (gateway.isCcnDeviceManager()) {
            return ((StandardCcnGateway) gateway).toDeviceNode();
        }
        return null;
    }

    @Override
    public CoreCcnGroup toCoreCcnGroup(CcnNetwork network) {
        return ((StandardCcnNetwork)network).toCcnGroupNode();
    }

    /**
     * Returns the network node, which differs from the group node returned by toCoreCcnGroup.
     */
    public CoreNetwork toCoreNetwork(CcnNetwork network) {
        return ((StandardCcnNetwork)network).toCcnNetworkNode();
    }

    @Override
    public CoreSiteNode toCoreSiteNode(CcnNetwork network) {
        return ((StandardCcnNetwork)network).toSiteNode();
    }

    @Override
    public CoreCcnHWDevice toCoreCcnHWDevice(CcnDevice device) {
        return ((StandardCcnDevice)device).toDeviceNode();
    }

    @Override
    public CoreBACnetEquipmentNode toCoreEquipmentNode(CcnEquipment equipment) {
        return ((StandardCcnEquipment)equipment).toEquipmentNode();
    }

}
