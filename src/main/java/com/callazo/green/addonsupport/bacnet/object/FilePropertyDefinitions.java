/*
 * Defines, as static constants, the property set for the File object type, plus the
 * BACnetObjectType value for that type. The general entries (identifier, name, type, description,
 * property list and the two profile fields) point to fields of CommonPropertyDefinitions, so they
 * hold the same definition objects. The file-specific entries are built here from a value type and
 * an identifier. Field names and declared types match FileObjectDefinition, except that
 * propertyList here is an ArrayPropertyDefinition.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

public final class FilePropertyDefinitions
{
    private FilePropertyDefinitions()
    {
    }

    @NotNull
    public static final BACnetObjectType type = new BACnetObjectType(BACnetObjectTypes.file);
    /**
     * Reading CommonPropertyDefinitions.objectIdentifier while this class initialises first
     * triggers that class's initialisation. Each shared field here therefore holds the same
     * reference and compares equal with ==.
     */
    @NotNull
    public static final PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = CommonPropertyDefinitions.objectIdentifier;
    @NotNull
    public static final PropertyDefinition<BACnetString> objectName = CommonPropertyDefinitions.objectName;
    @NotNull
    public static final PropertyDefinition<BACnetObjectType> objectType = CommonPropertyDefinitions.objectType;
    @NotNull
    public static final PropertyDefinition<BACnetString> description = CommonPropertyDefinitions.description;
    @NotNull
    public static final ArrayPropertyDefinition<BACnetPropertyIdentifier> propertyList = CommonPropertyDefinitions.propertyList;
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> recordCount = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.recordCount);
    @NotNull
    public static final PropertyDefinition<BACnetString> fileType = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.fileType);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> fileSize = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.fileSize);
    /**
     * modificationDate is the only date-time entry. archive and readOnly below both use the bool
     * type.
     */
    @NotNull
    public static final PropertyDefinition<BACnetDateTime> modificationDate = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.dateTime, BACnetPropertyIdentifiers.modificationDate);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> archive = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.archive);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> readOnly = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.readOnly);
    /**
     * fileAccessMethod is typed as a generic BACnetEnumerated rather than a dedicated class.
     */
    @NotNull
    public static final PropertyDefinition<BACnetEnumerated> fileAccessMethod = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.enumerated, BACnetPropertyIdentifiers.fileAccessMethod);
    @NotNull
    public static final PropertyDefinition<BACnetString> profileLocation = CommonPropertyDefinitions.profileLocation;
    @NotNull
    public static final PropertyDefinition<BACnetString> profileName = CommonPropertyDefinitions.profileName;
}
