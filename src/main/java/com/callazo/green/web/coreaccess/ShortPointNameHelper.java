/*
 * Picks a short display name for a node. If the node has exactly one microblock adapter, it uses
 * that adapter's type. Otherwise it falls back to the node type's name.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreIllegalOperationException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.data.NodeType;

import java.util.List;

public class ShortPointNameHelper
{
    private static final CJTrace trace = new CJTrace(ShortPointNameHelper.class);


    public static String getName(CoreNode mbnode)
    {
        try
        {
            List mbAdapters = CoreEquipmentNode.getMicroblockAdapters(mbnode);

            int sz = mbAdapters.size();

            // Zero or several adapters give no single type to choose, so the node type's name is
            // used instead.
            if (sz < 1 || sz > 1)
            {
                return NodeType.toString(mbnode.getNodeType());
            }

            return ((MicroblockAdapter) mbAdapters.get(0)).getType();
        }
        catch (CoreIllegalOperationException e)
        {
            // For a node that is not a microblock, the error is logged and control drops to the
            // same node-type fallback.
            trace.error("This CoreNode is not a microblock CoreNode");
        }

        return NodeType.toString(mbnode.getNodeType());
    }

}
