/*
 * Registers aspects for a location by forwarding each call to a wrapped AspectResolverMapBuilder,
 * then returning itself so calls can be chained. The kind of aspect decides which builder method
 * is used: simple aspects go to put with no resolver, composite aspects go to putFastResolver, and
 * threaded aspects go to putSlowResolver. Equality, hash code and string form are computed by
 * reflection over the single builder field.
 */
package com.callazo.green.addonsupport.access.location.impl.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.aspect.provider.AspectBuilder;
import com.callazo.green.addonsupport.access.aspect.provider.AspectFactory;
import com.callazo.green.addonsupport.access.aspect.provider.resolver.CompositeAspectResolver;
import com.callazo.green.addonsupport.access.aspect.provider.resolver.ThreadedAspectResolver;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.builder.AspectResolverMapBuilder;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AspectBuilderImpl implements AspectBuilder<AspectBuilder> {
    /**
     * This is the only state. Every add call writes into it, so two instances wrapping the same
     * map builder register into the same place.
     */
    @NotNull
    private final AspectResolverMapBuilder aspectResolverMapBuilder;

    public AspectBuilderImpl(@NotNull AspectResolverMapBuilder aspectResolverMapBuilder) {
        this.aspectResolverMapBuilder = aspectResolverMapBuilder;
    }

    @NotNull
    @Override
    public <A extends Aspect, UserDataType> AspectBuilder addSimpleAspect(@NotNull Class<A> aspectClass, @NotNull AspectFactory<A, UserDataType> aspectFactory, @Nullable UserDataType userData, boolean isWritable) {
        // Forwards the class, factory, user data and writable flag unchanged, with no resolver
        // attached.
        aspectResolverMapBuilder.put(aspectClass, aspectFactory, userData, isWritable);
        return this;
    }

    @NotNull
    @Override
    public <A extends Aspect, UserDataType> AspectBuilder addCompositeAspect(@NotNull Class<A> aspectClass, @NotNull AspectFactory<A, UserDataType> aspectFactory, @NotNull CompositeAspectResolver compositeAspectResolver, @Nullable UserDataType userData, boolean isWritable) {
        // A composite resolver is stored through the fast-resolver entry point of the map builder.
        aspectResolverMapBuilder.putFastResolver(aspectClass, aspectFactory, compositeAspectResolver, userData, isWritable);
        return this;
    }

    @NotNull
    @Override
    public <A extends Aspect, UserDataType> AspectBuilder addThreadedAspect(@NotNull Class<A> aspectClass, @NotNull AspectFactory<A, UserDataType> aspectFactory, @NotNull ThreadedAspectResolver threadedAspectResolver, @Nullable UserDataType userData, boolean isWritable) {
        // A threaded resolver is stored through the slow-resolver entry point of the map builder.
        aspectResolverMapBuilder.putSlowResolver(aspectClass, aspectFactory, threadedAspectResolver, userData, isWritable);
        return this;
    }

    @Override
    public boolean equals(Object that) {
        // Two instances are equal when their aspectResolverMapBuilder fields compare equal, since
        // that is the only non-static field that reflection sees.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
