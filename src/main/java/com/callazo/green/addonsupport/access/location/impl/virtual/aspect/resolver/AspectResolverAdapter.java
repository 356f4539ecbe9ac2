/*
 * Base class for AspectResolver implementations that resolve at once. resolve wraps the given
 * aspect in a DeferredSimpleFuture and ignores the deferred aspect manager. Subclasses supply the
 * rest of the AspectResolver contract.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectFuture;
import com.callazo.green.addonsupport.access.impl.DeferredAspectManagerImpl;
import com.callazo.green.addonsupport.access.location.impl.aspect.resolver.AspectResolver;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.future.DeferredSimpleFuture;

import org.jetbrains.annotations.NotNull;

public abstract class AspectResolverAdapter<A extends Aspect> implements AspectResolver<A>
{
    @Override
    public AspectFuture<A> resolve(DeferredAspectManagerImpl mgr, @NotNull A aspect)
    {
        return new DeferredSimpleFuture<>(aspect);
    }
}
