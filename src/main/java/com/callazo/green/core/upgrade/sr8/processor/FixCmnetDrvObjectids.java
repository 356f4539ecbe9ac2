/*
 * Upgrade processor applied to CMnet driver nodes. It finds the hardware device that owns the
 * driver and asks that device to make object ids unique for that driver. A device that cannot be
 * found aborts the upgrade with the cause attached.
 */
package com.callazo.green.core.upgrade.sr8.processor;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class FixCmnetDrvObjectids implements Processor
{
    private static final CJTrace trace = new CJTrace(FixCmnetDrvObjectids.class);

    /**
     * Makes the object ids unique in the device of the given CMnet driver.
     */
    @Override
    public void execute(CoreNode cmnetDrvInstance)
    {
        CoreHWDevice device = null;
        try
        {
            // Writes this trace line only when general tracing is enabled.
            if (trace.general) trace.info("Fixing up driver " + cmnetDrvInstance.getFullPath());
            // The cast requires findMyDevice to return a CoreHWDevice, and the driver node itself
            // must be a CoreEquipmentNode.
            device = (CoreHWDevice) cmnetDrvInstance.findMyDevice();
            device.makeUniqueObjectIds((CoreEquipmentNode) cmnetDrvInstance);
        }
        catch (CoreNotFoundException e)
        {
            // Only CoreNotFoundException is wrapped here. Other exceptions propagate unchanged.
            throw new UpgradeFailedException("Cannot set object ids for alert mbs in CMnet devices: " + e.getMessage(),
                e);
        }
    }
}
