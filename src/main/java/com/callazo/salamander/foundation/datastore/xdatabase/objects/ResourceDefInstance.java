/*
 * Holds one resource row: an ID, an optional string and a byte payload. Saving and deleting are
 * delegated to ResourceMapper with the shared database handle. Both equality and toString cover
 * all three values, so two instances with the same ID but different content are not equal.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

@SuppressWarnings({"JavaDoc"})
public class ResourceDefInstance implements ResourceDef {
    private SALCrossDatabase database;
    private long id;
    private String string;
    private byte[] data;

    public ResourceDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    @Override
    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    @Override
    public String getDBTableName() {
        return database.resourceTable.tableSchema.getName();
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public void setString(String string) {
        this.string = string;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }

    // Returns the same name as getDBTableName, since both read the resource table schema.
    @Override
    public String getTableName() {
        return database.resourceTable.tableSchema.getName();
    }

    @Override
    public void save() {
        // A DatabaseException is printed and not rethrown, so a failed save is silent to the
        // caller.
        try {
            ResourceMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean delete() {
        try {
            ResourceMapper.delete(database, getID());
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String toString() {
        String stringValue;
        // A null string prints as the bare word null, while a stored string is wrapped in quotes.
        // This keeps null apart from the literal text null, which prints as 'null'.
        if (string == null) stringValue = "null";
        else stringValue = "'" + string + "'";

        return "id=" + id + " string=" + stringValue + " data=" + SALDefinitionUtility.dumpToStringForData(data);
    }

    @Override
    public boolean equals(Object object) {
        // Any ResourceDef implementation can match, not only this class. The string and the byte
        // array are compared through SALDefinitionUtility.areEqual.
        if (!(object instanceof ResourceDef)) return false;
        ResourceDef otherObject = (ResourceDef) object;

        return otherObject.getID() == id &&
                SALDefinitionUtility.areEqual(otherObject.getString(), string) &&
                SALDefinitionUtility.areEqual(otherObject.getData(), data);
    }
}
