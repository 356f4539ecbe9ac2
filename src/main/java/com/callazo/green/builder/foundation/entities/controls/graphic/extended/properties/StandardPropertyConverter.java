/*
 * Maps each of three standard properties to a fixed key string for its description; any other
 * constant throws RuntimeException, and a null argument throws NullPointerException from the
 * switch.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import com.callazo.green.addonsupport.viewbuilder.control.properties.StandardProperty;

public class StandardPropertyConverter {
    public String getDescription(StandardProperty standardProperty) {
        switch (standardProperty) {
            case MicroblockProperty:
                return "editor.property";

            case MicroblockPath:
                return "editor.expression";

            case Editable:
                return "editor.editable";

            // A constant added to StandardProperty without a matching case ends up here.
            default:
                throw new RuntimeException("Unknown Control: " + standardProperty);
        }
    }
}
