/*
 * Builds a DriverLocator from device definitions in the root session. For each of four fixed
 * vendor paths it resolves the vendor node, then its router and module device-type nodes, and tags
 * each with a NodeInfo and a DeviceType. The list order, vendor by vendor with router before
 * module, is the order DriverLocator searches, so an earlier vendor wins for a model defined
 * twice. A CoreExpressionException is caught at either level, which skips that vendor or type
 * instead of failing creation.
 */
package com.callazo.green.config.foundation.addressing.mobile.importing;

import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create the locator for a given system.
 */
public class DriverLocatorFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(DriverLocatorFactory.class);

    public static DriverLocator create(CoreDataSession rootSession) {
        List<DeviceDefinitionInfo> types = new ArrayList<>();
        // Add well-known vendors to search
        addDeviceDefinitionsForVendor(types, rootSession, "/defs/bacnet/alc");
        addDeviceDefinitionsForVendor(types, rootSession, "/defs/bacnet/liebert");
        addDeviceDefinitionsForVendor(types, rootSession, "/defs/bacnet/oem");
        addDeviceDefinitionsForVendor(types, rootSession, "/defs/bacnet/carrier");
        return new DriverLocator(types);
    }

    private static void addDeviceDefinitionsForVendor(List<DeviceDefinitionInfo> types, CoreDataSession rootSession, String path) {
        try {
            // Because the vendor is resolved inside the try, a failure here skips both of its
            // device types.
            CoreNode coreNode = rootSession.getRoot().evalToNode(path);
            addDeviceDefinitionForVendor(types, coreNode, rootSession, "devicetypes/device-router", NodeInfo.DeviceRouterBACnet, DeviceType.Router);
            addDeviceDefinitionForVendor(types, coreNode, rootSession, "devicetypes/device-module", NodeInfo.DeviceBACnet, DeviceType.Device);
        } catch (CoreExpressionException e) {
            LOGGER.error("Error creating DeviceType for import.", e);
        }
    }

    private static void addDeviceDefinitionForVendor(List<DeviceDefinitionInfo> types, CoreNode coreNode, CoreDataSession rootSession, String pathToDeviceType, NodeInfo nodeInfo, DeviceType deviceType) {
        try {
            CoreNode node = coreNode.evalToNode(pathToDeviceType);
            // A definition is added only when evaluation does not throw.
            types.add(new DeviceDefinitionInfo(node, nodeInfo, deviceType));
        } catch (CoreExpressionException e) {
            e.printStackTrace();
        }
    }
}
