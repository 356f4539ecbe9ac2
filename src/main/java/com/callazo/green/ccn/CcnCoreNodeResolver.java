/*
 * Declares conversions from the CCN-facing objects (device managers, gateways, networks, devices
 * and equipment) back to the core data nodes behind them; an instance is obtained through
 * CcnFactory.createCcnCoreNodeResolver.
 */
package com.callazo.green.ccn;

import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreSiteNode;

import org.jetbrains.annotations.Nullable;

/**
 * This is an internal interface and should not be use by applications or modules. APIs may change unexpectedly.
 *
 */
public interface CcnCoreNodeResolver
    {

        CoreBACnetHWDevice toCoreBACnetHWDevice(CcnDeviceManager gateway);

        /**
         * Unlike the device-manager overload, this one is marked nullable, so callers must handle
         * a null result.
         */
        @Nullable CoreBACnetHWDevice toCoreBACnetHWDevice(CcnGateway gateway);

        CoreCcnGroup toCoreCcnGroup(CcnNetwork ccn);

        CoreNetwork toCoreNetwork(CcnNetwork ccn);

        CoreSiteNode toCoreSiteNode(CcnNetwork ccn);

        CoreCcnHWDevice toCoreCcnHWDevice(CcnDevice device);

        CoreBACnetEquipmentNode toCoreEquipmentNode(CcnEquipment equipment);
    }
