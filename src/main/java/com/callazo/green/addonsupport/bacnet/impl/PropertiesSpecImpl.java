/*
 * Holds which properties to access on which objects, as a map from object identifier to that
 * object's set of property definitions, and hands out read-only views of it. The constructor
 * copies the map into a LinkedHashMap, so objects come back in the iteration order of the map
 * passed in.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PropertiesSpecImpl implements PropertiesSpec {
    Map<BACnetObjectIdentifier, Set<PropertyDefinition<? extends BACnetAny>>> propDefMap;

    public PropertiesSpecImpl(Map<BACnetObjectIdentifier, Set<PropertyDefinition<? extends BACnetAny>>> propDefMap) {
        // The copy is shallow: each property Set is the caller's own instance, so later changes to
        // those sets still show through getProperties.
        this.propDefMap = new LinkedHashMap<>(propDefMap);
    }

    @Override
    @NotNull
    public Collection<BACnetObjectIdentifier> getObjects() {
        return Collections.unmodifiableCollection(propDefMap.keySet());
    }

    @Override
    @NotNull
    public Set<PropertyDefinition<? extends BACnetAny>> getProperties(@NotNull BACnetObjectIdentifier object) {
        Set<PropertyDefinition<? extends BACnetAny>> props = propDefMap.get(object);
        // An object that is not in the spec yields an empty set, not null.
        if (props == null) return Collections.emptySet();
        return Collections.unmodifiableSet(props);
    }
}
