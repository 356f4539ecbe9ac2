/*
 * Holds one schematic row: its type, byte payload, identifier, owning equipment ID and file name.
 * It also holds pending source-control fields: a comment, a parent ID and name, and a source ID.
 * On save, a source-control record is written first when a parent name has been set; those pending
 * fields are then cleared and the schematic is saved through SchematicMapper. The update method
 * bumps the owning equipment's version when any value differs, and so does delete. The copy method
 * creates a new schematic under other equipment, with a comment naming the source equipment and
 * its version.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SchematicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

import java.util.Arrays;

@SuppressWarnings({"JavaDoc"})
public class SchematicDefInstance implements SchematicDef {
    private SALCrossDatabase database;
    private long id;
    private SchematicType type;
    private byte[] data;
    private SchematicIdentifier identifier;
    // Equipment is kept only as an ID, and getEquipment looks it up again on each call.
    private long equipmentID;
    private String fileName;
    private String comment;
    // A non-null parent_name marks a pending source-control record. Once that record is written,
    // parent_id is reset to -1.
    private long parent_id;
    private String parent_name;
    private String source_id;

    public SchematicDefInstance(SALCrossDatabase database) {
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
        return database.schematicTable.tableSchema.getName();
    }

    @Override
    public SchematicType getType() {
        return type;
    }

    @Override
    public void setType(SchematicType type) {
        this.type = type;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public SchematicIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public void setIdentifier(SchematicIdentifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public long getEquipmentID() {
        return equipmentID;
    }

    @Override
    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    @Override
    public EquipmentDef getEquipment() {
        return EquipmentMapper.findByID(database, equipmentID);
    }

    @Override
    public void setEquipment(EquipmentDef equipment) {
        this.equipmentID = equipment.getID();
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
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
        this.source_id = sourceID;
    }

    @Override
    public void update(byte[] data, SchematicType type, String fileName) {
        // The change check must run before the setters, because it compares the new values against
        // the current fields.
        if (shouldUpdateEquipmentVersion(data, type, fileName)) {
            incrementEquipmentVersions();
        }

        setData(data);
        setType(type);
        setFileName(fileName);
        save();
    }

    private boolean shouldUpdateEquipmentVersion(byte[] data, SchematicType type, String fileName) {
        // Arrays.equals compares contents, so a new array holding the same bytes is not a change.
        // Two null arrays also count as equal.
        if (!Arrays.equals(data, getData())) {
            return true;
        }
        // The type is compared with ==. The fileName argument must not be null, or equals throws
        // NullPointerException.
        if (type != getType()) {
            return true;
        }
        if (!fileName.equals(getFileName())) {
            return true;
        }

        return false;
    }

    @Override
    public SchematicDef copy(EquipmentDef equipmentDef) {
        // Exceptions raised while building the comment are not caught here. Only a
        // DatabaseException from the mapper makes copy return null.
        String comment = getCopySourceControlComment();
        try {
            return SchematicMapper.createSchematicDef(database, getType(), getData(), comment, getFileName(), equipmentDef, getIdentifier());
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getCopySourceControlComment() {
        // getEquipment is called three times, and each call looks the equipment up again. The
        // result is Copied from:, then the reference name, a dash, and the full version string
        // from EquipmentVersion.
        EquipmentVersion versionHandler = new EquipmentVersion(getEquipment().getMajorVersion(),
                getEquipment().getMinorVersion());
        return "Copied from: " + getEquipment().getReferenceName()
                + "-" + versionHandler.getFullVersion();
    }

    @Override
    public void save() {
        try {
            // If saveSourceControl throws, SchematicMapper.save is skipped and the exception is
            // printed.
            saveSourceControl();
            SchematicMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    public void saveSourceControl() throws DatabaseException {
        if (parent_name != null) { // Source control def exists ... save it.
            // The record stores the current user name together with the pending comment and the
            // current file name and data.
            SourceControlMapper.createSourceControlDef(database, parent_id, parent_name, SourceControlDef.Type.Schematic,
                    source_id, database.getCurrentUserName(), comment, fileName, data);
            // Clearing the pending fields means a later save without new source-control details
            // writes no second record.
            this.comment = null;
            this.parent_id = -1;
            this.parent_name = null;
            this.source_id = null;
        }
    }

    @Override
    public boolean delete() {
        try {
            // Versions are bumped before the row is removed. False is returned only on a
            // DatabaseException.
            incrementEquipmentVersions();
            SchematicMapper.delete(database, id);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void incrementEquipmentVersions() {
        // Only the single owning equipment, found by equipmentID, is incremented.
        getEquipment().incrementVersion();
    }

    @Override
    public String toString() {
        return "id=" + id + " type=" + type + " data=" + SALDefinitionUtility.dumpToStringForData(data) +
                " identifier=" + identifier + " equipmentID=" + equipmentID + " fileName='" + fileName + "'" +
                " comment='" + comment + "' parent_id=" + parent_id + " parent_name='" + parent_name + "' source_id='" +
                source_id + "'";
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SchematicDef)) return false;
        SchematicDef otherObject = (SchematicDef) object;

        // Equality ignores the comment and the pending source-control fields. The identifier is
        // compared with ==, so two distinct identifier instances do not match even if they hold
        // the same content.
        return otherObject.getID() == id && otherObject.getType() == type && otherObject.getIdentifier() == identifier &&
                otherObject.getEquipmentID() == equipmentID && SALDefinitionUtility.areEqual(otherObject.getFileName(), fileName) &&
                SALDefinitionUtility.areEqual(otherObject.getData(), data);
    }
}
