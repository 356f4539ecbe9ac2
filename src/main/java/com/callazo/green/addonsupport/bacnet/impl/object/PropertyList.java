/*
 * Collects the identifiers of an object's properties into a set for encoding as a BACnet array,
 * leaving out object name, object type, object identifier and the property list itself.
 */
package com.callazo.green.addonsupport.bacnet.impl.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PropertyList {
    private static final Set<PropertyIdentifier> EXCLUDED_PROPERTIES = new HashSet<>(Arrays.asList(
            BACnetPropertyIdentifiers.objectName,
            BACnetPropertyIdentifiers.objectType,
            BACnetPropertyIdentifiers.objectIdentifier,
            BACnetPropertyIdentifiers.propertyList));

    private final Set<BACnetPropertyIdentifier> properties = new HashSet<>();

    public boolean add(PropertyIdentifier propertyIdentifier) {
        // Returns false both for an excluded identifier and for a duplicate; the set relies on
        // BACnetPropertyIdentifier equality to drop repeats.
        return !EXCLUDED_PROPERTIES.contains(propertyIdentifier) && properties.add(new BACnetPropertyIdentifier(propertyIdentifier));
    }

    public BACnetArray<BACnetPropertyIdentifier> toBACnet() {
        // Element order follows HashSet iteration order, not the order in which identifiers were
        // added.
        return new BACnetArray<>(properties);
    }
}
