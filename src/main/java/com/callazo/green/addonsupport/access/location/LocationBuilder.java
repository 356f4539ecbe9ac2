package com.callazo.green.addonsupport.access.location;

import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.aspect.provider.AspectBuilder;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder for one provided location. Setters return the builder so calls can be chained, and
 * build() completes the location. Because it is also an AspectBuilder, aspects can be added
 * alongside the name, type, icon and user data. UserDataType is the type accepted by setUserData.
 */
public interface LocationBuilder<UserDataType> extends AspectBuilder<LocationBuilder> {
    /**
     * Sets the location's display name.
     *
     * @param name the location's display name.
     * @return the builder.
     */
    @NotNull
    LocationBuilder<UserDataType> setDisplayName(@NotNull String name);

    /**
     * Sets the location's display name.
     *
     * @param name the location's display name.
     * @param locale the locale of the name.
     * @return the builder.
     */
    @NotNull
    LocationBuilder<UserDataType> setDisplayName(@NotNull String name, @NotNull Locale locale);

    /**
     * Sets the user data.
     *
     * @param userData the user data for the location.
     * @return the builder.
     */
    @NotNull
    LocationBuilder<UserDataType> setUserData(@Nullable UserDataType userData);

    /**
     * Sets the location type.
     *
     * @param locationType the location's type.
     * @return the builder.
     */
    @NotNull
    LocationBuilder<UserDataType> setLocationType(@NotNull LocationType locationType);

    /**
     * Sets the location's icon.
     *
     * @param iconUrl the url that defines the location's icon.
     * @return the builder.
     */
    @NotNull
    LocationBuilder<UserDataType> setIconUrl(@NotNull String iconUrl);

    /**
     * Builds the location.
     */
    void build();
}
