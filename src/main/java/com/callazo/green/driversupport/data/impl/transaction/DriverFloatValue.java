/*
 * Reads a field's value string as a Float.
 */
package com.callazo.green.driversupport.data.impl.transaction;

import com.callazo.green.core.field.Gen5Node;

public class DriverFloatValue extends DriverValue<Float> {

    public DriverFloatValue(Gen5Node node, DriverChanged changed) {
        super(node, changed);
    }

    /**
     * Parsing rounds to float precision. A null string gives null; unparseable text flags
     * "value_invalid_format" and returns null.
     */
    @Override
    public Float getValue() {
        var value = getNode().getValueString();
        if (value != null) {
            try {
                return Float.parseFloat(value);
            } catch (NumberFormatException e) {
                invalidate("value_invalid_format");
            }
        }
        return null;
    }
}
