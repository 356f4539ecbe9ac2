/*
 * Limits a tree walk so that only nodes of type 213 flagged for preservation are processed.
 * getFilteredChildren steers the descent: a node in category 4352 yields its equipment, a node in
 * category 8448 yields its type-213 children, and type-213 nodes are leaves.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalkerFilter;

import java.util.List;

public final class BAVParametersOnlyFilter implements TreeWalkerFilter
{
    private static final CJTrace trace = new CJTrace(BAVParametersOnlyFilter.class);

    public boolean shouldProcessNode(CoreNode node)
    {
        // A missing preserve_on_download child gives false, and so does a non-boolean value, which
        // is also logged when tracing is on.
        if(node.getNodeType() == 213)
        {
            if(node.hasChild("preserve_on_download"))
            {
                try
                {
                    return node.getExpectedChild("preserve_on_download").asBoolean().getValue();
                }
                catch(CJDataValueException e)
                {
                    if(trace.on)trace.error("Preserve On Download Node should have a boolean value but does not.");
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        else
            return false;
    }

    public List getFilteredChildren(CoreNode node)
    {
        // Type 213 is tested first, so such a node ends the descent whatever its category; nodes
        // in category 4352 are cast to CoreHWDevice.
        if(node.getNodeType() == 213)
            return null;
        else if(node.isInCategory(4352))
            return ((CoreHWDevice)node).getEquipment(false);
        else if(node.isInCategory(8448))
            return node.getChildrenByType((short) 213);
        else
            return null;
    }
}
