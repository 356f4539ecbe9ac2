/*
 * Holds one named style as a property map, copied at construction so later changes to the caller's
 * map do not reach it.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.HashMap;
import java.util.Map;

class Style extends AbstractStyle {
    private final Map properties = new HashMap();
    Style(String name, Map properties) {
        super(name);
        this.properties.putAll(properties);
    }

    Style(Style old) {
        this(old.name, old.properties);
    }

    @Override
    public Map getOutputPropertyMap() {
        // Returns the internal map itself, not a copy; MultipartStyle.addPart relies on this to
        // merge properties in place.
        return properties;
    }

    @Override
    public String toString() {
        // Produces name{ key:value; } with entries in HashMap iteration order.
        StringBuilder builder = new StringBuilder(name);
        builder.append("{ ");
        for ( Object key : properties.keySet() ) {
            builder.append(key).append(":").append(properties.get(key)).append("; ");
        }
        builder.append("}");
        return builder.toString();
    }
}
