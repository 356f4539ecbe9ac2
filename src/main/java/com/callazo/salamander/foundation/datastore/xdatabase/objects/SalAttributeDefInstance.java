/*
 * Holds one attribute row made of a name, a value and an export flag, and persists it through
 * SALAttributeMapper with the shared database handle. The individual setters change only the
 * in-memory fields. The update method sets all three fields and saves them in one call.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.SalAttributeDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SALAttributeMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

@SuppressWarnings({"JavaDoc"})
public class SalAttributeDefInstance implements SalAttributeDef {
    private SALCrossDatabase database;
    private long id;

    private String name;
    private String value;
    private boolean export;

    public SalAttributeDefInstance(SALCrossDatabase database) {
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
        return database.salAttributeTable.tableSchema.getName();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean isExport() {
        return export;
    }

    @Override
    public void setExport(boolean export) {
        this.export = export;
    }

    @Override
    public void update(String name, String value, boolean export) {
        // All three fields are set before save so that the mapper writes them together.
        setName(name);
        setValue(value);
        setExport(export);
        save();
    }

    @Override
    public void save() {
        // A DatabaseException is printed and swallowed, so the caller cannot tell that the save
        // failed.
        try {
            SALAttributeMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean delete() {
        try {
            // Returns false only when the mapper throws DatabaseException. The in-memory fields
            // are left unchanged either way.
            SALAttributeMapper.delete(database, getID());
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String toString() {
        // The name and value are quoted even when they are null, which prints as 'null'.
        return "id=" + id + " name='" + name + "' value='" + value + "' export=" + export;
    }

    @Override
    public boolean equals(Object object) {
        // Equality covers the ID, the export flag, the name and the value. Any SalAttributeDef
        // implementation can match.
        if (!(object instanceof SalAttributeDef)) return false;
        SalAttributeDef otherObject = (SalAttributeDef) object;

        return otherObject.getID() == id &&
                otherObject.isExport() == export &&
                SALDefinitionUtility.areEqual(otherObject.getName(), name) &&
                SALDefinitionUtility.areEqual(otherObject.getValue(), value);
    }
}
