/*
 * Resolves an aspect built from other aspects. It asks the add-on's CompositeAspectResolver,
 * passing the deferred aspect manager, the aspect and the stored user data, for the futures of the
 * aspects it depends on, then wraps them with the aspect in a DeferredDependentsFuture. The add-on
 * decides the dependents, and this class only passes them on.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectFuture;
import com.callazo.green.addonsupport.access.aspect.provider.resolver.CompositeAspectResolver;
import com.callazo.green.addonsupport.access.impl.DeferredAspectManagerImpl;
import com.callazo.green.addonsupport.access.location.impl.aspect.resolver.AspectResolver;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.future.DeferredDependentsFuture;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;

/**
 * Resolver of a provided aspect that is built from other aspects: it defers those through the
 * add-on's {@link CompositeAspectResolver}, and the aspect is ready when they all are.
 */
public class CompositeInternalAspectResolver<A extends Aspect, UserDataType> implements AspectResolver<A> {
    @NotNull
    private final CompositeAspectResolver<UserDataType> compositeAspectResolver;
    /**
     * Handed back unchanged to the add-on on each resolve; it is not checked for null.
     */
    private final UserDataType userData;

    public CompositeInternalAspectResolver(@NotNull CompositeAspectResolver<UserDataType> compositeAspectResolver, UserDataType userData) {
        this.compositeAspectResolver = compositeAspectResolver;
        this.userData = userData;
    }

    @Override
    public AspectFuture<A> resolve(DeferredAspectManagerImpl deferredAspectManager, @NotNull A aspect) {
        // The dependents are fetched again on every resolve call and not cached.
        Collection<AspectFuture<? extends Aspect>> dependents = compositeAspectResolver.getDependentAspects(deferredAspectManager, aspect, userData);
        return new DeferredDependentsFuture<>(aspect, dependents);
    }
}
