/*
 * Declares a stored resource value that holds either string text or raw bytes.
 */
package com.callazo.salamander.foundation.datastore.definitions;

public interface ResourceDef extends Identifiable {
    long getID();
    void setString(String value);

    String getString();

    void setData(byte[] data);

    byte[] getData();

    String getTableName();

    boolean delete();
    void save();
}
