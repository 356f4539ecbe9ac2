/*
 * Builds the complete object graph behind a ProvidedLocationManagerImpl from a list of location
 * providers and an aspect handler factory. create first makes one fault logger and one location
 * builder factory. It passes both of them to the children-handling branch and only the builder
 * factory to the navigable-manager branch, so the two branches share them. The virtual location
 * factory and the children assistant need each other, and createChildrenAssistant resolves this in
 * two phases. The class has no fields, so every call to create produces a fresh, independent
 * graph.
 */
package com.callazo.green.addonsupport.access.location.impl;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.impl.aspect.provider.ProvidedAspectHandlerFactory;
import com.callazo.green.addonsupport.access.impl.helper.LocationUtilityFactory;
import com.callazo.green.addonsupport.access.location.LocationProvider;
import com.callazo.green.addonsupport.access.location.impl.builder.LocationBuilderFactoryImplFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.NavigableLocationManagerFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.create.CreateCoreNodeLocationBuildHandlerFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.delete.LocationDeleterFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.editor.LocationEditorFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.icon.ProvidedIconFormatterFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.locator.ProvidedNodeLocatorFactory;
import com.callazo.green.addonsupport.access.location.impl.util.AddonInfoAbstraction;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocationFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.VirtualLocationAspectFinderFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.builder.AspectResolverMapBuilderFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.transloader.ClassLoaderComparator;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.transloader.ClassloaderTransloader;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.ChildrenAssistant;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.LocationProviderChildrenHandlerFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.collector.ProvidedLocationDefinitionCollectorFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher.ChildVirtualLocationDefinitionFetcher;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher.StandardChildVirtualLocationDefinitionFetcher;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher.endlessloop.ParentLocationToPreventEndlessLoopFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.helper.LocationHelperFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.locator.VirtualLocationFinderFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.locator.VirtualLocationLookupStringFormatter;
import com.callazo.green.addonsupport.access.logging.AddonFaultLogger;
import com.callazo.green.addonsupport.impl.shared.transcoder.ObjectUnwrapper;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.toolscommon.utility.foundation.DisplayNameValidator;
import com.googlecode.transloader.Transloader;

import org.jetbrains.annotations.NotNull;

public class ProvidedLocationManagerImplFactory {
    /**
     * Order matters: the logger must exist before the builder factory and the children handler
     * factory, which both take it, and factoryFactory must exist before the two branches that
     * receive it.
     */
    public ProvidedLocationManagerImpl create(ExtensionProviderList<LocationProvider> providers, ProvidedAspectHandlerFactory providedAspectHandlerFactory) {
        AddonFaultLogger<LocationProvider> addonFaultLogger = new AddonFaultLogger<>(providers);
        LocationBuilderFactoryImplFactory factoryFactory = getLocationBuilderFactoryImplFactory(addonFaultLogger);

        LocationProviderChildrenHandlerFactory locationProviderChildrenHandlerFactory = createLocationProviderChildrenHandlerFactory(factoryFactory, addonFaultLogger);

        ChildrenAssistant childrenAssistant = createChildrenAssistant(providers, locationProviderChildrenHandlerFactory, providedAspectHandlerFactory);

        NavigableLocationManagerFactory navigableLocationManagerFactory = createNavigableLocationManagerFactory(factoryFactory);

        // The finder factory depends only on a lookup string formatter, so it shares nothing with
        // the rest of the graph.
        VirtualLocationFinderFactory virtualLocationFinderFactory = new VirtualLocationFinderFactory(new VirtualLocationLookupStringFormatter());

        return new ProvidedLocationManagerImpl(childrenAssistant, navigableLocationManagerFactory, virtualLocationFinderFactory);
    }

    @NotNull
    private LocationProviderChildrenHandlerFactory createLocationProviderChildrenHandlerFactory(LocationBuilderFactoryImplFactory factoryFactory, AddonFaultLogger<LocationProvider> addonFaultLogger) {
        // The builder factory reaches the children handlers only through this helper factory.
        LocationHelperFactory locationHelperFactory = new LocationHelperFactory(factoryFactory);

        return new LocationProviderChildrenHandlerFactory(locationHelperFactory, addonFaultLogger);
    }

    @NotNull
    private LocationBuilderFactoryImplFactory getLocationBuilderFactoryImplFactory(AddonFaultLogger<LocationProvider> addonFaultLogger) {
        DisplayNameValidator displayNameValidator = new DisplayNameValidator("Display Name",false);
        // This AddonInfoAbstraction is separate from the one created in
        // createNavigableLocationManagerFactory; the two instances are not shared.
        AddonInfoAbstraction addonInfoAbstraction = new AddonInfoAbstraction();
        // Takes the shared fault logger, so problems met while building aspect resolver maps are
        // reported through the same logger as children handler faults.
        AspectResolverMapBuilderFactory<LocationProvider> aspectResolverMapBuilderFactory = new AspectResolverMapBuilderFactory<>(addonFaultLogger);

        return new LocationBuilderFactoryImplFactory(displayNameValidator, addonInfoAbstraction, aspectResolverMapBuilderFactory);
    }

