package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.builder;

import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.AspectResolverMap;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.info.AspectResolverInfoFactory;
import com.callazo.green.addonsupport.access.logging.AddonFaultLogger;

/**
 * This creates a new AspectResolverMapBuilder.
 * @param <Provider> the AddonProvider type
 */
public class AspectResolverMapBuilderFactory<Provider> {

    private AddonFaultLogger<Provider> addonFaultLogger;

    /**
     * The logger is shared by every builder this factory creates.
     */
    public AspectResolverMapBuilderFactory(AddonFaultLogger<Provider> addonFaultLogger) {
        this.addonFaultLogger = addonFaultLogger;
    }

    /**
     * Creates the AspectResolverMapBuilder around the given aspectResolverMap.
     *
     * @param provider the provider the resolver infos are created for.
     * @param aspectResolverMap the map to build the builder on.
     */
    public AspectResolverMapBuilder<Provider> create(final Provider provider, final AspectResolverMap aspectResolverMap) {
        // A new info factory is made on every call, binding this provider and the shared logger to
        // the resolver info entries created for it.
        AspectResolverInfoFactory<Provider> aspectResolverInfoFactory = new AspectResolverInfoFactory<>(provider,
                addonFaultLogger);
        // The builder fills the caller's map in place, so the caller keeps the same reference.
        return new AspectResolverMapBuilder<>(aspectResolverMap, aspectResolverInfoFactory);
    }

}
