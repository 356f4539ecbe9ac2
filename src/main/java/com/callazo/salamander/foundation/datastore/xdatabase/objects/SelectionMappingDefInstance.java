/*
 * Holds one selection-mapping row: the owning equipment ID, a byte payload, a file name and
 * pending source-control fields. On save, a source-control entry is recorded first when a parent
 * name is set, and then the row is persisted through SelectionMappingMapper. Both delete and
 * incrementEquipmentVersions bump the owning equipment's version. The copy method creates a new
 * selection mapping under other equipment, with a comment naming the source equipment and its
 * version.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SelectionMappingDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SelectionMappingMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

@SuppressWarnings({"JavaDoc"})
public class SelectionMappingDefInstance implements SelectionMappingDef {
    private SALCrossDatabase database;
    private long id;
    private long equipmentID;
    private byte[] data;
    private String comment;
    private String fileName;
    // A non-null parent_name marks a pending source-control record. After that record is written,
    // parent_id becomes -1 and the other pending fields become null.
    private long parent_id;
    private String parent_name;
    private String source_id;


    public SelectionMappingDefInstance(SALCrossDatabase database) {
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
        // The name comes from the attachment table schema.
        return database.attachmentTable.tableSchema.getName();
    }

    @Override
    public long getEquipmentID() {
        return equipmentID;
    }

    @Override
    public void setEquipment(EquipmentDef equipmentDef) {
        this.equipmentID = equipmentDef.getID();
    }

    @Override
    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    @Override
    public EquipmentDef getEquipment() {
        // Nothing is cached: each call queries EquipmentMapper with the stored ID.
        return EquipmentMapper.findByID(database, equipmentID);
    }

    @Override
    public void save() {
        try {
            // Source control is recorded first. If that throws a DatabaseException, the mapping
            // row is not saved and the exception is printed.
            saveSourceControl();
            SelectionMappingMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    public void saveSourceControl() throws DatabaseException {
        if (parent_name != null) { // Source control def exists ... save it.
            // The entry is tagged as SelectionMapping and carries the current user name, the
            // pending comment, the file name and the data.
            SourceControlMapper.createSourceControlDef(database, parent_id, parent_name, SourceControlDef.Type.SelectionMapping,
                    source_id, database.getCurrentUserName(), comment, fileName, data);
            // The pending fields are cleared so that a repeated save does not add another
            // source-control entry.
            this.comment = null;
            this.parent_id = -1;
            this.parent_name = null;
            this.source_id = null;
        }
    }

    @Override
    public SelectionMappingDef copy(EquipmentDef equipmentDef) {
        try {
            // The comment has the form Copied from:, then the equipment reference name, a dash and
            // the full version. getEquipment runs a fresh lookup on each of its three calls.
            EquipmentVersion versionHandler = new EquipmentVersion(getEquipment().getMajorVersion(),
                    getEquipment().getMinorVersion());
            String comment = "Copied from: " + getEquipment().getReferenceName()
                    + "-" + versionHandler.getFullVersion();

            // Only the file name and data are passed along with the comment, with no type or
            // identifier. Null is returned when creation throws a DatabaseException.
            return SelectionMappingMapper.createSelectionMapping(database, equipmentDef, getFileName(), getData(), comment);
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void incrementEquipmentVersions() {
        getEquipment().incrementVersion();
    }

    @Override
    public boolean delete() {
        try {
            // The version bump happens before the delete and is not reverted if the delete throws;
            // in that case false is returned.
            incrementEquipmentVersions();
            SelectionMappingMapper.delete(database, id);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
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
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getFileName() {
        return fileName;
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
    public String toString() {
        // The pending source-control fields appear in this string even though equals does not
        // compare them.
        return "id=" + id + " equipmentID=" + equipmentID + " fileName='" + fileName + "' data=" +
                SALDefinitionUtility.dumpToStringForData(data) + " comment='" + comment + "' parent_id=" +
                parent_id + " parent_name='" + parent_name + "' source_id='" + source_id + "'";
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SelectionMappingDef)) return false;
        SelectionMappingDef otherObject = (SelectionMappingDef) object;

        // Equality covers only the ID, the equipment ID and the data. The file name and the
        // pending fields are not compared.
        return otherObject.getID() == id &&
                otherObject.getEquipmentID() == equipmentID &&
                SALDefinitionUtility.areEqual(otherObject.getData(), data);
    }
}
