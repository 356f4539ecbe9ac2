/*
 * Singleton handler whose prepare and restore do nothing. The factory returns it for non-driver
 * definitions and for pairs that are neither FW-EX to J5 nor J5 to FW-EX.
 */
package com.callazo.green.core.gen5.driverupgrade;

import com.callazo.green.core.data.CoreEquipmentNode;

public class NullGen5DriverUpgradeDowngradeHandler implements Gen5DriverUpgradeDowngradeHandler
{
    public static final NullGen5DriverUpgradeDowngradeHandler INSTANCE = new NullGen5DriverUpgradeDowngradeHandler();

    private NullGen5DriverUpgradeDowngradeHandler()
    {
        // private constructor
    }

    @Override
    public void prepare(CoreEquipmentNode coreEquipmentNode)
    {
        // do nothing
    }

    @Override
    public void restore(CoreEquipmentNode coreEquipmentNode)
    {
        // do nothing
    }
}
