/*
 * Produces LocationHelper instances for a given provider. Each one is a new LocationHelperImpl
 * that shares this factory's LocationBuilderFactoryImplFactory and receives the given definition
 * collector.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.helper;

import com.callazo.green.addonsupport.access.location.LocationHelper;
import com.callazo.green.addonsupport.access.location.LocationProvider;
import com.callazo.green.addonsupport.access.location.impl.builder.LocationBuilderFactoryImplFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.collector.ProvidedLocationDefinitionCollector;

public class LocationHelperFactory {

    private LocationBuilderFactoryImplFactory locationBuilderFactoryImplFactory;

    public LocationHelperFactory(LocationBuilderFactoryImplFactory locationBuilderFactoryImplFactory) {
        this.locationBuilderFactoryImplFactory = locationBuilderFactoryImplFactory;
    }

    public LocationHelper create(LocationProvider provider, ProvidedLocationDefinitionCollector locationBuiltNotification) {

        // A new helper is built on every call, and the collector is handed through as it was
        // received.
        return new LocationHelperImpl(locationBuilderFactoryImplFactory, provider, locationBuiltNotification);
    }
}
