/*
 * Each method takes the TreeBase it works in; only the lookup-string form declares
 * UnresolvableException.
 */
package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

/**
 * Helper operations shared by the system trees.
 */
public interface ITreeBaseHelper {
    Location fromLookup(@NotNull TreeBase tree, @NotNull String lookupString) throws UnresolvableException;

    Location fromGQL(@NotNull TreeBase tree, @NotNull String gql);

    Location convertToTree(@NotNull TreeBase tree, @NotNull Location location);
}
