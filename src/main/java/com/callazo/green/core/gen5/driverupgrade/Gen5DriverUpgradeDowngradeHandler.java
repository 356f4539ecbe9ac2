package com.callazo.green.core.gen5.driverupgrade;

import com.callazo.green.core.data.CoreEquipmentNode;

/**
 * Callers must invoke prepare before the driver definition changes and restore after it, on the
 * same handler instance.
 */
public interface Gen5DriverUpgradeDowngradeHandler
{
    /**
     * This method provides a place for drivers to save any properties
     * that may not exist in the subsequent version and should therefore be saved for later retrieval.
     * @param driverNode the equipment node at the root of the driver tree
     */
    void prepare(CoreEquipmentNode driverNode);

    /**
     * This method provides a place for drivers to restore any properties
     * that have been saved in an earlier call to prepare.
     * @param driverNode the equipment node at the root of the driver tree
     */
    void restore(CoreEquipmentNode driverNode);
}
