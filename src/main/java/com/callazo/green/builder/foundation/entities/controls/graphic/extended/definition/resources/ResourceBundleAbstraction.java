/*
 * Lets callers test a lookup for null instead of catching the exception that ResourceBundle throws
 * for a missing key.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps a ResourceBundle so that a missing key gives null instead of an exception.
 */
public class ResourceBundleAbstraction {
    @NotNull
    private final ResourceBundle resourceBundle;

    public ResourceBundleAbstraction(@NotNull ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    @Nullable
    public String getString(@NotNull String key) {
        // Only MissingResourceException becomes null, which covers a key absent from the bundle
        // and its parents; other exceptions from getString still propagate.
        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
