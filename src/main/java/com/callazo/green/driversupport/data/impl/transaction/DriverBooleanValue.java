/*
 * Presents a field node's stored text as a Boolean for the transaction layer. The conversion rule
 * depends on the node type.
 */
package com.callazo.green.driversupport.data.impl.transaction;

import com.callazo.green.core.field.Gen5Node;

public class DriverBooleanValue extends DriverValue<Boolean> {

    public DriverBooleanValue(Gen5Node node, DriverChanged changed) {
        super(node, changed);
    }

    /**
     * For node type 402, a null or any text other than "1" gives false, never null. For other
     * types, a null string gives null, case-insensitive "true" gives true (so "TRUE" is true) and
     * any other text gives false.
     */
    @Override
    public Boolean getValue() {
        // node type 402 stores the boolean as "1"/"0"
        if (getNode().getNodeType() == 402)
             return "1".equals(getNode().getCoreNode().getValueString());

        String valueString = getNode().getCoreNode().getValueString();
        if (valueString == null)
            return null;
        else
            return valueString.equalsIgnoreCase("true");

    }
}
