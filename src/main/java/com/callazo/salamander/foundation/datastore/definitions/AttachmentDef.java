/*
 * Named attachment holding byte data, a file name and a description, owned by one equipment record
 * that is reachable as an object or by ID. Fields change through setters or update and are written
 * with save; copy takes a target EquipmentDef.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.AttachmentIdentifier;

public interface AttachmentDef extends EquipmentDescendant, Identifiable {
    /**
     * Interface fields are implicitly public static final, so this table name is a compile-time
     * constant shared by every implementation.
     */
    String TABLE_NAME = "attachment";

    long getID();

    AttachmentDef copy(EquipmentDef equipmentDef);

    boolean delete();

    void save();

    void setName(String name);

    String getName();

    void setDescription(String description);

    String getDescription();

    void setIdentifier(AttachmentIdentifier identifier);

    AttachmentIdentifier getIdentifier();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    void setEquipment(EquipmentDef equipment);

    void setEquipmentID(long equipmentID);

    long getEquipmentID();

    void update(String name, String description);

    byte[] getData();

    void setData(byte[] data);

    void setComment(String comment);

    void setFileName(String fileName);

    String getFileName();

    void setParentID(long parentID);

    void setParentName(String parentName);

    void setSourceID(String sourceID);
}
