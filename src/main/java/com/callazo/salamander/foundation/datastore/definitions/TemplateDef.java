/*
 * Declares a stored template identified by a reference name, with byte content, a comment and a
 * Type derived from the file extension. It has the same parent and source setters as the other
 * file-backed definitions.
 */
package com.callazo.salamander.foundation.datastore.definitions;

public interface TemplateDef extends Identifiable {
    public static final String TABLE_NAME = "template_";

    long getID();

    String getReferenceName();

    boolean delete();
    void save();
    void update(String ReferenceName, byte[] content, String comment);
    void setReferenceName(String name);
    void setType(Type type);
    Type getType();
    byte[] getData();
    void setData(byte[] data);
    void setComment(String comment);

    public void setParentID(long parentID);
    public void setParentName(String parentName);
    public void setSourceID(String sourceID);

    enum Type{
        xml, logicsymbol, odt;

        /**
         * Checks the suffixes in the order xml, logicsymbol, odt and returns the first match, or
         * null if none matches; "plan.odt" gives odt, while "plan.ODT" gives null because endsWith
         * is case-sensitive.
         */
        static public Type getType(String fileName) {
            // The suffix is the bare constant name without a dot, so "sampleodt" also matches odt;
            // a null fileName throws NullPointerException here.
            if (fileName.endsWith(xml.toString())) {
                return xml;
            } else if (fileName.endsWith(logicsymbol.toString())) {
                return logicsymbol;
            } else if (fileName.endsWith(odt.toString())) {
                return odt;
            } else {
                return null;
            }
        }

    }

}
