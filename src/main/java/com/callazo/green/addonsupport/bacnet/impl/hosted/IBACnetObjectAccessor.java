/*
 * Lets a hosted object expose the IBACnetObject view that the protocol layer uses.
 */
package com.callazo.green.addonsupport.bacnet.impl.hosted;

import com.callazo.green.comm.bacnet.protocol.IBACnetObject;

import org.jetbrains.annotations.NotNull;

public interface IBACnetObjectAccessor {
    @NotNull IBACnetObject getIBACnetObject();
}
