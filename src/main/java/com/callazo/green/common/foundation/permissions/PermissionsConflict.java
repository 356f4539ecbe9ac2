package com.callazo.green.common.foundation.permissions;

/**
 * Why one source of a summary marker does not fit the device: it is made for none of the vendors
 * of the device's drivers, or it forbids an operation.
 */
public class PermissionsConflict
{
    /**
     * The kind of conflict.
     */
    public static enum ConflictType
    {
        VendorMismatch,
        NotPermitted
    }

    private final Marker marker;
    private final ConflictType conflictType;
    private final PermissionsType permissionsType;

    /**
     * @param permissionsType the forbidden operation, null for a vendor mismatch
     */
    public PermissionsConflict(Marker marker, ConflictType conflictType, PermissionsType permissionsType)
    {
        this.marker = marker;
        this.conflictType = conflictType;
        // NotPermitted needs a non-null type, because MessageManager switches on it; a null type
        // is left out of toString.
        this.permissionsType = permissionsType;
    }

    public Marker getMarker()
    {
        return marker;
    }

    public ConflictType getConflictType()
    {
        return conflictType;
    }

    public PermissionsType getPermissionsType()
    {
        return permissionsType;
    }

    public String toString()
    {
        return conflictType + (permissionsType == null ? "" : " " + permissionsType) + ": " + marker.getAuthorName();
    }
}
