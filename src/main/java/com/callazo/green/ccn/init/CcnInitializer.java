/*
 * Registers CCN support with the core at startup: equipment-definition fixups, the named handlers
 * that those fixups write into node attributes, and cleanup and proxy helpers held in static
 * setters. Each HANDLER_NAME registered here is the same constant the fixups store on nodes, which
 * is how a stored name is matched to its handler class.
 */
package com.callazo.green.ccn.init;

import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.data.fixup.EquipmentDefinitionFixupFactory;
import com.callazo.green.core.data.fixup.ResortDefinition;
import com.callazo.green.core.data.handler.HandlerManager;
import com.callazo.green.core.proxy.ProxyEquipmentNode;

/**
 * Performs CCN initialization, which includes setting up crucial equipment definition fixups.
 */
public class CcnInitializer {
    /**
     * Private constructor; only the static initialize is used.
     */
    private CcnInitializer() {
    }

    /**
     * The initialization method for CCN support.
     *
     * @throws Exception on failure
     */
    public static void initialize() throws Exception {
        // Add fixup just before Resort.
        EquipmentDefinitionFixupFactory.addFixupBefore(new CcnTableLink(), ResortDefinition.class);
        // Added without a position, unlike CcnTableLink, which is placed just before
        // ResortDefinition.
        EquipmentDefinitionFixupFactory.addFixup(new CcnEquipmentDefinitionFixup());
        EquipmentDefinitionFixupFactory.addFixup(new CcnDriverDefinitionFixup());

        HandlerManager.addHandler(CcnDevicePostWriteHandler.HANDLER_NAME, CcnDevicePostWriteHandler.class);
        HandlerManager.addHandler(CcnEquipmentPreDeleteHandler.HANDLER_NAME, CcnEquipmentPreDeleteHandler.class);
        HandlerManager.addHandler(CcnDriverElementPostWriteHandler.HANDLER_NAME, CcnDriverElementPostWriteHandler.class);
        HandlerManager.addHandler(CcnIpConnectionPreDeleteHandler.HANDLER_NAME, CcnIpConnectionPreDeleteHandler.class);
        // Each holder receives its own StandardCcnDeviceCleanup instance.
        CcnCoreHelper.setCleanupHandler(new StandardCcnDeviceCleanup());
        CcnCoreNodeAdapter.setCleanupHandler(new StandardCcnDeviceCleanup());
        ProxyEquipmentNode.setCcnProxyHelper(new CcnProxyHelper());
    }
}
