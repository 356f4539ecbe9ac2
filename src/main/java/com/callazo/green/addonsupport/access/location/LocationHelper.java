package com.callazo.green.addonsupport.access.location;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out location builders whose user data type is always Object.
 */
public interface LocationHelper {
    /**
     * Creates a builder for the specified location key.
     *
     * @param key the key of the location whose builder is being requested.
     * @return the location builder.
     */
    @NotNull
    LocationBuilder<Object> createLocation(@NotNull String key);
}
