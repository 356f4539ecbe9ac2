/*
 * Keeps one parse file row in memory: name, identifier, raw data bytes and the owning equipment's
 * ID, tied to the SALCrossDatabase given at construction. Setters only change fields, and nothing
 * reaches the database until save(), which first calls saveSourceControl() and then
 * ParseFileMapper.save(). A history record is written only when a comment is pending; update()
 * stages that comment with the parent and source fields, and saveSourceControl() consumes and
 * clears them. Renames and deletes bump the owning equipment's version, and that equipment is
 * looked up again on every call.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ParseFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;

public class ParseFileDefInstance implements ParseFileDef {

    private SALCrossDatabase database;
    private long id;
    private String name;
    private ParseFileIdentifier identifier;
    private long equipmentID;
    private byte[] data;
    private String comment;
    /**
     * parent_id, parent_name and source_id, together with comment, are the staged target of the
     * next source control record; saveSourceControl() resets them, with parent_id set to -1, once
     * that record is written.
     */
    private long parent_id;
    private String parent_name;
    private String source_id;

    public ParseFileDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return this.id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.parseFileTable.tableSchema.getName();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParseFileIdentifier getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(ParseFileIdentifier identifier) {
        this.identifier = identifier;
    }

    public long getEquipmentID() {
        return this.equipmentID;
    }

    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    /**
     * No equipment object is cached: each call queries by the stored equipmentID, so copy() and
     * the version helpers each do their own lookups.
     */
    public EquipmentDef getEquipment() {
        return EquipmentMapper.findByID(this.database, this.equipmentID);
    }

    public void setEquipment(EquipmentDef equipmentDef) {
        // Only the ID is kept, so a null equipmentDef ends in a NullPointerException here.
        this.equipmentID = equipmentDef.getID();
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setParentID(long parentId) {
        this.parent_id = parentId;
    }

    public void setParentName(String parentName) {
        this.parent_name = parentName;
    }

    public void setSourceID(String sourceID) {
        this.source_id = sourceID;
    }

    /**
     * Create a copy of this parse file from 'this' parse file
     * @param equipmentDef The EquipmentDef to add the copied parse file to.
     * @return The parse file copied from 'this'
     */
    public ParseFileDef copy(EquipmentDef equipmentDef) {
        try {
            // The version comes from this file's current equipment, but the reference name comes
            // from the target equipmentDef, giving "Copied from: " + target reference name + "-" +
            // source full version.
            EquipmentVersion thisEquipmentVersion = new EquipmentVersion(getEquipment().getMajorVersion(), getEquipment().getMinorVersion());
            String comment = "Copied from: " + equipmentDef.getReferenceName() + "-" + thisEquipmentVersion.getFullVersion();
            return ParseFileMapper.createParseFileDef(database, equipmentDef, getName(), getData(), comment, getIdentifier());
        } catch(DatabaseException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Get the source control comment to use when creating this copy
     * @param equipmentDef The EquipmentDef to add the copied parse file to.
     * @return The source control comment
     */
    public String getCopySourceControlComment(EquipmentDef equipmentDef) {
        // Builds the same text as the comment in copy(), so the two must be changed together.
        EquipmentVersion thisEquipmentVersion = new EquipmentVersion(getEquipment().getMajorVersion(), getEquipment().getMinorVersion());
        return "Copied from: " + equipmentDef.getReferenceName() + "-" + thisEquipmentVersion.getFullVersion();
    }

    public void update (String newName) {
        String origName = this.name;

        // The check has to run before setName(): shouldUpdateEquipmentVersion() compares against
        // the current name, and after the rename it would always see the names as equal.
        if (this.shouldUpdateEquipmentVersion(newName)) {
            this.incrementEquipmentVersions();
        }

        this.setName(newName);

        // Point the source control record back at this parse file's row
        this.parent_name = database.parseFileTable.tableSchema.getName();
        this.parent_id = this.id;
        // source_id takes the new name, because setName() has already run.
        this.source_id = this.name;

        // Setting a non-null comment is what makes save() write a source control record. Even when
        // the name is unchanged, a record saying "Renamed file from 'a' to 'a'" is written, but
        // without a version bump.
        this.comment="Renamed file from '" + origName + "' to '" + newName + "'";
        this.save();
    }

    private boolean shouldUpdateEquipmentVersion(String newName) {
        // A null newName throws a NullPointerException here, before anything is changed.
        if (!newName.equals(this.getName())) {
            return true;
        }
        return false;
    }

    public void save() {
        try {
            // Source control is written before the row. If it throws, the row is not saved and the
            // error is only printed.
            this.saveSourceControl();
            ParseFileMapper.save(database, this);
        } catch(DatabaseException exception) {
            exception.printStackTrace();
        }
    }

    public void saveSourceControl() throws DatabaseException {
        // Only a pending comment triggers a record, so a plain save() after the setters writes no
        // history.
        if (this.comment != null) {
            // Record the pending change in the source control table
            SourceControlMapper.createSourceControlDef(database,
                                                       this.parent_id,
                                                       this.parent_name,
                                                       SourceControlDef.Type.ParseFile,
                                                       this.source_id,
                                                       database.getCurrentUserName(),
                                                       this.comment,
                                                       this.name,
                                                       this.data);
            // Clearing the staged values stops a later save() from writing the same record twice.
            this.comment = null;
            this.parent_id = -1;
            this.parent_name = null;
            this.source_id = null;
        }
    }

    @Override
    public boolean delete() {
        try {
            // The version is bumped before the row is removed, so the bump stays even if the
            // delete then fails. Only DatabaseException is caught here; other exceptions
            // propagate.
            this.incrementEquipmentVersions();
            ParseFileMapper.delete(this.database, this.id);
            return true;
        } catch (DatabaseException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    public void incrementEquipmentVersions() {
        this.getEquipment().incrementVersion();
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("id=" + this.id);
        result.append(" name='" + this.name + "'");
        result.append(" identifier=" + this.identifier);
        result.append(" equipmentID=" + this.equipmentID);
        // The data bytes go through SALDefinitionUtility rather than being appended directly,
        // because appending an array would print only its type and identity hash.
        result.append(" data=" + SALDefinitionUtility.dumpToStringForData(this.data));
        result.append(" comment='" + this.comment + "'");
        result.append(" parent_id=" + this.parent_id);
        result.append(" parent_name='" + this.parent_name + "'");
        result.append(" source_id='" + this.source_id + "'");

        return result.toString();
    }

    public boolean equals(Object object) {
        if (!(object instanceof ParseFileDef)) {
            return false;
        }
        ParseFileDef otherObject = (ParseFileDef) object;

        // The identifier is compared by reference, and name and data through SALDefinitionUtility.
        // The staged source control fields take no part in equality.
        return otherObject.getID() == this.id &&
                otherObject.getIdentifier() == this.identifier &&
                otherObject.getEquipmentID() == this.equipmentID &&
                SALDefinitionUtility.areEqual(otherObject.getName(), this.name) &&
                SALDefinitionUtility.areEqual(otherObject.getData(), this.data);
    }

}
