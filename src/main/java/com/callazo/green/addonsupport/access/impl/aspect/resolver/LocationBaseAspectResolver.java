/*
 * Turns aspects of a database-backed location into AspectFutures. An AspectBase aspect is switched
 * to deferred access and wrapped in a DeferredAspectBaseFuture tied to the change-dbid signal of
 * the location's session; any other aspect goes into a DeferredSimpleFuture. The location feeds
 * both resolve and toString, while the aspect class is used only in toString.
 */
package com.callazo.green.addonsupport.access.impl.aspect.resolver;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectFuture;
import com.callazo.green.addonsupport.access.aspect.impl.AspectBase;
import com.callazo.green.addonsupport.access.impl.DeferredAspectManagerImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.location.impl.aspect.resolver.AspectResolver;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.future.DeferredAspectBaseFuture;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.future.DeferredSimpleFuture;
import org.jetbrains.annotations.NotNull;

/**
 * Resolver of the aspects of a location backed by the system database: the aspect starts reading
 * its field values in the background and is ready once they have arrived.
 */
public class LocationBaseAspectResolver<T extends Aspect> implements AspectResolver<T> {
    @NotNull
    private final LocationBase location;
    @NotNull
    private final Class<T> aspectClass;

    /**
     * Each resolver is bound to one location and one aspect class.
     */
    public LocationBaseAspectResolver(@NotNull LocationBase location, @NotNull Class<T> aspectClass) {
        this.location = location;
        this.aspectClass = aspectClass;
    }

    @Override
    public AspectFuture<T> resolve(DeferredAspectManagerImpl deferredAspectManager, @NotNull T aspect) {
        // Only AspectBase offers deferAccess, so other aspect types get the simple future.
        if (aspect instanceof AspectBase) {
            ((AspectBase) aspect).deferAccess();
            // The signal is taken from the location's context on each call, so the future follows
            // that session's database-id changes.
            return new DeferredAspectBaseFuture<>(aspect, location.getContext().getSession().getChangeDbidSignal());
        }
        return new DeferredSimpleFuture<>(aspect);
    }

    @Override
    public String toString() {
        // Names the aspect class and the location so that a resolver can be told apart in
        // messages.
        return "LocationBaseAspectResolver[" + aspectClass.getName() + " at " + location + "]";
    }
}
