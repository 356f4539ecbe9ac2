/*
 * Gives integer access to an enumerated core node. The getter checks that a status node has a
 * value before reading, while the setter casts and writes without that check. Both assume the node
 * is a CoreEnumeratedNode.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;

public class EnumCoreNodeWrapper extends CoreNodeWrapper
{

    public EnumCoreNodeWrapper(Context context, CoreNode node)
    {
        super(context, node);
    }

    public int getIntValue() throws CJDataValueException
    {
        assertStatusNodeHasValue();
        return ((CoreEnumeratedNode) node).getValue();
    }

    public void setIntValue(int newValue)
    {
        ((CoreEnumeratedNode) node).setValue(newValue);
    }
}
