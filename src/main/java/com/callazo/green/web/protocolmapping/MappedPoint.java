/*
 * Wraps one BACnet microblock adapter together with its point node, a mapping node set later, and
 * a validity flag set by callers.
 */
package com.callazo.green.web.protocolmapping;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;

public class MappedPoint
{
    private static final CJTrace trace = new CJTrace(MappedPoint.class);

    BACnetMicroblockAdapter adapter;

    CoreNode pointNode;
    CoreNode mappingNode;
    /**
     * Stays false until setIsValid is called.
     */
    boolean isValid;

    public MappedPoint(BACnetMicroblockAdapter adapter)
    {
        this.adapter = adapter;
        this.pointNode = adapter.getNode();
    }

    public CoreNode getPointNode()
    {
        return pointNode;
    }

    public void setMappingNode(CoreNode node)
    {
        mappingNode = node;
    }

    public CoreNode getMappingNode()
    {
        return mappingNode;
    }

    public CoreObjIdNode getTypeNode()
    {
        // Only nodes in category 16384 are searched for a child of type 412; otherwise, or if the
        // child is missing, an error is logged and null is returned, so callers must handle null.
        if (pointNode.isInCategory(16384))
        {
            try
            {
                return (CoreObjIdNode) pointNode.getChildByType((short) 412);
            }
            catch (CoreNotFoundException e)
            {
                trace.error("Error finding object id for node "+pointNode, e);
            }
        }
        trace.error("Error finding object id for node "+pointNode);
        return null;
    }

    public boolean getIsValid()
    {
        return isValid;
    }

    public void setIsValid(boolean valid)
    {
        this.isValid = valid;
    }

    public BACnetMicroblockAdapter getAdapter()
    {
        return adapter;
    }
}
