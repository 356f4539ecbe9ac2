/*
 * Holds a driver record, its name and binary data, backed by SALCrossDatabase, plus source-control
 * fields used only while saving. update fills those fields and then saves. save first writes a
 * source-control entry if a comment is pending and clears the fields, then persists the driver row
 * through DriverMapper. Deleting a driver first deletes each of its usage records, each of which
 * bumps its own equipment's version, and then deletes the driver row.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.DriverDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;

public class DriverDefInstance implements DriverDef {
    private SALCrossDatabase database;

    private long id;
    private String name;
    private byte[] data;
    private String comment;
    /**
     * Set by update to this driver's own ID, and reset to -1 once a source-control entry has been
     * written.
     */
    private long parent_id;
    private String parent_name;
    private String source_id;


    public DriverDefInstance(SALCrossDatabase database)
    {
        this.database = database;
    }
    // Start DriverDef Implementation
    @Override
    public long getID() {
        return id;
    }

    @Override
    public void setID(long id) {
        this.id = id;
    }

    @Override
    public String getDBTableName()
    {
        return database.driverTable.tableSchema.getName();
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
    public byte[] getData() {
        return data;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }

    public EquipmentDef getEquipment() {
        // Driver's don't have a single equipment association.
        return null;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public void setParentID(long parent_id) {
        this.parent_id = parent_id;
    }

    @Override
    public void setParentName(String parent_name) {
        this.parent_name = parent_name;
    }

    @Override
    public void setSourceID(String sourceID) {
        source_id = sourceID;
    }

    @Override
    public void update(String fileName, String comment) {
        setName(fileName);
        // Points the source-control fields at this row: the table name, this ID, and the file name
        // as the source ID. The non-null comment is what makes the following save log an entry.
        parent_name = getDBTableName();
        parent_id = id;
        source_id = name;
        this.comment = comment;
        save();
    }

    // End DriverDef Implementation

    @Override
    public void save() {
        try {
            // Logging runs before DriverMapper.save, so the mapper sees the fields already
            // cleared. An exception from either step stops the rest and is only printed.
            saveSourceControl();
            DriverMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null comment is the only trigger. Example: update("a.drv", "note") logs one entry with
     * source ID "a.drv", and a later plain save() logs none because comment was reset to null.
     */
    public void saveSourceControl() throws DatabaseException {
        if (comment != null) {
            // If we have a comment we need to clear it and reset source_control related fields
            // so they don't continue to be tracked.
            SourceControlMapper.createSourceControlDef(database, id, getDBTableName(),
                    SourceControlDef.Type.Driver, source_id, database.getCurrentUserName(),
                    comment, name, data);

            comment = null;
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }
    }

    @Override
    public boolean delete() {

        try {
            List<DriverUsageDef> driverUsageDefs = DriverUsageMapper.findByDriverID(database, getID());
            // Uses each usage's own delete so that its equipment version is bumped. The loop goes
            // on whatever boolean each delete returns.
            for (DriverUsageDef driverUsageDef : driverUsageDefs) {
                driverUsageDef.delete();
            }

            // Reached only if the usage lookup does not throw. The driver row is removed after its
            // usages.
            DriverMapper.delete(database, id);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }
    @Override
    public String toString() {
        return "id=" + id + " name='" + name + "' data=" + SALDefinitionUtility.dumpToStringForData(data) +
                " comment='" + comment + "' parent_id=" + parent_id + " parent_name='" + parent_name + "'"
                + " source_id='" + source_id + "'";
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DriverDef))
            return false;

        DriverDef otherObject = (DriverDef) object;
        // Equality uses only ID, name and data; the source-control fields are ignored.
        return (otherObject.getID() == id &&
                SALDefinitionUtility.areEqual(otherObject.getName(), name) &&
                SALDefinitionUtility.areEqual(otherObject.getData(), data));
    }
}
