/*
 * Supplies the BACnet object name for a node whose protocol is 256, read from its hardware device,
 * equipment or object form. Non-BACnet nodes give null, while BACnet nodes that match no branch
 * give an empty string.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreObjectNode;

public class BACnetObjectNameTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new BACnetObjectNameTypicalPropertyValueHandler();

    @Override
    public String getValue(CoreNode targetNode)
    {
        // 256 is the BACnet protocol
        if (SiteBuilderUtility.getProtocol(targetNode) != 256)
            return null;

        // Category 4096 is tested before the equipment categories, the reverse of the ID handler's
        // order. A node in both reads the hardware device name.
        if (targetNode.isInCategory(4096))
            return ((CoreHWDevice) targetNode).getObjectName();

        if (targetNode.isInCategory(2105344) || targetNode.isInCategory(3145728))
        {
            return ((CoreEquipmentNode)targetNode).getObjectName();
        }
        else if ((targetNode instanceof CoreObjectNode))
        {
            return ((CoreObjectNode)targetNode).getObjectName();
        }

        return "";
    }
}
