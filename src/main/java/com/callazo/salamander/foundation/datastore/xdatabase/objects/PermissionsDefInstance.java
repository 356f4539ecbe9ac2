/*
 * Keeps one permissions row in memory: a file type and four permit flags, bound to an equipment by
 * equipmentID. update() compares the new values with the current ones, bumps the equipment's
 * version if any of them differ, assigns them all and saves through PermissionsMapper. delete()
 * bumps the version before removing the row. Database errors are printed and swallowed: update and
 * save carry on, copy returns null and delete returns false.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.api.permissions.PermissionsFileType;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.PermissionsDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PermissionsMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class PermissionsDefInstance implements PermissionsDef {

    private SALCrossDatabase database;
    private long id;
    /**
     * Only the ID is stored. getEquipment() resolves it with a fresh lookup on every call.
     */
    private long equipmentID;
    private PermissionsFileType fileType;
    private boolean permitUpload;
    private boolean permitDownload;
    private boolean permitViewLogic;
    private boolean permitEdit;


    public PermissionsDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return this.id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.permissionsTable.tableSchema.getName();
    }

    public PermissionsFileType getFileType() {
        return this.fileType;
    }

    public void setFileType(PermissionsFileType fileType) {
        this.fileType = fileType;
    }

    public void update(PermissionsFileType fileType, boolean permitUpload, boolean permitDownload, boolean permitViewLogic, boolean permitEdit) {
        // The comparison must come before the setters below, because it reads the current values
        // through the getters.
        if (this.shouldUpdateEquipmentVersion(fileType, permitUpload, permitDownload, permitViewLogic, permitEdit)) {
            this.incrementEquipmentVersions();
        }

        this.setFileType(fileType);
        this.setPermitUpload(permitUpload);
        this.setPermitDownload(permitDownload);
        this.setPermitViewLogic(permitViewLogic);
        this.setPermitEdit(permitEdit);

        try {
            // Saves unconditionally, even when nothing changed and no version was bumped.
            PermissionsMapper.save(this.database, this);
        } catch(DatabaseException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Create a copy of this permission from 'this' permission
     * @param equipmentDef The EquipmentDef to add the copied permission to.
     * @return The permission copied from 'this'
     */
    public PermissionsDef copy(EquipmentDef equipmentDef) {
        try {
            // The new row copies the file type and all four flags, but is attached to the given
            // equipmentDef, not this one.
            return PermissionsMapper.createPermissionsDef(this.database, equipmentDef,
                    this.fileType, this.permitUpload, this.permitDownload, this.permitViewLogic, this.permitEdit);
        } catch (DatabaseException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public boolean isPermitUpload() {
        return this.permitUpload;
    }

    public void setPermitUpload(boolean permitUpload) {
        this.permitUpload = permitUpload;
    }

    public boolean isPermitDownload() {
        return this.permitDownload;
    }

    public void setPermitDownload(boolean permitDownload) {
        this.permitDownload = permitDownload;
    }

    public boolean isPermitViewLogic() {
        return this.permitViewLogic;
    }

    public void setPermitViewLogic(boolean permitViewLogic) {
        this.permitViewLogic = permitViewLogic;
    }

    public boolean isPermitEdit() {
        return this.permitEdit;
    }

    public void setPermitEdit(boolean permitEdit) {
        this.permitEdit = permitEdit;
    }

    public EquipmentDef getEquipment() {
        return EquipmentMapper.findByID(this.database, this.equipmentID);
    }

    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    public void incrementEquipmentVersions() {
        EquipmentDef equipmentDef = this.getEquipment();
        // When no equipment is found, the bump is skipped quietly rather than failing.
        if (equipmentDef != null) {
            equipmentDef.incrementVersion();
        }
    }

    public void save() {
        try {
            PermissionsMapper.save(this.database, this);
        } catch(DatabaseException exception) {
            exception.printStackTrace();
        }
    }

    public boolean delete() {
        try {
            // The version is bumped first, so it stays bumped even if the row delete then throws.
            this.incrementEquipmentVersions();
            PermissionsMapper.delete(this.database, this.id);
            return true;
        } catch (DatabaseException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    private boolean shouldUpdateEquipmentVersion(PermissionsFileType fileType,  boolean permitUpload, boolean permitDownload, boolean permitViewLogic, boolean permitEdit) {
        // Returns at the first field that differs. For example, with the same file type and
        // permitUpload changing from true to false, it returns true at the second check without
        // looking at the rest. File types are compared by reference.
        if (fileType != this.getFileType()) {
            return true;
        }
        if (permitUpload != this.isPermitUpload()) {
            return true;
        }
        if (permitDownload != this.isPermitDownload()) {
            return true;
        }
        if (permitViewLogic != this.isPermitViewLogic()) {
            return true;
        }
        if (permitEdit != this.isPermitEdit()) {
            return true;
        }
        return false;
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("id=" + this.id);
        result.append(" fileType=" + this.fileType);
        result.append(" permitUpload='" + this.permitUpload + "'");
        result.append(" permitDownload=" + this.permitDownload);
        result.append(" permitViewLogic=" + this.permitViewLogic);
        result.append(" permitEdit=" + this.permitEdit);
        result.append(" equipmentID=" + this.equipmentID);

        return result.toString();
    }

    public boolean equals(Object object) {
        if (!(object instanceof PermissionsDef)) {
            return false;
        }
        PermissionsDef otherObject = (PermissionsDef) object;

        return otherObject.getID() == this.id &&
                otherObject.getFileType() == this.getFileType() &&
                otherObject.getEquipment().getID() == this.getEquipment().getID() &&
                otherObject.isPermitUpload() == this.permitUpload &&
                otherObject.isPermitDownload() == this.permitDownload &&
                otherObject.isPermitViewLogic() == this.permitViewLogic &&
                otherObject.isPermitEdit() == this.permitEdit;
    }

}
