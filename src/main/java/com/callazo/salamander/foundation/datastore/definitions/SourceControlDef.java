/*
 * Declares a versioned file record holding bytes, file name, comment, user and timestamp. It is
 * linked to a parent by id and name, and tagged with a source id and a type.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import java.util.Date;

public interface SourceControlDef extends Identifiable {

    enum Type {
        /**
         * Each constant carries a lowercase text distinct from its Java name; for example,
         * BacviewFile.getText() returns "bacviewfile" while name() returns "BacviewFile".
         */
        Graphic("graphic"), Attachment("attachment"), BacviewFile("bacviewfile"), EquipmentTouch("equipmenttouch"), Logic("logic"), ParseFile("parsefile"), Schematic("schematic"), Template("template"), Driver("driver"), SelectionMapping("selectionmapping"), LonMapping ("lonmapping");

        private String text;

        Type(String text) { this.text = text; }

        public String getText() { return text; }
    }

    boolean delete();

    long getID();

    /**
     * A no-argument form and a Date form are both declared; only the Date form lets the caller
     * choose the value.
     */
    public void setTimestamp();

    void setTimestamp(Date date);

    Date getTimestamp();

    void setParentID(long parentID);

    long getParentID();

    String getParentName();

    void setParentName(String parentName);

    String getTableName();

    public void setUser(String user);

    public String getUser();

    public void setComment(String comment);

    public String getComment();

    public void setData(byte[] data);

    public void save();

    public byte[] getData();

    public void setFileName(String fileName);

    public String getFileName();

    /**
     * Type can be set from a plain String or from the enum, but getType returns a String either
     * way.
     */
    public void setType(String type);
    public void setType(Type type);

    public String getType();

    public void setSourceId(String sourceId);

    public String getSourceId();
}
