package com.callazo.green.addonsupport.access.location.impl.virtual.children;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.PrivilegeTester;
import com.callazo.green.addonsupport.access.location.LocationHelper;
import com.callazo.green.addonsupport.access.location.LocationProvider;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.collector.ProvidedLocationDefinitionCollector;
import com.callazo.green.addonsupport.access.location.impl.virtual.helper.LocationHelperFactory;
import com.callazo.green.addonsupport.access.logging.AddonFaultLogger;
import org.jetbrains.annotations.NotNull;

/**
 * Creates the handlers that ask one location provider for the children of a location. A provider
 * that fails is reported in the fault log of its add-on and contributes no children.
 */
public class LocationProviderChildrenHandlerFactory {
    @NotNull
    private final LocationHelperFactory locationHelperFactory;
    @NotNull
    private final AddonFaultLogger<LocationProvider> addonFaultLogger;

    public LocationProviderChildrenHandlerFactory(@NotNull LocationHelperFactory locationHelperFactory,
                                                  @NotNull AddonFaultLogger<LocationProvider> addonFaultLogger) {
        this.locationHelperFactory = locationHelperFactory;
        this.addonFaultLogger = addonFaultLogger;
    }

    /**
     * @param provider  the provider to ask
     * @param collector receives the definitions of the locations the provider builds
     * @return the handler
     */
    @NotNull
    public ChildrenHandler create(@NotNull LocationProvider provider, @NotNull ProvidedLocationDefinitionCollector collector) {
        // A new helper is made for each handler from this provider and this collector, so what the
        // provider builds is reported to the collector of the current round.
        return new ChildrenHandler(provider, locationHelperFactory.create(provider, collector));
    }

    /**
     * Asks one provider for the children of a location.
     */
    public class ChildrenHandler {
        @NotNull
        private final LocationProvider provider;
        @NotNull
        private final LocationHelper locationHelper;

        /**
         * Package-private and an inner class: handlers are made only through create() on a factory
         * instance.
         */
        ChildrenHandler(@NotNull LocationProvider provider, @NotNull LocationHelper locationHelper) {
            this.provider = provider;
            this.locationHelper = locationHelper;
        }

        /**
         * @param parent          the location the provider is to add children to
         * @param privilegeTester the privileges of the operator at that location
         */
        public void provideChildren(@NotNull Location parent, @NotNull PrivilegeTester privilegeTester) {
            try {
                provider.provideChildren(parent, locationHelper, privilegeTester);
            } catch (Throwable t) {
                addonFaultLogger.reportError(provider, t);
            }
        }
    }
}
