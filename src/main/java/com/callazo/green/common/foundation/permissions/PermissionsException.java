/*
 * Checked exception that carries a PermissionsError reason next to its message, so callers can
 * branch on getPermissionError rather than parse the text.
 */
package com.callazo.green.common.foundation.permissions;

/**
 * A permissions check failed, or a permissions marker could not be handled.
 */
public class PermissionsException extends Exception
{
    /**
     * Why.
     */
    public static enum PermissionsError
    {
        UploadNotPermitted,
        DownloadNotPermitted,
        EditNotPermitted,
        AllSourceNotFromSameVendor,
        MarkerNotReadable,
        /**
         * Thrown by SupportedVendors.getActivePermissions when no vendor is active.
         */
        NoActiveVendor
    }

    private final PermissionsError permissionsError;

    public PermissionsException(PermissionsError permissionsError, String message)
    {
        super(message);
        this.permissionsError = permissionsError;
    }

    public PermissionsError getPermissionError()
    {
        return permissionsError;
    }
}
