/*
 * Supplies the BACnet device or object ID shown for a node, as a shared singleton handler. It
 * answers only for nodes whose protocol is 256, and returns null for other protocols or for nodes
 * that match none of the checked categories or types.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreObjectNode;

public class BACnetObjectIDTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new BACnetObjectIDTypicalPropertyValueHandler();

    @Override
    public String getValue(CoreNode targetNode)
    {
        // 256 is the BACnet protocol
        if (SiteBuilderUtility.getProtocol(targetNode) != 256)
            return null;

        // The equipment categories are tested first, so a node in category 2105344 or 3145728 is
        // read as equipment even if it is also a CoreObjectNode. A category 4096 node yields its
        // hardware device ID instead of an object ID.
        if (targetNode.isInCategory(2105344) || targetNode.isInCategory(3145728))
        {
            return ((CoreEquipmentNode)targetNode).getObjectId();
        }
        else if ((targetNode instanceof CoreObjectNode))
        {
            return ((CoreObjectNode)targetNode).getObjectId();
        }
        else if (targetNode.isInCategory(4096))
        {
            return ((CoreHWDevice) targetNode).getDeviceId();
        }

        return null;
    }
}
