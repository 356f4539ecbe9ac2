package com.callazo.green.common.foundation.permissions;

/**
 * The permissions of the loaded licence, taken when made. Without a licence (no permissions id)
 * nothing is permitted.
 */
public class LicenseInstance
{
    private final PermissionsId permissionsId;
    private final Permissions permissions;

    public LicenseInstance()
    {
        // Taken once here; later changes to the licence are not seen by this instance.
        permissionsId = License.getPermissionsId();
        permissions = License.getPermissions();
    }

    public PermissionsId getPermissionsId()
    {
        return permissionsId;
    }

    public boolean isPermitted(PermissionsType type)
    {
        // An empty id forbids everything, whatever the stored permissions say.
        return !permissionsId.isEmpty() && permissions.getPermissionsValue(type);
    }
}
