/*
 * Builds the definitions of a location's provided children by running each location provider
 * against it in one round. Each call makes a fresh collector and, when the parent is a
 * DirectAccessLocation, shows providers a parent wrapped around that collector. Each provider gets
 * a handler whose location helper reports built locations into the same collector; a provider that
 * throws is logged by its handler, and the loop goes on. The result is what the collector holds
 * afterwards.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.PrivilegeTester;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.PrivilegeTesterImpl;
import com.callazo.green.addonsupport.access.location.DirectAccessLocation;
import com.callazo.green.addonsupport.access.location.LocationProvider;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocationDefinition;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.LocationProviderChildrenHandlerFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.collector.ProvidedLocationDefinitionCollector;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.collector.ProvidedLocationDefinitionCollectorFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher.endlessloop.ParentLocationToPreventEndlessLoopFactory;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * Asks every location provider for the children of a location. While a provider works, the
 * location it sees answers child queries from what has been provided so far, so a provider that
 * looks at those children does not call itself again.
 */
public class StandardChildVirtualLocationDefinitionFetcher implements ChildVirtualLocationDefinitionFetcher {
    @NotNull
    private final LocationProviderChildrenHandlerFactory childrenHandlerFactory;
    @NotNull
    private final ProvidedLocationDefinitionCollectorFactory collectorFactory;
    @NotNull
    private final ParentLocationToPreventEndlessLoopFactory parentLocationFactory;
    @NotNull
    private final ExtensionProviderList<LocationProvider> providers;

    public StandardChildVirtualLocationDefinitionFetcher(@NotNull LocationProviderChildrenHandlerFactory childrenHandlerFactory,
                                                         @NotNull ProvidedLocationDefinitionCollectorFactory collectorFactory,
                                                         @NotNull ParentLocationToPreventEndlessLoopFactory parentLocationFactory,
                                                         @NotNull ExtensionProviderList<LocationProvider> providers) {
        this.childrenHandlerFactory = childrenHandlerFactory;
        this.collectorFactory = collectorFactory;
        this.parentLocationFactory = parentLocationFactory;
        this.providers = providers;
    }

    @Override
    @NotNull
    public List<VirtualLocationDefinition> getChildDefinitions(@NotNull Context context, @NotNull Location parent) {
        // A new collector per call keeps the definitions of one round apart from any other round.
        ProvidedLocationDefinitionCollector collector = collectorFactory.create();
        // Only a DirectAccessLocation is wrapped; any other parent is handed to providers as it
        // is.
        Location providerParent = parent instanceof DirectAccessLocation
                ? parentLocationFactory.create(collector, (DirectAccessLocation) parent) : parent;
        // Privileges come from the real parent, not the wrapper, and one tester serves all
        // providers.
        PrivilegeTester privilegeTester = PrivilegeTesterImpl.forLocation(parent);
        // All providers share the collector. If A builds x and y and then B builds x, the result
        // is B's x followed by y: the map keeps a key's first position but its newest value.
        for (LocationProvider provider : providers) {
            childrenHandlerFactory.create(provider, collector).provideChildren(providerParent, privilegeTester);
        }
        return collector.getDefinitions();
    }
}
