/*
 * Narrows a microblock's state text nodes to the states whose matching cs_state_enable entry is
 * true. Filtering happens only when sensornet_enable reads true and a cs_state_enable child
 * exists; otherwise the input list itself is returned, not a copy.
 */
package com.callazo.green.addonsupport.access.aspect.impl.helper;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class StateTextHelper
{
    @NotNull
    public static List<CoreNode> getFilteredStateText(@NotNull List<CoreNode> stateTextNodes, @NotNull CoreNode microblockNode)
    {
        // A CJException while reading sensornet_enable is swallowed and leaves filtering off.
        boolean hasCSEnabled = false;
        try
        {
            if(microblockNode.hasChild("sensornet_enable"))
                hasCSEnabled = microblockNode.getExpectedChild("sensornet_enable").asBoolean().getValue();
        }catch(CJException e)
        {
        }

        boolean hasEnabledFlags = false;
        if(hasCSEnabled)
        {
            hasEnabledFlags = microblockNode.hasChild("cs_state_enable");
        }

        if(!hasEnabledFlags)
        {
            return stateTextNodes;
        }
        List<CoreNode> filteredChildren = new ArrayList<CoreNode>();

        for(CoreNode textNode :stateTextNodes)
        {
            try
            {
                // KEY is 1-based, so a node with key 3 reads the third sorted child of
                // cs_state_enable. A CJException here keeps the node instead of dropping it.
                int key = textNode.getIntAttribute(CoreNode.KEY);
                boolean isEnabled = microblockNode.getExpectedChild("cs_state_enable").getSortedChildren().get(key-1).asBoolean().getValue();
                if(!isEnabled)
                {
                	continue;
                }
            }catch(CJException e)
            {
            }
            filteredChildren.add(textNode);

        }

        return filteredChildren;
    }
}
