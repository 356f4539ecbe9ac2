/*
 * Collects pages from add-on providers for one location and adds them to that location's
 * ActionSet. addExtentionLocationPages first gathers the placements already present in the action
 * set as default pages. Then, inside a read action on the user's system connection, it picks
 * configuration-item providers when the location has an owner and ordinary location page providers
 * otherwise. Each eligible provider gets a fresh context whose page manager turns the URLs it adds
 * into facets in the action set. Driver pages are added afterwards through the same kind of page
 * manager, and a failure in one provider is logged against that provider without stopping the
 * others.
 */
package com.callazo.green.web.actionset.addons;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.ReadAction;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.web.ConfigLocationManagerFactory;
import com.callazo.green.addonsupport.web.UserContext;
import com.callazo.green.addonsupport.web.UserContextFactory;
import com.callazo.green.addonsupport.web.pages.ConfigLocationPageProvider;
import com.callazo.green.addonsupport.web.pages.LocationPageContext;
import com.callazo.green.addonsupport.web.pages.LocationPageManager;
import com.callazo.green.addonsupport.web.pages.LocationPageProvider;
import com.callazo.green.addonsupport.web.pages.PageAction;
import com.callazo.green.addonsupport.web.pages.PageCategory;
import com.callazo.green.addonsupport.web.pages.PageInstance;
import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.addonsupport.web.pages.PageTab;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageAction;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageCategory;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageInstance;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageTab;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.directaccess.LocationReference;
import com.callazo.green.driversupport.data.impl.DriverAppManager;
import com.callazo.green.driversupport.data.impl.DriverExtension;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.extensionsupport.ExtensionProviderLogger;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionLocation;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.ActionSetFactory;
import com.callazo.green.web.actionset.Facet;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** A class to handle getting pages from add-ons and adding them to the {@link ActionSet} of a location.
 */
public class LocationPageExtensionManager {
    /**
     * Looked up once for the class by this key and shared by every instance; getPageProviders
     * returns it unless overridden.
     */
    private static final ExtensionProviderList<LocationPageProvider> providers = ExtensionManager.getProviderList("location-page-provider", LocationPageProvider.class);

    /** Add all pages from locations provider for the given location to the supplied {@link ActionSet}
     * @param location the location from which information on appropriate pages is to be extracted
     * @param actionSet the ActionSet to which the pages get associated
     */
    public void addExtentionLocationPages(final CoreNode location, final ActionSet actionSet) {

        final ActionLocation actionLocation = new ActionLocation(location);
        final UserContext userContext = getUserContext(actionLocation);
        final Operator operator = userContext.getOperator();

        // Any exception from the read action or from adding driver pages ends up here and stops
        // the remaining work for this location.
        try {
        final SystemConnection userSystemConnection = userContext.getUserSystemConnection();

        userSystemConnection.runReadAction(new ReadAction() {
            @Override
            public void execute(@NotNull SystemAccess systemAccess) throws Exception {
                
                try {
                    // Computed once before any provider runs and shared by all of them, so every
                    // provider sees the same placements, not pages added by earlier providers.
                    Set<PagePlacement> defaultPages = getDefaultPages(actionLocation, actionSet);
                    String owner = actionLocation.getOwner();
                    // A non-null owner marks a configuration item: no Location is resolved, and
                    // only the provider whose extension name equals the owner runs.
                    boolean configItem = owner != null;
                    Location accessLocation = null;
                    if (!configItem) {
                        LocationReference locationReference = actionLocation.getLocationReference();
                        // If the reference cannot be resolved, the UnresolvableException caught
                        // below skips every provider for this location without logging.
                        accessLocation = locationReference.resolve(systemAccess);
                    }

                    ExtensionProviderList<? extends LocationPageProvider> locationPageProviders = getLocationPageProviders(configItem);

                    updateLocationForEveryProvider(defaultPages, accessLocation, operator, actionSet, locationPageProviders, owner);
                } catch (UnresolvableException ignored) {
                }

            }
        });

        // See if we have to add driver specific pages.
        addDriverPages(location, actionSet);

        } catch (Exception e) {
            // ZombieException is dropped silently; every other exception is logged as a fault.
            if (!(e instanceof CoreDataSession.ZombieException))
                CJProduct.logFault("Failed to load pages from add-ons", e);
        }
    }

    /**
     * Runs outside the read action and builds its default pages again from the current action set
     * rather than reusing the providers' set.
     */
    private void addDriverPages(CoreNode location, ActionSet actionSet) {
        Set<PagePlacement> defaultPages = getDefaultPages(new ActionLocation(location), actionSet);

        DriverAppManager driverAppManager = DriverAppManager.singleton;
        DriverExtension driverExtension = driverAppManager.getDriverExtension(location);
        // Only locations with a driver extension get driver pages, and the facets are then built
        // from that driver extension's name and private directory.
        if (driverExtension != null) {
            ActionSetFactory factory = new ActionSetFactory(actionSet);
            AddonFacetFactory AddonFacetFactory = getUrlCreatorFactory(actionSet.getLocationPath(), driverExtension);
            LocationPageManager locationPageManager = new LocationPageManagerImpl(defaultPages, factory, AddonFacetFactory);

                // Unlike provider calls, a failure here is not caught per extension and reaches
                // the outer handler in addExtentionLocationPages.
                driverAppManager.provideDriverPages(location, driverExtension, locationPageManager);
        }
    }

