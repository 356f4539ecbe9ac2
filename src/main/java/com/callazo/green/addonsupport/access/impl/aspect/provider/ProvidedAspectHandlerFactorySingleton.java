/*
 * Builds one shared ProvidedAspectHandlerFactory when the class initialises, using the list held
 * by AspectProviderManager. The accessor returns that same factory every time.
 */
package com.callazo.green.addonsupport.access.impl.aspect.provider;

import com.callazo.green.addonsupport.access.aspect.provider.AspectProvider;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.builder.AspectResolverMapBuilderFactory;
import com.callazo.green.addonsupport.access.logging.AddonFaultLogger;
import com.callazo.green.extensionsupport.ExtensionProviderList;

public class ProvidedAspectHandlerFactorySingleton {

    /**
     * Initialising this field also forces AspectProviderManager to load, so the provider list is
     * fetched no later than here.
     */
    private static ProvidedAspectHandlerFactory providedAspectHandlerFactory =
            create(AspectProviderManager.getProviders());

    /**
     * One fault logger is built over the providers and given both to the builder factory and to
     * the handler factory. Faults from either path therefore reach the same logger.
     */
    private static ProvidedAspectHandlerFactory create(ExtensionProviderList<AspectProvider> providers) {
        AddonFaultLogger<AspectProvider> addonFaultLogger = new AddonFaultLogger<AspectProvider>(providers);
        AspectResolverMapBuilderFactory<AspectProvider> aspectResolverMapBuilderFactory =
                new AspectResolverMapBuilderFactory<AspectProvider>(addonFaultLogger);

        return new ProvidedAspectHandlerFactory(providers, addonFaultLogger, aspectResolverMapBuilderFactory);
    }

    public static ProvidedAspectHandlerFactory getProvidedAspectHandlerFactory() {
        return providedAspectHandlerFactory;
    }
}
