/*
 * Returns the BACnet object ID of a point node. Only nodes in category 16384 are considered, and
 * any other node gives null.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreBACnetObjectNode;
import com.callazo.green.core.data.CoreNode;

public class BACnetPointObjectIDTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new BACnetPointObjectIDTypicalPropertyValueHandler();

    @Override
    public String getValue(CoreNode targetNode)
    {
        if (!targetNode.isInCategory(16384))
            return null;

        // If a category 16384 node is not a CoreBACnetObjectNode, the failed cast is caught and
        // its stack trace printed. Null is then returned, as for an unrelated node.
        try
        {
            CoreBACnetObjectNode pointNode = (CoreBACnetObjectNode) targetNode;
            return pointNode.getObjectId();
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
