/*
 * Reads a field's value string as a Double.
 */
package com.callazo.green.driversupport.data.impl.transaction;

import com.callazo.green.core.field.Gen5Node;

public class DriverDoubleValue extends DriverValue<Double> {

    public DriverDoubleValue(Gen5Node node, DriverChanged changed) {
        super(node, changed);
    }

    /**
     * A null string gives null. Unparseable text marks the value invalid with
     * "value_invalid_format" and also returns null, so callers cannot tell the two apart from the
     * result. Surrounding whitespace, "NaN" and "Infinity" parse.
     */
    @Override
    public Double getValue() {
        var value = getNode().getValueString();
        if (value != null) {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                invalidate("value_invalid_format");
            }
        }
        return null;
    }
}
