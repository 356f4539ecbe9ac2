package com.callazo.green.core.data;

/**
 * A BACnet object of equipment or a device (analog, binary, multi-state, schedule, trend log...
 * objects); the object identifier, name and description are its children (see CoreObjectNode).
 */
public class CoreBACnetObjectNode extends CoreObjectNode
{
    /**
     * Behaves exactly as CoreObjectNode; only the class marks an object as BACnet.
     */
    public CoreBACnetObjectNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }
}
