/*
 * Names the settings a serialization runs under; only AllAccessTool reports that overriding
 * requires permissions.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat;

public enum SerializationContext {

    EndUser(false),
    AllAccessTool(true),
    RespectPermissionsTool(false),
    IsDiscovery(false);

    /**
     * Fixed for each constant by its constructor argument.
     */
    private boolean overrideRequiresPermissions;

    private SerializationContext(boolean overridePermissions) {
        this.overrideRequiresPermissions = overridePermissions;
    }

    public boolean overrideRequiresPermissions() {
        return overrideRequiresPermissions;
    }

}
