package com.callazo.green.common.foundation.permissions;

/**
 * Answer of a permissions check: permitted or not, and whether a super key was needed.
 */
public class PermissionResponse
{
    private final boolean permitted;
    private final boolean superKey;

    /**
     * The two flags are independent: superKey can be true while permitted is false.
     */
    public PermissionResponse(boolean permitted, boolean superKey)
    {
        this.permitted = permitted;
        this.superKey = superKey;
    }

    public boolean isPermitted()
    {
        return permitted;
    }

    public boolean isSuperKey()
    {
        return superKey;
    }
}
