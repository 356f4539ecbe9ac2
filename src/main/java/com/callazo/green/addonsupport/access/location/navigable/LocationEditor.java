package com.callazo.green.addonsupport.access.location.navigable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A LocationEditor is used to make modifications to an existing navigable location
 */
public interface LocationEditor {

    /**
     * Obtains the unique name of the location as set when it was created by the location builder.
     *
     * @return the reference name for this location
     */
    @NotNull
    String getReferenceName();

    /**
     * Sets the unique name for the location.
     *
     * @param referenceName the name to use for this location
     */
    void setReferenceName(@NotNull final String referenceName);

    /**
     * Obtains the user-visible name of the location.
     *
     * @return the displayName property for this location
     */
    @NotNull
    String getDisplayName();

    /**
     * Sets the display name property for this location.
     * The user will see this name when the app is invoked in the client UI (instead of "Navigable Location")
     *
     * @param displayName The new display name (maybe to something like "Navigable Site 1")
     */
    void setDisplayName(@NotNull final String displayName);

    /**
     * Obtains the user data for the location (see {@link LocationBuilder#setUserData(String)}
     *
     * @return the user data for this location
     */
    @Nullable
    String getUserData();

    /**
     * Sets the user data string for this location.
     *
     * @param userData the user data for this location. May be null.
     */
    void setUserData(@Nullable final String userData);

    /**
     * Obtains the icon url for the location (see {@link LocationBuilder#setIconUrl(String)}
     *
     * @return the icon url for this location
     */
    @Nullable
    String getIconUrl();

    /**
     * Sets the icon url for this location.
     *
     * @param iconUrl the icon url for this location. May be null.
     */
    void setIconUrl(@Nullable final String iconUrl);
}
