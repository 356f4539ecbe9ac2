package com.callazo.salamander.api.permissions;

/**
 * The kinds of file a SAL library sets permissions for; the names are the file_type values of
 * the library data.
 */
public enum PermissionsFileType
{
    /**
     * Renaming a constant changes the file_type text it matches. Reordering changes
     * FilePermissionsGroup's iteration order.
     */
    logic,
    graphic,
    bacview
}
