/*
 * Builds AspectResolverInfo values whose factories are wrapped in AspectFactoryCreateWrapper, so
 * each factory handed out reports failures against the provider and fault logger this instance was
 * built with. One instance serves one provider, and create passes the resolver, user data and
 * writable flag through unchanged.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.info;

import com.callazo.green.addonsupport.access.aspect.provider.AspectFactory;
import com.callazo.green.addonsupport.access.location.impl.aspect.resolver.AspectResolver;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.error.AspectFactoryCreateWrapper;
import com.callazo.green.addonsupport.access.logging.AddonFaultLogger;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AspectResolverInfoFactory<Provider> {
    private Provider provider;
    private AddonFaultLogger<Provider> addonFaultLogger;

    public AspectResolverInfoFactory(Provider provider, AddonFaultLogger<Provider> addonFaultLogger) {
        this.provider = provider;
        this.addonFaultLogger = addonFaultLogger;
    }

    public AspectResolverInfo create(@NotNull AspectResolver aspectResolver, @Nullable AspectFactory aspectFactory, @Nullable Object userData, boolean isWritable) {
        final AspectFactory wrappedFactory = wrapAspectFactory(aspectFactory);
        return new AspectResolverInfo(aspectResolver, wrappedFactory, userData, isWritable);
    }

    private AspectFactory wrapAspectFactory(AspectFactory aspectFactory) {
        // A null factory stays null instead of being wrapped, so callers can still tell that no
        // factory was given. A wrapper around null would fail inside every create call, report an
        // error and return null.
        if (aspectFactory == null) {
            return null;
        }
        return new AspectFactoryCreateWrapper<Provider>(aspectFactory, provider, addonFaultLogger);
    }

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
