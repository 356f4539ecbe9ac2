/*
 * Declares a stored parse file attached to an equipment definition, with a name, a
 * ParseFileIdentifier, raw byte data and a comment. It has copy, update, save and delete, plus the
 * same parent and source setters as the other file-backed definitions.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;

public interface ParseFileDef extends EquipmentDescendant, Identifiable
{
    public static final String TABLE_NAME = "parse_file";

    /**
     * Copies this parse file under the given equipment, which becomes the copy's parent.
     */
    ParseFileDef copy(EquipmentDef parent);
    void update(String name);
    boolean delete();
    void save();
    void setName(String name);
    String getName();
    void setIdentifier(ParseFileIdentifier identifier);
    ParseFileIdentifier getIdentifier();

    EquipmentDef getEquipment();
    void incrementEquipmentVersions();
    void setEquipment(EquipmentDef equipment);
    void setEquipmentID(long pointID);
    long getEquipmentID();
    byte[] getData();
    void setData(byte[] data);
    void setComment(String comment);

    public void setParentID(long parentID);
    public void setParentName(String parentName);
    public void setSourceID(String sourceID);
}
