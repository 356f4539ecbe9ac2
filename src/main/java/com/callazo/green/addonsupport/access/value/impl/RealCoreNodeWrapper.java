/*
 * Adapts a CoreRealNode to float reads, writes and bounds. The constructor rejects any other node
 * type, so a wrong node fails when the wrapper is built rather than at a later cast.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreRealNode;

public class RealCoreNodeWrapper extends CoreNodeWrapper
{
    public RealCoreNodeWrapper(Context context, CoreNode node)
    {
        super(context, node);
        
        // The type check comes after the super call because Java requires that call first. The
        // message names the node's actual class and its path.
        if (!(node instanceof CoreRealNode))
        {
            throw new IllegalArgumentException("CoreNode is wrong type.  Expected instanceof CoreRealNode, got " + node.getClass().getSimpleName() +" for " + node.getPath());
        }
    }

    public float getFloatValue() throws CJDataValueException
    {
        assertStatusNodeHasValue();
        return ((CoreRealNode) node).getValue();
    }

    public float getFloatMaximum()
    {
        return ((CoreRealNode) node).getMaximum();
    }

    public float getFloatMinimum()
    {
        return ((CoreRealNode) node).getMinimum();
    }
    
    public void setFloatValue(float newValue)
    {
        ((CoreRealNode) node).setValue(newValue);
    }

}
