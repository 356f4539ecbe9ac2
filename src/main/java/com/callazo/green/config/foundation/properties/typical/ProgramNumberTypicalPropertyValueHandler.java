/*
 * Shows an equipment node's program number as decimal text. The node is cast to CoreEquipmentNode
 * without a check, so other node types throw ClassCastException rather than giving null.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;

public class ProgramNumberTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new ProgramNumberTypicalPropertyValueHandler();

    @Override
    public String getValue(CoreNode targetNode)
    {
        return Integer.toString(((CoreEquipmentNode) targetNode).getProgramNumber());
    }
}
