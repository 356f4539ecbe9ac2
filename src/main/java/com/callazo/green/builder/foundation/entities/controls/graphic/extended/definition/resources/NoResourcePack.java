package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The resource pack of a control definition that names no resources: every lookup finds nothing.
 */
public class NoResourcePack implements ResourcePack {
    @Override
    @Nullable
    public String lookupText(@NotNull String key, @NotNull Locale locale) {
        // Always null. ResourceLookupAdapter then shows the key itself.
        return null;
    }

    @Override
    public boolean equals(Object that) {
        // All instances are equal, and the hash code is the same for all of them to match.
        return that instanceof NoResourcePack;
    }

    @Override
    public int hashCode() {
        return NoResourcePack.class.hashCode();
    }
}
