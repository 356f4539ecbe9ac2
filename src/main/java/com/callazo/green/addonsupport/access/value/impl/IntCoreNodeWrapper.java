/*
 * Adapts an integer-data core node to int reads, writes and bounds. Each accessor casts the
 * wrapped node to IntegerData, so a node of another type fails with ClassCastException on first
 * use, not when the wrapper is built.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.IntegerData;

public class IntCoreNodeWrapper extends CoreNodeWrapper
{
    public IntCoreNodeWrapper(Context context, CoreNode node)
    {
        super(context, node);
    }

    public int getIntValue() throws CJDataValueException
    {
        assertStatusNodeHasValue();
        return ((IntegerData) node).getValue();
    }

    public void setIntValue(int newValue)
    {
        ((IntegerData) node).setValue(newValue);
    }

    public int getIntMaximum()
    {
        return ((IntegerData) node).getMaximum();
    }

    public int getIntMinimum()
    {
        return ((IntegerData) node).getMinimum();
    }
}