    /**
     * Configuration items draw on the config provider list; all other locations draw on the static
     * location page provider list.
     */
    private ExtensionProviderList<? extends LocationPageProvider> getLocationPageProviders(boolean configItem) {
        ExtensionProviderList<? extends LocationPageProvider> locationPageProviders;
        if (configItem)
            locationPageProviders = getConfigPageProviders();
        else
            locationPageProviders = getPageProviders();
        return locationPageProviders;
    }

    protected void updateLocationForEveryProvider(Set<PagePlacement> defaultPages, Location location, Operator operator, ActionSet actionSet, ExtensionProviderList<? extends LocationPageProvider> locationPageProviders, String owner) {
        for (LocationPageProvider provider : locationPageProviders) {
            Extension providerExtension = locationPageProviders.getProviderExtension(provider);
            //if there is an owner and it doesn't match the provider name, then skip
            if (owner == null || owner.equals(providerExtension.getName())) {
                // Each provider gets its own factory and facet factory, so its facets carry that
                // provider's extension name and private directory.
                ActionSetFactory factory = new ActionSetFactory(actionSet);

                AddonFacetFactory AddonFacetFactory = getUrlCreatorFactory(actionSet.getLocationPath(), providerExtension);
                LocationPageManager locationPageManager = new LocationPageManagerImpl(defaultPages, factory, AddonFacetFactory);

                // For configuration items the location is null, so a provider calling getLocation
                // there gets UnsupportedOperationException.
                LocationPageContext locationPageContext = new LocationPageContextImpl(location, operator, locationPageManager);

                updateLocationForProvider(locationPageContext, provider);
            }
        }
    }

    private AddonFacetFactory getUrlCreatorFactory(String locationPath, Extension providerExtension) {
        return new AddonFacetFactory(locationPath, providerExtension);
    }

    private void updateLocationForProvider(LocationPageContext locationPageContext, LocationPageProvider locationPageProvider) {
        try {
            locationPageProvider.updateLocationPages(locationPageContext);
        } catch (Throwable e) {
            ExtensionProviderLogger extensionProviderLogger = ExtensionProviderLogger.getForProvider(locationPageProvider);
            extensionProviderLogger.println("Error getting pages from extension", e);
        }
    }

    /**
     * Protected so the session lookup can be replaced, for example to supply a different
     * UserContext.
     */
    protected UserContext getUserContext(ActionLocation actionLocation) {
        return UserContextFactory.create(actionLocation.getUserSession());
    }

    protected ExtensionProviderList<LocationPageProvider> getPageProviders() {
        return providers;
    }

    /**
     * Obtained through the factory on every call, whereas ordinary providers come from the static
     * list.
     */
    protected ExtensionProviderList<ConfigLocationPageProvider> getConfigPageProviders() {
        return ConfigLocationManagerFactory.create().getList();
    }

    /**
     * Walks action, category, instance and facet in turn and turns each facet into a placement;
     * the LinkedHashSet keeps first-seen order and drops duplicates as PagePlacement equality
     * defines them.
     */
    protected Set<PagePlacement> getDefaultPages(ActionLocation location, ActionSet actionSet) {

        Set<PagePlacement> pages = new LinkedHashSet<PagePlacement>();

        List<Action> actions = actionSet.getActions(location);
        for (Action action : actions) {
            List<ActionCategory> actionCategories = action.getActionCategories(location);
            for (ActionCategory actionCategory : actionCategories) {
                List<ActionInstance> actionInstances = actionCategory.getActionInstances(location);
                for (ActionInstance actionInstance : actionInstances) {
                    Iterable<Facet> facets = actionInstance.getFacets(location);
                    for (Facet facet : facets) {
                        pages.add(createPageFromFacet(facet));
                    }
                }
            }
        }
        return pages;
    }

    /**
     * Rebuilds the placement by climbing from the facet through its parent instance, category and
     * action; each parent must be non-null.
     */
    private PagePlacement createPageFromFacet(Facet facet) {
        PageTab tab = new SimplePageTab(facet.getName(), facet.getDisplayName(), facet.getHoverText());
        ActionInstance aInst = facet.getParentActionInstance();
        PageInstance instance = new SimplePageInstance(aInst.getName(), aInst.getDisplayName());
        ActionCategory aCat = aInst.getParentActionCategory();
        PageCategory category = new SimplePageCategory(aCat.getName(), aCat.getDisplayName());
        Action act = aCat.getParentAction();
        PageAction action = new SimplePageAction(act.getName(), act.getDisplayName(), act.getHoverText());
        return new PagePlacement(tab, instance, category, action);
    }
}
