package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies localized text for a control definition.
 */
public interface ResourcePack {
    /**
     * Lookup the passed in key based on the passed in Locale.
     * @param key
     * @param locale
     * @return the Locale specific string that matches the key. null if the string was not found.
     */
    @Nullable
    String lookupText(@NotNull String key, @NotNull Locale locale);

}
