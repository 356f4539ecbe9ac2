/*
 * Gives one location provider the means to create locations. The constructor builds a single
 * builder factory for Object data, tied to that provider and to the notification. Each
 * createLocation call is passed to that factory. In the child-providing round, the notification is
 * the round's collector, so every location built through this helper lands there.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.helper;

import com.callazo.green.addonsupport.access.location.LocationBuilder;
import com.callazo.green.addonsupport.access.location.LocationHelper;
import com.callazo.green.addonsupport.access.location.LocationProvider;
import com.callazo.green.addonsupport.access.location.impl.builder.LocationBuilderFactoryImpl;
import com.callazo.green.addonsupport.access.location.impl.builder.LocationBuilderFactoryImplFactory;
import com.callazo.green.addonsupport.access.location.impl.builder.LocationBuiltNotification;
import org.jetbrains.annotations.NotNull;

/**
 * The {@link LocationHelper} handed to a location provider: the locations it creates are reported
 * to the collector of the current round.
 */
public class LocationHelperImpl implements LocationHelper {
    @NotNull
    private final LocationBuilderFactoryImpl<Object> builderFactory;

    public LocationHelperImpl(@NotNull LocationBuilderFactoryImplFactory locationBuilderFactoryImplFactory, @NotNull LocationProvider provider,
                              @NotNull LocationBuiltNotification locationBuiltNotification) {
        // The factory is made once per helper, so all locations created through one helper share
        // the same provider and the same notification target.
        this.builderFactory = locationBuilderFactoryImplFactory.createForObjectData(provider, locationBuiltNotification);
    }

    @Override
    @NotNull
    public LocationBuilder<Object> createLocation(@NotNull String key) {
        return builderFactory.createLocation(key);
    }
}
