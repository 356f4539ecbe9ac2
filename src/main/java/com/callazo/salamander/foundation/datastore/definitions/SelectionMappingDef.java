/*
 * Declares a stored selection mapping file owned by one equipment definition, holding raw bytes, a
 * file name and a comment, with copy, save and delete.
 */
package com.callazo.salamander.foundation.datastore.definitions;

public interface SelectionMappingDef extends EquipmentDescendant, Identifiable
{
    /**
     * TABLE_NAME and SOURCE_ID hold the same string, so the table name and the source id coincide
     * for this type.
     */
    public static final String TABLE_NAME = "selection_mapping";
    public static final String SOURCE_ID = "selection_mapping";

    long getID();
    SelectionMappingDef copy(EquipmentDef parent);
    boolean delete();
    void save();

    EquipmentDef getEquipment();
    void incrementEquipmentVersions();
    void setEquipment(EquipmentDef equipment);
    void setEquipmentID(long pointID);
    long getEquipmentID();
    byte[] getData();
    void setData(byte[] data);
    void setComment(String comment);
    void setFileName(String fileName);
    String getFileName();

    public void setParentID(long parentID);
    public void setParentName(String parentName);
    public void setSourceID(String sourceID);
}
