/*
 * Returns the BACnet object name of a point node. Only nodes in category 16384 are considered, and
 * any other node gives null.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreBACnetObjectNode;
import com.callazo.green.core.data.CoreNode;

public class BACnetPointObjectNameTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new BACnetPointObjectNameTypicalPropertyValueHandler();

    @Override
    public String getValue(CoreNode targetNode)
    {
        if (!targetNode.isInCategory(16384))
            return null;

        // A category 16384 node that is not a CoreBACnetObjectNode has its cast failure printed
        // and falls through to null.
        try
        {
            CoreBACnetObjectNode pointNode = (CoreBACnetObjectNode) targetNode;
            return pointNode.getObjectName();
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
