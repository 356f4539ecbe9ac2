package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

/**
 * One tree of the system (geographic, network or groups) and the locations in it.
 */
public interface Tree {
    @NotNull
    Location getRoot();

    @NotNull
    Location resolve(@NotNull String lookup) throws UnresolvableException;

    /**
     * Finds the location in this tree that corresponds to one from another tree.
     */
    @NotNull
    Location resolve(@NotNull Location otherTree) throws UnresolvableException;

    @NotNull
    SystemTree getType();
}
