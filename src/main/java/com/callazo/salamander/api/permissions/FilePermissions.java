/*
 * Holds one file type's upload, download, view-logic and edit flags, all final and set only by the
 * constructor. FilePermissionsGroup stores these objects keyed by getFileType, so a group keeps
 * one per type.
 */
package com.callazo.salamander.api.permissions;

/**
 * What a user may do with the files of one type that belong to a piece of equipment.
 */
public class FilePermissions
{
    private final PermissionsFileType fileType;
    private final boolean permitUpload;
    private final boolean permitDownload;
    private final boolean permitViewLogic;
    private final boolean permitEdit;

    /**
     * Nothing is checked here, but a null fileType fails later when the object is added to a
     * group, because its EnumMap rejects null keys.
     */
    public FilePermissions(PermissionsFileType fileType, boolean permitUpload, boolean permitDownload, boolean permitViewLogic, boolean permitEdit)
    {
        this.fileType = fileType;
        this.permitUpload = permitUpload;
        this.permitDownload = permitDownload;
        this.permitViewLogic = permitViewLogic;
        this.permitEdit = permitEdit;
    }

    public PermissionsFileType getFileType()
    {
        return fileType;
    }

    public boolean isPermitUpload()
    {
        return permitUpload;
    }

    public boolean isPermitDownload()
    {
        return permitDownload;
    }

    public boolean isPermitViewLogic()
    {
        return permitViewLogic;
    }

    public boolean isPermitEdit()
    {
        return permitEdit;
    }
}
