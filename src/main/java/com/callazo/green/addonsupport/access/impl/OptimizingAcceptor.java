package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.Location;

import org.jetbrains.annotations.NotNull;

/**
 * Acceptor with tree level filtering methods, so branches can be skipped instead of visiting every equipment
 * @param <T> The expected type
 */
public interface OptimizingAcceptor<T extends Aspect> extends AspectAcceptor<T>, ChainableAcceptor<T> {
    /**
     * Indicates if the branch at the given location should be traversed or not.
     * @param location Checker for the location/equipment/device
     * @return true to traverse the branch
     */
    boolean shouldEnter(@NotNull Location location);

    /**
     * Whether to descend into children of the given location
     *
     * @param location the location
     * @return true to continue descending
     */
    default boolean shouldDescend(@NotNull Location location) {
        // By default every location's children are descended into.
        return true;
    }
}
