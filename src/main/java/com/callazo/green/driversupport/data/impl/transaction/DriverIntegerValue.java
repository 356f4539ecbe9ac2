/*
 * Reads a field's value string as an Integer.
 */
package com.callazo.green.driversupport.data.impl.transaction;

import com.callazo.green.core.field.Gen5Node;

public class DriverIntegerValue extends DriverValue<Integer> {

    public DriverIntegerValue(Gen5Node node, DriverChanged changed) {
        super(node, changed);
    }

    /**
     * The text is parsed as a long and then narrowed, so values outside the int range keep only
     * their low 32 bits: "4294967297" gives 1. A null string gives null; unparseable text flags
     * "value_invalid_format" and returns null.
     */
    @Override
    public Integer getValue() {
        var value = getNode().getValueString();
        if (value != null) {
            try {
                return (int) Long.parseLong(value);
            } catch (NumberFormatException e) {
                invalidate("value_invalid_format");
            }
        }
        return null;
    }
}
