/*
 * Declares a schematic file attached to an equipment definition, with a SchematicType, a
 * SchematicIdentifier, a file name, raw bytes and a comment. It has copy, update, save and delete,
 * and the same parent and source setters as the other file-backed definitions.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

public interface SchematicDef extends EquipmentDescendant, Identifiable
{
    long getID();
    SchematicDef copy(EquipmentDef parent);
    /**
     * Replaces the byte content, type and file name together, so these three fields can be changed
     * in one step instead of through their separate setters.
     */
    void update(byte[] content, SchematicType type, String fileName);
    boolean delete();
    void save();
    SchematicType getType();
    void setType(SchematicType type);
    SchematicIdentifier getIdentifier();
    void setIdentifier(SchematicIdentifier identifier);
    String getFileName();
    void setFileName(String fileName);

    EquipmentDef getEquipment();
    void incrementEquipmentVersions();
    void setEquipment(EquipmentDef equipment);
    void setEquipmentID(long equipmentID);
    public long getEquipmentID();
    byte[] getData();
    void setData(byte[] data);
    void setComment(String comment);

    public void setParentID(long parentID);
    public void setParentName(String parentName);
    public void setSourceID(String sourceID);
}
