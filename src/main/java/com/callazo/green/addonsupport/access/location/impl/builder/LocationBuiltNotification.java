package com.callazo.green.addonsupport.access.location.impl.builder;

import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocationDefinition;

/**
 * Allows builders to notify that the build is complete.
 */
public interface LocationBuiltNotification {
    /**
     * @param builtLocation The definition of the built location
     */
    void locationBuilt(VirtualLocationDefinition builtLocation);
}
