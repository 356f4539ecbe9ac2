/*
 * Adapts an unsigned-data core node to the int accessors of IntCoreNodeWrapper. The bounds arrive
 * as decimal strings, are parsed as long, and are then clamped into int range.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.UnsignedData;

public class UnsignedIntCoreNodeWrapper extends IntCoreNodeWrapper
{
    public UnsignedIntCoreNodeWrapper(Context context, CoreNode node)
    {
        super(context, node);
    }

    @Override
    public int getIntValue() throws CJDataValueException
    {
        assertStatusNodeHasValue();
        return ((UnsignedData) node).getValue();
    }

    @Override
    public void setIntValue(int newValue)
    {
        ((UnsignedData) node).setValue(newValue);
    }

    @Override
    public int getIntMaximum()
    {
        String maxString = ((UnsignedData) node).getMaximum();
        long longMax = Long.parseLong(maxString);
        // Clamping keeps the cast from wrapping around: a maximum of "4294967295" parses to
        // 4294967295, which exceeds 2147483647, so 2147483647 is returned.
        if (longMax > Integer.MAX_VALUE) longMax = Integer.MAX_VALUE;
        return (int) longMax;
    }

    @Override
    public int getIntMinimum()
    {
        String minString = ((UnsignedData) node).getMinimum();
        long longMin = Long.parseLong(minString);
        // The same clamp applies at the low end; a minimum such as "0" passes through unchanged.
        if (longMin < Integer.MIN_VALUE) longMin = Integer.MIN_VALUE;
        return (int) longMin;
    }
}
