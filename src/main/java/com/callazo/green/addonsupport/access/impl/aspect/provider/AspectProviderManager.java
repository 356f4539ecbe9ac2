/*
 * Holds one class-wide list of aspect providers, fetched once from the extension manager under the
 * "aspect-provider" key when the class initialises, and returns that same list on every call.
 */
package com.callazo.green.addonsupport.access.impl.aspect.provider;

import com.callazo.green.addonsupport.access.aspect.provider.AspectProvider;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;

public class AspectProviderManager {
    private final static ExtensionProviderList<AspectProvider> providers = ExtensionManager.getProviderList("aspect-provider", AspectProvider.class);

    public static ExtensionProviderList<AspectProvider> getProviders() {
        return providers;
    }

}
