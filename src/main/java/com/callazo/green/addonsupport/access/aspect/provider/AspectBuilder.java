package com.callazo.green.addonsupport.access.aspect.provider;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.aspect.provider.resolver.CompositeAspectResolver;
import com.callazo.green.addonsupport.access.aspect.provider.resolver.ThreadedAspectResolver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An interface used to define the Aspects associated with a Location.
 *
 * @param <Builder> Internal detail. Use Builder&lt;?&gt;
 */
public interface AspectBuilder<Builder extends AspectBuilder>
{
    /**
     * Add an Aspect to a Location.
     */
    @NotNull <A extends Aspect, UserDataType> Builder addSimpleAspect(@NotNull Class<A> aspectClass, @NotNull AspectFactory<A, UserDataType> aspectFactory, @Nullable UserDataType userData, boolean isFromField);

    /**
     * Add an Aspect to a Location.
     */
    @NotNull <A extends Aspect, UserDataType> Builder addCompositeAspect(@NotNull Class<A> aspectClass, @NotNull AspectFactory<A, UserDataType> aspectFactory, @NotNull CompositeAspectResolver compositeAspectResolver, @Nullable UserDataType userData, boolean isFromField);

    /**
     * Add an Aspect to a Location.
     */
    @NotNull <A extends Aspect, UserDataType> Builder addThreadedAspect(@NotNull Class<A> aspectClass, @NotNull AspectFactory<A, UserDataType> aspectFactory, @NotNull ThreadedAspectResolver threadedAspectResolver, @Nullable UserDataType userData, boolean isFromField);
}
