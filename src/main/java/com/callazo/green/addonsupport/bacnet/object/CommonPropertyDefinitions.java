/*
 * Holds, as shared static constants, the property definitions that several object kinds reuse,
 * such as identity, name, type, status and reliability. Each constant is built once, during class
 * initialisation, by passing a value type from BACnetPropertyTypes and a property identifier from
 * BACnetPropertyIdentifiers to a factory. Single-value entries go through createDefinition, and
 * the two list-valued entries go through createArrayDefinition. Other holders, such as
 * FilePropertyDefinitions, point their fields at these constants instead of building their own, so
 * both names refer to the same object.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

public final class CommonPropertyDefinitions
{
    /**
     * The constructor is private and empty, so the class only serves as a namespace for its static
     * constants and this code never creates an instance.
     */
    private CommonPropertyDefinitions()
    {
    }

    @NotNull
    public static final PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.objectIdentifier, BACnetPropertyIdentifiers.objectIdentifier);
    @NotNull
    public static final PropertyDefinition<BACnetString> objectName = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.objectName);
    @NotNull
    public static final PropertyDefinition<BACnetObjectType> objectType = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.objectType, BACnetPropertyIdentifiers.objectType);
    @NotNull
    public static final PropertyDefinition<BACnetString> description = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.description);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> outOfService = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.outOfService);
    @NotNull
    public static final PropertyDefinition<BACnetStatusFlags> statusFlags = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.statusFlags, BACnetPropertyIdentifiers.statusFlags);
    @NotNull
    public static final PropertyDefinition<BACnetReliability> reliability = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.reliability, BACnetPropertyIdentifiers.reliability);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> reliabilityEvaluationInhibit = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.reliabilityEvaluationInhibit);
    @NotNull
    public static final PropertyDefinition<BACnetEnumerated> units = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.enumerated, BACnetPropertyIdentifiers.units);
    @NotNull
    public static final PropertyDefinition<BACnetString> profileName = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.profileName);
    @NotNull
    public static final PropertyDefinition<BACnetString> profileLocation = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.profileLocation);
    @NotNull
    public static final ArrayPropertyDefinition<BACnetPropertyIdentifier> propertyList = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.propertyIdentifier, BACnetPropertyIdentifiers.propertyList);
    @NotNull
    public static final ArrayPropertyDefinition<BACnetUnsigned> priority = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.priority);
}
