/*
 * Stored driver with a name, byte data and comment; unlike most definitions here it exposes setID,
 * and it has no equipment link.
 */
package com.callazo.salamander.foundation.datastore.definitions;

public interface DriverDef extends Identifiable {

    void update(String uniqueName, String comment);

    boolean delete();

    void save();

    void setName(String name);

    String getName();

    void setID(long id);

    long getID();

    byte[] getData();

    void setData(byte[] data);

    void setComment(String comment);

    void setParentID(long parentID);

    void setParentName(String parentName);

    void setSourceID(String driverID);

}
