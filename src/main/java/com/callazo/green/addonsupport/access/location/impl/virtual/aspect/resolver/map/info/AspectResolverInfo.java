/*
 * Holds how one aspect type is resolved: its resolver, an optional factory, optional user data and
 * whether the aspect may be written. There are no setters, so values stay as they were at
 * construction.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.info;

import com.callazo.green.addonsupport.access.aspect.provider.AspectFactory;
import com.callazo.green.addonsupport.access.location.impl.aspect.resolver.AspectResolver;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AspectResolverInfo {
    @NotNull
    private AspectResolver aspectResolver;
    /**
     * When built by AspectResolverInfoFactory, this is either null or the fault-reporting wrapper
     * around the caller's factory, never the raw factory.
     */
    @Nullable
    private AspectFactory aspectFactory;
    @Nullable
    private Object userData;
    private boolean isWritable;

    public AspectResolverInfo(@NotNull AspectResolver aspectResolver, @Nullable AspectFactory aspectFactory, @Nullable Object userData, boolean isWritable) {
        this.aspectResolver = aspectResolver;
        this.aspectFactory = aspectFactory;
        this.userData = userData;
        this.isWritable = isWritable;
    }

    @Nullable
    public Object getUserData() {
        return userData;
    }

    @NotNull
    public AspectResolver getAspectResolver() {
        return aspectResolver;
    }

    @Nullable
    public AspectFactory getAspectFactory() {
        return aspectFactory;
    }

    public boolean isWritable() {
        return isWritable;
    }

    /**
     * Equality is reflection-based, so two infos are equal only when all four fields match, and
     * the factory is compared through its own equals.
     */
    @Override
    public boolean equals(final Object that) {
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
