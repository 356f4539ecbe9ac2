package com.callazo.salamander.api.permissions;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The file permissions of a piece of equipment, at most one per file type (a later entry for the
 * same type replaces the earlier one).
 */
public class FilePermissionsGroup
{
    /**
     * An EnumMap iterates in enum declaration order (logic, graphic, bacview). It rejects a null
     * key, so adding permissions with a null file type throws NullPointerException.
     */
    private final Map<PermissionsFileType, FilePermissions> permissions = new EnumMap<>(PermissionsFileType.class);

    public void addPermissions(FilePermissions filePermissions)
    {
        permissions.put(filePermissions.getFileType(), filePermissions);
    }

    /**
     * @return the permissions for the type, or null when the group has none for it
     */
    public FilePermissions getPermissionsByFileType(PermissionsFileType fileType)
    {
        return permissions.get(fileType);
    }

    public Collection<FilePermissions> getAllPermissions()
    {
        // A read-only view, not a copy: later addPermissions calls show up in it.
        return Collections.unmodifiableCollection(permissions.values());
    }
}
