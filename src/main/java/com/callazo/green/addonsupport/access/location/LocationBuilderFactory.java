package com.callazo.green.addonsupport.access.location;

import org.jetbrains.annotations.NotNull;

/**
 * The type parameter named DataType is the user data type and hides the DataType enum inside this
 * interface.
 */
public interface LocationBuilderFactory<DataType> {
    /**
     * Provides a way to retrieve a location builder when creating a new type.
     *
     * @param key the key of the location whose builder is being requested.
     * @return the location builder.
     */
    @NotNull
    LocationBuilder<DataType> createLocation(@NotNull String key);
}
