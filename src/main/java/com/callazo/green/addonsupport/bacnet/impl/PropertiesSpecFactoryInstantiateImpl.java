/*
 * Creates the concrete spec, value-map key and values objects behind the public properties API, so
 * that a key from createValueMapKey is the same kind of pair PropertiesValuesImpl builds for each
 * getValue lookup.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.PropertiesValues;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.Map;
import java.util.Set;

public class PropertiesSpecFactoryInstantiateImpl {

    public PropertiesSpec createSpec(Map<BACnetObjectIdentifier, Set<PropertyDefinition<? extends BACnetAny>>> propDefMap) {
        return new PropertiesSpecImpl(propDefMap);
    }

    public Object createValueMapKey(BACnetObjectIdentifier object, PropertyDefinition property) {
        return new ObjectPropertyPair(object, property);
    }

    /**
     * The raw cast checks nothing, so a key of any other class would sit in the map and never
     * match a lookup.
     */
    public PropertiesValues createValues(Map<Object, BACnetAny> valuesMap) {
        // keys are the ObjectPropertyPair instances created by createValueMapKey
        return new PropertiesValuesImpl((Map) valuesMap);
    }
}
