/*
 * Adds boolean and enumerated value access to a core node wrapper. The is-checks report the node's
 * kind, while the getters and setters cast without checking, so callers must test the kind first.
 * Getters run the status-node value check before reading; setters write straight through without
 * it.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.BooleanData;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;

public class BinaryCoreNodeWrapper extends CoreNodeWrapper
{

    public BinaryCoreNodeWrapper(Context context, CoreNode node)
    {
        super(context, node);
    }

    public boolean isBooleanData()
    {
        return node instanceof BooleanData;
    }

    public boolean isEnumeratedNode()
    {
        return node instanceof CoreEnumeratedNode;
    }

    public boolean getBooleanValue() throws CJDataValueException
    {
        assertStatusNodeHasValue();
        return ((BooleanData)node).getValue();
    }

    public int getEnumeratedValue() throws CJDataValueException
    {
        assertStatusNodeHasValue();
        return ((CoreEnumeratedNode)node).getValue();
    }

    public void setBooleanValue(boolean newValue)
    {
        ((BooleanData)node).setValue(newValue);
    }

    public void setEnumeratedValue(int newValue)
    {
        ((CoreEnumeratedNode)node).setValue(newValue);
    }
}
