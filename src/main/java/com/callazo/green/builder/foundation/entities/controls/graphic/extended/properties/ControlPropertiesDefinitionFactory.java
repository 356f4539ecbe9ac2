/*
 * Returns a new, empty ControlPropertiesDefinition on every call.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

public class ControlPropertiesDefinitionFactory {
    public ControlPropertiesDefinition create() {
        return new ControlPropertiesDefinition();
    }
}
