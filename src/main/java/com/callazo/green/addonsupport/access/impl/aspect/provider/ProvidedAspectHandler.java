/*
 * Asks each registered aspect provider to define aspects for one location and sends what it
 * defines into a shared resolver map. The provider list, fault logger, location, map and builder
 * factory are fixed at construction. requestProvidedAspects then walks the list in its iteration
 * order and gives each provider its own builder. A failure in one provider is reported against
 * that provider, and the loop goes on to the next one.
 */
package com.callazo.green.addonsupport.access.impl.aspect.provider;

import com.callazo.green.addonsupport.access.aspect.provider.AspectProvider;
import com.callazo.green.addonsupport.access.impl.PrivilegeTesterImpl;
import com.callazo.green.addonsupport.access.location.impl.aspect.AspectBuilderImpl;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.AspectResolverMap;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.builder.AspectResolverMapBuilder;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.builder.AspectResolverMapBuilderFactory;
import com.callazo.green.addonsupport.access.logging.AddonFaultLogger;
import com.callazo.green.directaccess.LocationInternal;
import com.callazo.green.extensionsupport.ExtensionProviderList;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ProvidedAspectHandler {
    private ExtensionProviderList<AspectProvider> providersList;
    private AddonFaultLogger<AspectProvider> addonFaultLogger;
    private LocationInternal location;
    private AspectResolverMap aspectResolverMap;
    private AspectResolverMapBuilderFactory<AspectProvider> aspectResolverMapBuilderFactory;

    public ProvidedAspectHandler(ExtensionProviderList<AspectProvider> providersList,
                                 AddonFaultLogger<AspectProvider> addonFaultLogger,
                                 LocationInternal location,
                                 AspectResolverMap aspectResolverMap,
                                 AspectResolverMapBuilderFactory<AspectProvider> aspectResolverMapBuilderFactory) {
        this.providersList = providersList;
        this.addonFaultLogger = addonFaultLogger;
        this.location = location;
        this.aspectResolverMap = aspectResolverMap;
        this.aspectResolverMapBuilderFactory = aspectResolverMapBuilderFactory;
    }

    public void requestProvidedAspects() {
        for (AspectProvider provider : providersList) {
            try {
                requestAspectsFromProvider(provider);
            } catch (Throwable e) {
                reportError(provider, e);
            }
        }
    }

    private void requestAspectsFromProvider(AspectProvider provider) {
        // A new builder is made for every provider, bound to that provider and to the shared map.
        // Aspects from different providers therefore go into the same map through separate
        // builders.
        AspectResolverMapBuilder<AspectProvider> aspectResolverMapBuilder = aspectResolverMapBuilderFactory.create(provider, aspectResolverMap);
        // The provider gets three things for the same location: the location itself, an
        // AspectBuilderImpl wrapping this provider's builder, and a privilege tester.
        provider.defineAspects(location, new AspectBuilderImpl(aspectResolverMapBuilder), PrivilegeTesterImpl.forLocation(location));
    }

    private void reportError(AspectProvider provider, Throwable throwable) {
        addonFaultLogger.reportError(provider, throwable);
    }

    @Override
    public boolean equals(Object that) {
        // Equality is computed by reflection over the fields, so two handlers built from the same
        // five arguments compare equal.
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
