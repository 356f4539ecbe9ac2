/*
 * Holds one LON mapping record in memory: its id, owning equipment id, raw data bytes, file name
 * and comment, plus pending source-control details. Setters only change fields. save first writes
 * a source-control entry when a parent name has been set, then hands the whole object to
 * LonMappingMapper. The related equipment is fetched from the shared database on each call rather
 * than cached, and copy and delete also go through the mappers. Database errors are printed and
 * swallowed, so callers learn of a failure only through a null or false return where one exists.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.LonMappingDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LonMappingMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class LonMappingDefInstance implements LonMappingDef {

    /**
     * Shared database handle passed to every mapper call; set once by the constructor.
     */
    private SALCrossDatabase database;

    private long id;
    private long equipmentID;
    private byte[] data;
    private String comment;
    private String fileName;

    /**
     * Pending source-control details. saveSourceControl acts only while parent_name is non-null
     * and clears all three afterwards, resetting parent_id to -1.
     */
    private long parent_id;
    private String parent_name, source_id;

    public LonMappingDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return this.id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return this.database.attachmentTable.tableSchema.getName();
    }

    public long getEquipmentID() {
        return equipmentID;
    }

    public void setEquipment(EquipmentDef equipmentDef) {
        this.equipmentID = equipmentDef.getID();
    }

    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    /**
     * Runs a lookup by equipmentID on each call; nothing is cached.
     */
    public EquipmentDef getEquipment() {
        return EquipmentMapper.findByID(database, equipmentID);
    }

    public void save() {
        // Source control is written before the mapping row. If it throws, the row is not saved and
        // the exception is only printed.
        try {
            saveSourceControl();
            LonMappingMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * If this item has a source control, save that. This method is called by {@link LonMappingDef#save()} for convenience.
     *
     * @throws DatabaseException if one occurs
     */
    public void saveSourceControl() throws DatabaseException {
        if (this.parent_name != null) {
            SourceControlMapper.createSourceControlDef(database, this.parent_id, this.parent_name,
                    SourceControlDef.Type.LonMapping, this.source_id,
                    this.database.getCurrentUserName(), this.comment, this.fileName, this.data);
            // Clearing the pending fields makes a repeated save skip this block, so each
            // setParentName call yields at most one source-control entry. Data and file name are
            // kept because they belong to the mapping itself.
            this.comment = null;
            this.parent_id = -1;
            this.parent_name = null;
            this.source_id = null;
        }
    }

    public LonMappingDef copy(EquipmentDef equipmentDef) {
        try {
            // getEquipment is called three times here, each a separate lookup. The copy gets the
            // same file name and data under the target equipment, with a comment of the form
            // "Copied from: <reference name>-<full version>". Null is returned if creation fails.
            EquipmentVersion versionHandler = new EquipmentVersion(getEquipment().getMajorVersion(), getEquipment().getMinorVersion());
            final String comment = "Copied from: " + getEquipment().getReferenceName() + "-" + versionHandler.getFullVersion();

            return LonMappingMapper.createLonMapping(database, equipmentDef, getFileName(), getData(), comment);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void incrementEquipmentVersions() {
        getEquipment().incrementVersion();
    }

    public boolean delete() {
        try {
            // The equipment version is bumped before the row is removed, so a failed delete still
            // leaves the version incremented and returns false.
            incrementEquipmentVersions();

            LonMappingMapper.delete(database, this.id);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setParentID(long parent_id) {
        this.parent_id = parent_id;
    }

    public void setParentName(String parent_name) {
        this.parent_name = parent_name;
    }

    public void setSourceID(String sourceID) {
        this.source_id = sourceID;
    }

    public String toString() {
        return "id=" + id + " equipmentID=" + equipmentID + " fileName='" + fileName + "' data=" + SALDefinitionUtility.dumpToStringForData(data) + " comment='" + comment + "' parent_id=" + parent_id + " parent_name='" + parent_name + "' source_id='" + source_id + "'";
    }

    public boolean equals(Object object) {
        if (!(object instanceof LonMappingDef)) return false;
        LonMappingDef otherObject = (LonMappingDef) object;
        // Two mappings are equal when id, equipment id and data contents match. File name, comment
        // and the pending source-control fields are not compared.
        return (otherObject.getID() == this.id && otherObject.getEquipmentID() == this.equipmentID && SALDefinitionUtility.areEqual(otherObject.getData(), this.data));
    }
}
