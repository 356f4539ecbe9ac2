/*
 * Creates location builders for one location provider. Each builder gets a fresh DisplayNames but
 * shares this factory's provider, notification target, validator and aspect map builder. The
 * add-on name is read from AddonInfoAbstraction on every createLocation call rather than once at
 * construction. Because the aspect map builder is shared, aspects added through any builder made
 * here end up in the same map.
 */
package com.callazo.green.addonsupport.access.location.impl.builder;

import com.callazo.green.addonsupport.access.location.LocationBuilder;
import com.callazo.green.addonsupport.access.location.LocationBuilderFactory;
import com.callazo.green.addonsupport.access.location.LocationProvider;
import com.callazo.green.addonsupport.access.location.impl.util.AddonInfoAbstraction;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.builder.AspectResolverMapBuilder;
import com.callazo.green.toolscommon.utility.foundation.DisplayNameValidator;

import org.jetbrains.annotations.NotNull;

public class LocationBuilderFactoryImpl<DataType> implements LocationBuilderFactory {
    private LocationProvider locationProvider;
    private LocationBuiltNotification locationBuiltNotification;
    private DisplayNameValidator displayNameValidator;
    private AddonInfoAbstraction addonInfoAbstraction;
    /**
     * Shared by every builder returned from createLocation.
     */
    private AspectResolverMapBuilder aspectResolverMapBuilder;

    public LocationBuilderFactoryImpl(
            LocationProvider locationProvider,
            LocationBuiltNotification locationBuiltNotification,
            DisplayNameValidator displayNameValidator,
            AddonInfoAbstraction addonInfoAbstraction,
            AspectResolverMapBuilder aspectResolverMapBuilder
    ) {
        this.locationProvider = locationProvider;
        this.locationBuiltNotification = locationBuiltNotification;
        this.displayNameValidator = displayNameValidator;
        this.addonInfoAbstraction = addonInfoAbstraction;
        this.aspectResolverMapBuilder = aspectResolverMapBuilder;
    }

    @Override
    @NotNull
    public LocationBuilder<DataType> createLocation(@NotNull String referenceName) {
        // Each call yields a separate builder for names, type, icon and user data, and only the
        // aspect registrations are shared through the passed map builder. The new builder starts
        // as an Area with no user data and no icon.
        return new LocationBuilderImpl<>(
                locationProvider,
                addonInfoAbstraction.getAddOnName(),
                referenceName,
                locationBuiltNotification,
                new DisplayNames(),
                displayNameValidator,
                aspectResolverMapBuilder
        );
    }
}
