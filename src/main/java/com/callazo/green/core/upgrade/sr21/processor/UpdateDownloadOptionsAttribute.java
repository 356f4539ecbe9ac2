/*
 * For BACnet hardware devices whose device definition demands a full-source download, sets the
 * DOWNLOAD_OPTIONS attribute to the string form of FULL_SOURCE. All other nodes and devices are
 * left untouched. A CJException from the definition lookup or the attribute write aborts the
 * upgrade with UpgradeFailedException.
 */
package com.callazo.green.core.upgrade.sr21.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.utility.DeviceDefinition;

public class UpdateDownloadOptionsAttribute implements Processor
{
    @Override
    public void execute(CoreNode node)
    {
        if (node instanceof CoreBACnetHWDevice)
        {
            CoreHWDevice device = (CoreHWDevice)node;
            try {
                DeviceDefinition def = device.getDeviceDefinition();
                // Devices whose definition does not require full source keep whatever download
                // option they already have.
                if (def.isAlwaysDownloadFullSource())
                    device.setAttribute(CoreNode.DOWNLOAD_OPTIONS, CoreHWDevice.DownloadOptionSetting.FULL_SOURCE.toString());
            } catch (CJException e) {
                throw new UpgradeFailedException("Failed to update attribute DOWNLOAD_OPTIONS for device "+device);
            }
        }
    }
}
