/*
 * Defines a small set of property definitions meant for any kind of BACnet object, each built
 * directly with BACnetPropertyTypes rather than taken from another class; the whole class is
 * deprecated and marked for removal.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

/**
 * Holds default property definitions for BACnet objects that are common to all objects.
 */
@Deprecated(since = "1.10", forRemoval = true)
@SuppressWarnings("unused")
public final class BACnetObjectDefinition
{
    /**
     * Private so the class holds only static definitions and is never instantiated.
     */
    private BACnetObjectDefinition() {
    }

    /**
     * Each field holds whatever createDefinition returns for its pairing of value type and
     * property identifier, with no link to the definitions held in CommonPropertyDefinitions.
     */
    @NotNull
    public static final PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.objectIdentifier, BACnetPropertyIdentifiers.objectIdentifier);
    @NotNull public static final PropertyDefinition<BACnetString> objectName = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.objectName);
    @NotNull public static final PropertyDefinition<BACnetObjectType> objectType = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.objectType, BACnetPropertyIdentifiers.objectType);
    @NotNull public static final PropertyDefinition<BACnetString> description = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.description);
    @NotNull public static final PropertyDefinition<BACnetString> profileName = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.profileName);
    /**
     * Declared as a PropertyDefinition of a BACnetArray built with createArrayDefinition, a
     * different declared type from the ArrayPropertyDefinition used for the property list in
     * AnalogPropertyDefinitions, so code moving between the two may need its types changed.
     */
    @NotNull public static final PropertyDefinition<BACnetArray<BACnetPropertyIdentifier>> propertyList = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.propertyIdentifier, BACnetPropertyIdentifiers.propertyList);
}
