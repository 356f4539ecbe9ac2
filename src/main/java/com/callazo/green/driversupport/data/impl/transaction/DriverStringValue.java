/*
 * Passes a field's value string through unchanged, so a null string gives null.
 */
package com.callazo.green.driversupport.data.impl.transaction;

import com.callazo.green.core.field.Gen5Node;

public class DriverStringValue extends DriverValue<String> {

    public DriverStringValue(Gen5Node node, DriverChanged changed) {
        super(node, changed);
    }

    @Override
    public String getValue() {
        return getNode().getValueString();
    }
}
