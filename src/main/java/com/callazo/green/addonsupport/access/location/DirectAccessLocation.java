/*
 * Declares a location view that, beyond LocationInternal, lets callers look up the aspect resolver
 * and aspect factory for a given aspect class, ask whether that aspect class may be written, and
 * reach the location's Context.
 */
package com.callazo.green.addonsupport.access.location;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.aspect.provider.AspectFactory;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.location.impl.aspect.resolver.AspectResolver;
import com.callazo.green.directaccess.LocationInternal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DirectAccessLocations allow access to internal infrastructure to locations.
 */
public interface DirectAccessLocation extends LocationInternal {
    /**
     * May return null, so callers must check before resolving; getAspectFactory below has the same
     * nullable contract.
     */
    @Nullable
    <T extends Aspect> AspectResolver<T> getAspectResolver(@NotNull Class<T> aspectClass);

    @Nullable
    <T extends Aspect> AspectFactory<T, Object> getAspectFactory(@NotNull Class<T> aspectClass);

    <T extends Aspect> boolean isAspectWritable(@NotNull Class<T> aspectClass);

    @NotNull
    Context getContext();
}
