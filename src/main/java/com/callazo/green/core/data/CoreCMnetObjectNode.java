package com.callazo.green.core.data;

/**
 * A CMnet point or object of CMnet equipment (points, alerts, trend connections).
 */
public class CoreCMnetObjectNode extends CoreObjectNode
{
    /**
     * Behaves exactly as CoreObjectNode; only the class marks CMnet objects.
     */
    public CoreCMnetObjectNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }
}
