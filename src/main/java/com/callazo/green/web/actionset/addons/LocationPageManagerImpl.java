/*
 * Lets a provider add pages to a location. Each add method picks the kind of facet to build from
 * the URL and placement, then a shared helper chains the facet into the action set and returns a
 * locator for it. When time machine mode is active, the helper leaves only view pages and
 * timelapse-compatible pages visible. The default placements are exposed read-only.
 */
package com.callazo.green.web.actionset.addons;

import com.callazo.green.addonsupport.web.pages.LocationPageManager;
import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.addonsupport.web.pages.PagePlacementLocator;
import com.callazo.green.web.actionset.ActionSetFactory;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.actionset.sorting.PagePlacementLocatorImpl;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class LocationPageManagerImpl implements LocationPageManager {
    Set<PagePlacement> defaultPages;
    AddonFacetFactory addonFacetFactory;
    ActionSetFactory factory;


    public LocationPageManagerImpl(Set<PagePlacement> defaultPages,
                                   ActionSetFactory factory,
                                   AddonFacetFactory urlCreators){
        this.defaultPages = defaultPages;
        this.factory = factory;
        this.addonFacetFactory = urlCreators;
    }

    @NotNull
    @Override
    public PagePlacementLocator addPage(@NotNull String pageUrl, @NotNull PagePlacement pagePlacement) {
        // A plain page uses the incompatible facet and is hidden while time machine mode is
        // active.
        return addPage(addonFacetFactory.createIncompatible(pageUrl, pagePlacement), pagePlacement, false);
    }

    @NotNull
    @Override
    public PagePlacementLocator addEmbeddedContent(@NotNull String pageUrl, @NotNull PagePlacement pagePlacement) {
        return addPage(addonFacetFactory.createEmbedded(pageUrl, pagePlacement), pagePlacement, false);
    }

    @NotNull
    @Override
    public PagePlacementLocator addCompatiblePage(@NotNull String pageUrl, @NotNull PagePlacement pagePlacement) {
        return addPage(addonFacetFactory.createCompatible(pageUrl, pagePlacement), pagePlacement, false);
    }

    @NotNull
    @Override
    public PagePlacementLocator addViewPage(@NotNull String pageUrl, @NotNull PagePlacement pagePlacement) {
        return addPage(addonFacetFactory.createView(pageUrl, pagePlacement), pagePlacement, true);
    }

    /**
     * Builds the same compatible facet as addCompatiblePage; the only difference is that it stays
     * visible under time machine mode.
     */
    public PagePlacementLocator addTimelapseCompatiblePage(@NotNull String pageUrl, @NotNull PagePlacement pagePlacement){
        return addPage(addonFacetFactory.createCompatible(pageUrl, pagePlacement), pagePlacement, true);
    }


    /**
     * Example: with time machine mode active, addCompatiblePage passes false, so setHidden(true)
     * hides the page, while addViewPage passes true and the page stays visible. When the mode is
     * inactive, the hidden flag is left untouched.
     */
    private PagePlacementLocator addPage(Facet facet, PagePlacement pagePlacement, boolean showInTimelapse){
        // The facet is chained into the action set before its visibility is set, so getActionInfo
        // is only called on a facet that is already placed.
        factory.createActionChain(facet, pagePlacement);

        if(factory.isTimeMachineActive()){
            facet.getActionInfo().setHidden(!showInTimelapse);
        }

        return new PagePlacementLocatorImpl(facet);
    }

    @NotNull
    @Override
    public Set<PagePlacement> getDefaultPlacements() {
        // A read-only view over the caller's set, so later changes to that set still show through.
        return Collections.unmodifiableSet(defaultPages);
    }
}