    @NotNull
    private ChildrenAssistant createChildrenAssistant(ExtensionProviderList<LocationProvider> providers, LocationProviderChildrenHandlerFactory locationProviderChildrenHandlerFactory, ProvidedAspectHandlerFactory providedAspectHandlerFactory) {
        /*
         * virtualLocationFactory and childrenAssistant depend on each other, so virtualLocationFactory is created
         * first and only initialized once childrenAssistant exists.
         */
        VirtualLocationFactory virtualLocationFactory = new VirtualLocationFactory();
        // Here virtualLocationFactory is still uninitialized; this loop-prevention factory and the
        // ChildrenAssistant below receive it in that state, so neither may rely on it being usable
        // until initialize has run.
        ParentLocationToPreventEndlessLoopFactory parentLocationToPreventEndlessLoopFactory = new ParentLocationToPreventEndlessLoopFactory(virtualLocationFactory);
        ProvidedLocationDefinitionCollectorFactory providedLocationDefinitionCollectorFactory = new ProvidedLocationDefinitionCollectorFactory();
        // Gets the raw provider list directly, unlike the navigable branch, which never sees the
        // providers.
        ChildVirtualLocationDefinitionFetcher virtualDefinitionChildrenFinder = new StandardChildVirtualLocationDefinitionFetcher(locationProviderChildrenHandlerFactory,providedLocationDefinitionCollectorFactory,parentLocationToPreventEndlessLoopFactory,providers);
        LocationUtilityFactory locationUtilityFactory = new LocationUtilityFactory();
        ChildrenAssistant childrenAssistant = new ChildrenAssistant(virtualDefinitionChildrenFinder,virtualLocationFactory);
        VirtualLocationAspectFinderFactory virtualLocationAspectFinderFactory = new VirtualLocationAspectFinderFactory(createClassloaderTransloader());


        // Must stay after the ChildrenAssistant constructor, since the assistant is one of its
        // arguments; the utility, aspect finder and aspect handler factories reach
        // virtualLocationFactory only through this call, not through its constructor.
        virtualLocationFactory.initialize(childrenAssistant, locationUtilityFactory, virtualLocationAspectFinderFactory, providedAspectHandlerFactory);

        // The caller gets the same assistant that virtualLocationFactory now holds, so the manager
        // and the virtual locations share one instance.
        return childrenAssistant;
    }

    /**
     * Combines the transloader library's default Transloader with an Aspect unwrapper and a
     * class-loader comparator; the result goes only to the virtual location aspect finder factory.
     */
    @NotNull
    private ClassloaderTransloader<Aspect> createClassloaderTransloader() {
        ObjectUnwrapper<Aspect> objectUnwrapper = new ObjectUnwrapper<>();
        ClassLoaderComparator classLoaderComparator = new ClassLoaderComparator();

        return new ClassloaderTransloader<>(Transloader.DEFAULT, objectUnwrapper, classLoaderComparator);
    }

    @NotNull
    private NavigableLocationManagerFactory createNavigableLocationManagerFactory(LocationBuilderFactoryImplFactory factoryFactory) {
        AddonInfoAbstraction addonInfoAbstraction = new AddonInfoAbstraction();
        // One node locator factory is shared by the deleter and the editor, and one icon formatter
        // factory by the editor and the core node build handler; both take this method's own
        // AddonInfoAbstraction.
        ProvidedNodeLocatorFactory providedNodeLocatorFactory = new ProvidedNodeLocatorFactory(addonInfoAbstraction);
        LocationDeleterFactory locationDeleterFactory = new LocationDeleterFactory(providedNodeLocatorFactory);
        ProvidedIconFormatterFactory providedIconFormatterFactory = new ProvidedIconFormatterFactory(addonInfoAbstraction);
        LocationEditorFactory locationEditorFactory = new LocationEditorFactory(providedNodeLocatorFactory, providedIconFormatterFactory);
        CreateCoreNodeLocationBuildHandlerFactory createCoreNodeLocationBuildHandlerFactory = new CreateCoreNodeLocationBuildHandlerFactory(providedIconFormatterFactory);
        // This is the same factoryFactory that the children branch receives, so both branches use
        // one builder factory carrying the same validator, addon info and aspect resolver map
        // builder factory.
        return new NavigableLocationManagerFactory(factoryFactory,locationDeleterFactory,locationEditorFactory,createCoreNodeLocationBuildHandlerFactory);
    }
}
