/*
 * Holds one file type's permissions: the upload, download and edit flags as given, and a
 * view-logic flag kept only for the logic file type.
 */
package com.callazo.salamander.common;

import com.callazo.salamander.api.permissions.PermissionsFileType;

public class PermissionsHolder
{
	private PermissionsFileType fileType;
	//default to false
	private boolean canUpload = false;
	private boolean canDownload = false;
	private boolean canEdit = false;
	//default logic to false
	private boolean canViewLogic = false;

	public PermissionsHolder(PermissionsFileType fileType, boolean canUpload, boolean canDownload, boolean canEdit, boolean canViewLogic)
	{
		this.fileType = fileType;
		this.canUpload = canUpload;
		this.canDownload = canDownload;
		this.canEdit = canEdit;
		// For any other file type canViewLogic stays false whatever is passed, so a true argument
		// is dropped.
		if (fileType == PermissionsFileType.logic)
			this.canViewLogic = canViewLogic;
	}

	public PermissionsFileType getFileType() { return this.fileType; }

	public boolean canUpload() { return this.canUpload; }

	public boolean canDownload() { return this.canDownload; }

	public boolean canEdit() { return this.canEdit; }

	public boolean canViewLogic() { return this.canViewLogic; }
}
