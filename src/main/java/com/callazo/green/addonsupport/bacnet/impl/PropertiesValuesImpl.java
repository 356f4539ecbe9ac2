/*
 * Stores values to write, keyed by object and property pair, in a private HashMap copied at
 * construction. getValue builds a fresh pair for each lookup, so it finds an entry only when that
 * pair equals the stored one.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.PropertiesValues;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PropertiesValuesImpl implements PropertiesValues {
    private final Map<ObjectPropertyPair, BACnetAny> valuesMap;

    public PropertiesValuesImpl(Map<ObjectPropertyPair, BACnetAny> valuesMap) {
        this.valuesMap = new HashMap<>(valuesMap);
    }

    public <P extends BACnetAny> P getValue(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> property) {
        // The cast is unchecked: a stored value of another type fails only at the caller's
        // assignment. A pair with no entry returns null.
        return (P) valuesMap.get(new ObjectPropertyPair(object, property));
    }

    @Deprecated
    public int getCommandPriority(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<? extends BACnetAny> property) {
        // The object argument is ignored; the priority comes from the property definition alone.
        return property.getPriority();
    }

    public PropertiesValuesImpl getCopy() {
        // The constructor copies the map, so calling remove on the copy leaves this instance
        // unchanged.
        return new PropertiesValuesImpl(valuesMap);
    }

    public void remove(ObjectPropertyPair objectPropertyPair) {
        valuesMap.remove(objectPropertyPair);
    }
}
