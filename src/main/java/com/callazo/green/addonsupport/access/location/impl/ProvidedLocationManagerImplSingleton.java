/*
 * Keeps one process-wide ProvidedLocationManagerImpl, built eagerly when the class is initialized
 * from the providers registered under "location-provider" and the shared aspect handler factory.
 */
package com.callazo.green.addonsupport.access.location.impl;

import com.callazo.green.addonsupport.access.impl.aspect.provider.ProvidedAspectHandlerFactorySingleton;
import com.callazo.green.addonsupport.access.location.LocationProvider;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;

public class ProvidedLocationManagerImplSingleton {
    private static final ExtensionProviderList<LocationProvider> providers = ExtensionManager.getProviderList("location-provider", LocationProvider.class);

    /**
     * Static fields initialize in textual order, so providers must stay declared above this line
     * or it would be passed as null.
     */
    private static ProvidedLocationManagerImpl providedLocationManager = new ProvidedLocationManagerImplFactory().create(providers, ProvidedAspectHandlerFactorySingleton.getProvidedAspectHandlerFactory());


    public static ProvidedLocationManagerImpl getProvidedLocationManager() {
        return providedLocationManager;
    }
}
