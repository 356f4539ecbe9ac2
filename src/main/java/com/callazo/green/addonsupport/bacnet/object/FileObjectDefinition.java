/*
 * Collects the property definitions for the File object type as static constants, together with a
 * BACnetObjectType value for that type. The class is marked deprecated for removal and cannot be
 * instantiated. Most general entries point to fields on BACnetObjectDefinition. The file-specific
 * entries and profileLocation are built here by pairing a value type from BACnetPropertyTypes with
 * an identifier from BACnetPropertyIdentifiers. FilePropertyDefinitions declares the same names
 * but takes its general entries from CommonPropertyDefinitions.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

/**
 * Property definitions for the BACnet File object.
 */
@SuppressWarnings("DeprecatedIsStillUsed")
@Deprecated(since = "1.10", forRemoval = true)
public final class FileObjectDefinition
{
    /**
     * The constructor is private, so no code can create an instance and the class only exposes its
     * constants.
     */
    private FileObjectDefinition()
    {
    }

    /**
     * This value wraps the file constant from BACnetObjectTypes, so callers can use one prebuilt
     * object-type value for File objects.
     */
    @NotNull
    public static final BACnetObjectType type = new BACnetObjectType(BACnetObjectTypes.file);
    @NotNull
    public static final PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = BACnetObjectDefinition.objectIdentifier;
    @NotNull
    public static final PropertyDefinition<BACnetString> objectName = BACnetObjectDefinition.objectName;
    @NotNull
    public static final PropertyDefinition<BACnetObjectType> objectType = BACnetObjectDefinition.objectType;
    @NotNull
    public static final PropertyDefinition<BACnetString> description = BACnetObjectDefinition.description;
    /**
     * This entry is typed as a PropertyDefinition whose value is a whole BACnetArray, not as an
     * ArrayPropertyDefinition as it is in FilePropertyDefinitions. Code that moves between the two
     * classes has to account for the different declared type.
     */
    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetPropertyIdentifier>> propertyList = BACnetObjectDefinition.propertyList;
    /**
     * recordCount and fileSize share the unsigned value type and differ only in the identifier
     * they are built from.
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> recordCount = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.recordCount);
    @NotNull
    public static final PropertyDefinition<BACnetString> fileType = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.fileType);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> fileSize = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.fileSize);
    @NotNull
    public static final PropertyDefinition<BACnetDateTime> modificationDate = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.dateTime, BACnetPropertyIdentifiers.modificationDate);
    /**
     * archive and readOnly both use the bool type, so only their identifiers separate them.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> archive = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.archive);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> readOnly = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.readOnly);
    @NotNull
    public static final PropertyDefinition<BACnetEnumerated> fileAccessMethod = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.enumerated, BACnetPropertyIdentifiers.fileAccessMethod);
    /**
     * profileLocation is built here from the string type, whereas profileName below points to the
     * BACnetObjectDefinition field.
     */
    @NotNull
    public static final PropertyDefinition<BACnetString> profileLocation = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.profileLocation);
    @NotNull
    public static final PropertyDefinition<BACnetString> profileName = BACnetObjectDefinition.profileName;
}
