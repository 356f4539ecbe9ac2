package com.callazo.purple.editor.platform.api;

import com.callazo.purple.editor.platform.api.localization.LocalizationSettings;

import java.util.Locale;

/**
 * A {@link UserContext} represents a user attached to a client.
 */
public interface UserContext {

    /**
     * The {@link Locale} of the client
     *
     * @return the locale of the user
     */
    Locale getLocale();

    /**
     * A token identifying the location of the client of this {@link UserContext}.
     *
     * @return the location token
     */
    String getLocationToken();

    /**
     * The Localization Settings used in editors.
     *
     * @return The {@link LocalizationSettings} for this {@link UserContext}; the interface defaults if not overridden
     */
    default LocalizationSettings getLocalizationSettings() {
        // Each call builds a new anonymous instance with every interface default, so values are
        // the English separators, 24 hour time and YMD order unless overridden.
        return new LocalizationSettings() {
        };
    }

    /**
     * The server side representation of the {@link PlatformContext}
     *
     * @return the {@link PlatformContext} associated with the server that hosts this driver's editor
     */
    PlatformContext getPlatformContext();

    /**
     * Test for v5 Feature support
     *
     * @param key v5 feature name
     * @param defaultValue value to return if no features are present
     * @return true if the feature is supported for this user context (browser tab)
     */
    boolean isSupportedFeature(String key, boolean defaultValue);
}
