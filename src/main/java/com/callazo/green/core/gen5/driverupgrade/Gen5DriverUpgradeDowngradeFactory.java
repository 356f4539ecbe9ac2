package com.callazo.green.core.gen5.driverupgrade;

import com.callazo.green.core.data.CoreEquipmentNode;

/**
 * Used to return the implementation of Gen5DriverUpgradeDowngradeHandler to be invoked based on the current and new
 * definitions that are passed in. The selected handler will be specifically when upgrading from FWEX to J5 or
 * when downgrading from J5 to FWEX.
 *
 */
public class Gen5DriverUpgradeDowngradeFactory
{
    /**
     * Non-driver nodes, and drivers not moving between a drv_fwex and a drv_gen5 definition, get
     * the no-op handler, never null.
     */
    public static Gen5DriverUpgradeDowngradeHandler getHandler(CoreEquipmentNode currentDef, CoreEquipmentNode newDef)
    {
        // 1048576 is the driver category
        final boolean isDriver = currentDef.isInCategory(1048576);

        if (!isDriver)
        {
            return NullGen5DriverUpgradeDowngradeHandler.INSTANCE;
        }

        if (upgradingFromFwexToJ5(currentDef, newDef))
        {
            return new FwexToJ5DriverUpgradeHandler();
        }

        if (downgradingFromJ5ToFwex(currentDef, newDef))
        {
            return new J5ToFwexDriverDowngradeHandler();
        }

        return NullGen5DriverUpgradeDowngradeHandler.INSTANCE;
    }

    private static boolean upgradingFromFwexToJ5(CoreEquipmentNode currentDef, CoreEquipmentNode newDef)
    {
        return isFWEXDriver(currentDef) && isJ5Driver(newDef);
    }

    private static boolean downgradingFromJ5ToFwex(CoreEquipmentNode currentDef, CoreEquipmentNode newDef)
    {
        return isJ5Driver(currentDef) && isFWEXDriver(newDef);
    }

    private static boolean isFWEXDriver(CoreEquipmentNode def)
    {
        // Only the definition name prefix is checked, so any drv_fwex variant counts as FW-EX.
        return def.getDefinitionName().startsWith("drv_fwex");
    }

    private static boolean isJ5Driver(CoreEquipmentNode def)
    {
        return def.getDefinitionName().startsWith("drv_gen5");
    }
}
