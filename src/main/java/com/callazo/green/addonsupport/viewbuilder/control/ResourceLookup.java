package com.callazo.green.addonsupport.viewbuilder.control;

import org.jetbrains.annotations.NotNull;

/**
 * Localized text lookup used by validators, editors and property matches to produce user-facing
 * messages.
 */
public interface ResourceLookup
{
    /**
     * Looks up a resource for the current Locale within the current bundle for a given key.
     * @param resourceKey
     * @return value associated with the key
     * @throws java.util.MissingResourceException if the entry is not found in ANY of the bundle
     */
    @NotNull
    String lookupText(@NotNull String resourceKey);

}
