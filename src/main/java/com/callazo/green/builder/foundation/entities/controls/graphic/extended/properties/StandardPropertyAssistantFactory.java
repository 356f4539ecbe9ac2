/*
 * Creates a property assistant with two new empty maps, so instances never share registrations.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import java.util.HashMap;

public class StandardPropertyAssistantFactory {
    public StandardPropertyAssistant create() {
        return new StandardPropertyAssistant(new HashMap<>(), new HashMap<>());
    }
}
