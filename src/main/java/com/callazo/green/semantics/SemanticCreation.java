/*
 * Shared contract for semantic objects that carry an id, a creator type and a display name chosen
 * by locale.
 */
package com.callazo.green.semantics;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface SemanticCreation {
    @NotNull String getId();

    @NotNull SemanticCreatorType getCreator();

    String getDisplayName(@NotNull Locale locale);
}
