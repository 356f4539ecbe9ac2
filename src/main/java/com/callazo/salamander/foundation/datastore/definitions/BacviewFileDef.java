/*
 * File kept for one equipment record as byte data with a file name and an identifier. update
 * replaces data and file name together, and copy takes the target EquipmentDef; comment, parent
 * and source fields are write-only through this interface.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;

public interface BacviewFileDef extends EquipmentDescendant, Identifiable {
    /**
     * Compile-time constant naming the table; interface fields are implicitly static and final.
     */
    String TABLE_NAME = "bacview_file";

    long getID();

    void update(byte[] data, String fileName);

    BacviewFileDef copy(EquipmentDef newEquip);

    boolean delete();

    void save();

    BacviewFileIdentifier getIdentifier();

    void setIdentifier(BacviewFileIdentifier identifier);

    String getFileName();

    void setFileName(String fileName);

    EquipmentDef getEquipment();

    long getEquipmentID();

    void setEquipmentID(long equipmentID);

    void incrementEquipmentVersions();

    void setEquipment(EquipmentDef equipmentDef);

    byte[] getData();

    void setData(byte[] data);

    void setComment(String comment);

    void setParentID(long parentID);

    void setParentName(String parentName);

    void setSourceID(String sourceID);
}
