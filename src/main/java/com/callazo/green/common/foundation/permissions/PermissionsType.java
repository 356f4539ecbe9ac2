package com.callazo.green.common.foundation.permissions;

/**
 * What a permissions marker can allow or forbid on a protected file.
 */
public enum PermissionsType
{
    PermitUpload,
    PermitDownload,
    PermitSeeLogic,
    /**
     * Declaration order sets the order used by Permissions.hashCode and toString.
     */
    PermitEdit
}
