/*
 * Internal location extensions for core-node backing and aspect lookup.
 */
package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.Location;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal extensions to a Location.
 */
public interface LocationInternal extends Location {
    boolean hasBackingCoreNode();

    @Nullable
    <T extends Aspect> T getAspectIfPresent(@NotNull Class<T> aspectClass);

    /**
     * Searched by LocationExpressionParser to match path factors against aspect class names.
     */
    @NotNull
    Set<Class<? extends Aspect>> getPotentialAspects();
}
