/*
 * Declares the per-equipment permission record for one PermissionsFileType, made of four flags for
 * upload, download, logic viewing and editing. It can be copied to another equipment, saved and
 * deleted.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.api.permissions.PermissionsFileType;

public interface PermissionsDef extends EquipmentDescendant, Identifiable
{
    public long getID();
    public EquipmentDef getEquipment();
    public void incrementEquipmentVersions();
    boolean delete();
    void save();
    /**
     * Replaces the file type and all four permission flags in one call; each flag also has its own
     * getter and setter below.
     */
    void update(PermissionsFileType fileType, boolean permitUpload, boolean permitDownload, boolean permitViewLogic, boolean permitEdit);
    PermissionsDef copy(EquipmentDef parent);
    PermissionsFileType getFileType();
    void setFileType(PermissionsFileType fileType);
    boolean isPermitUpload();
    void setPermitUpload(boolean permitUpload);
    boolean isPermitDownload();
    void setPermitDownload(boolean permitDownload);
    boolean isPermitViewLogic();
    void setPermitViewLogic(boolean permitViewLogic);
    boolean isPermitEdit();
    void setPermitEdit(boolean permitEdit);
}
