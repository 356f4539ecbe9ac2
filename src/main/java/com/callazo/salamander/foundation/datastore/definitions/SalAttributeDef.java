package com.callazo.salamander.foundation.datastore.definitions;

/**
 * Declares a named string attribute with an export flag, editable one field at a time or all at
 * once through update.
 */
public interface SalAttributeDef extends Identifiable
{
    long getID();
    String getName();
    void setName(String name);
    String getValue();
    void setValue(String value);
    boolean isExport();
    void setExport(boolean toExport);
    void update(String name, String value, boolean isExport);
    boolean delete();
    void save();
}
