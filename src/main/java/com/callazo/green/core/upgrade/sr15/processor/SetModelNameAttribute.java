/*
 * Upgrade processor that gives hardware devices of node type 204 or 233 a MODEL_NAME attribute
 * taken from their device definition; nodes of any other type pass through untouched.
 */
package com.callazo.green.core.upgrade.sr15.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.utility.DeviceDefinition;

public class SetModelNameAttribute implements Processor
{
    public void execute(CoreNode node)
    {
        short type = node.getNodeType();
        if (type == 204 || type == 233)
        {
            // The cast relies on nodes of these two types being CoreHWDevice instances.
            CoreHWDevice device = (CoreHWDevice)node;
            try
            {
                // An existing MODEL_NAME is left as it is, so running the processor again changes
                // nothing.
                if (!device.hasAttribute(CoreNode.MODEL_NAME))
                {
                    DeviceDefinition def = device.getDeviceDefinition();
                    device.setAttribute(CoreNode.MODEL_NAME, def.getModelName());
                }
            }
            catch (CJException e)
            {
                throw new UpgradeFailedException("Failed to set attribute MODEL_NAME for device " + device);
            }
        }
    }
}
