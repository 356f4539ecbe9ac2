/*
 * Makes ProvidedAspectHandler instances that all share one provider list, one fault logger and one
 * resolver-map builder factory. Each call supplies only the location and the resolver map, which
 * differ from handler to handler.
 */
package com.callazo.green.addonsupport.access.impl.aspect.provider;

import com.callazo.green.addonsupport.access.aspect.provider.AspectProvider;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.AspectResolverMap;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.builder.AspectResolverMapBuilderFactory;
import com.callazo.green.addonsupport.access.logging.AddonFaultLogger;
import com.callazo.green.directaccess.LocationInternal;
import com.callazo.green.extensionsupport.ExtensionProviderList;

public class ProvidedAspectHandlerFactory {
    private ExtensionProviderList<AspectProvider> providersList;
    private AddonFaultLogger<AspectProvider> addonFaultLogger;
    private AspectResolverMapBuilderFactory<AspectProvider> aspectResolverMapBuilderFactory;

    public ProvidedAspectHandlerFactory(ExtensionProviderList<AspectProvider> providersList,
                                        AddonFaultLogger<AspectProvider> addonFaultLogger,
                                        AspectResolverMapBuilderFactory<AspectProvider> aspectResolverMapBuilderFactory) {
        this.providersList = providersList;
        this.addonFaultLogger = addonFaultLogger;
        this.aspectResolverMapBuilderFactory = aspectResolverMapBuilderFactory;
    }

    /**
     * Returns a new handler on every call and caches nothing. Two calls with the same location and
     * map give distinct objects that still compare equal under the handler's reflective equals.
     */
    public ProvidedAspectHandler create(LocationInternal location, AspectResolverMap aspectResolverMap) {
        return new ProvidedAspectHandler(providersList, addonFaultLogger, location, aspectResolverMap, aspectResolverMapBuilderFactory);
    }
}
