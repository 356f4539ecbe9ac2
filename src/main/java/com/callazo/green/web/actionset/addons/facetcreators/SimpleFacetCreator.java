/*
 * Builds a facet that points straight at the given URL: createFacet first packs the placement's
 * action, category, instance and tab names with the URL into an ActionInfo, then createSimpleFacet
 * labels it with the tab's name, display and hover text. Both steps are protected so subclasses
 * can replace either one, and ViewFacetCreator uses this class for its blank-page fallback.
 */
package com.callazo.green.web.actionset.addons.facetcreators;

import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.addonsupport.web.pages.PageTab;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.SimpleActionInfo;
import com.callazo.green.web.actionset.Facet;

import org.jetbrains.annotations.NotNull;

/**
 * Creates Normal Facets that point directly at the given URL.
 */
public class SimpleFacetCreator implements FacetCreator {

    @NotNull
    public Facet createFacet(@NotNull String url, @NotNull PagePlacement page) {
        ActionInfo actionInfo = createSimpleActionInfo(url, page);
        return createSimpleFacet(actionInfo, page);
    }

    /**
     * The URL is passed unchanged; no relative-URL prefixing happens here, unlike
     * AddonFacetCreator.
     */
    protected ActionInfo createSimpleActionInfo(String url, PagePlacement locationPagePlacement) {
        return new SimpleActionInfo(locationPagePlacement.getAction().getName(),
                locationPagePlacement.getCategory().getName(),
                locationPagePlacement.getInstance().getName(),
                locationPagePlacement.getTab().getName(),
                url.toString(),
                false,
                "lvl5");
    }

    protected Facet createSimpleFacet(ActionInfo actionInfo, PagePlacement page) {
        PageTab tab = page.getTab();
        String name = tab.getName();
        String displayName = tab.getDisplay();
        String hovertext = tab.getHover();
        return new Facet(name, displayName, hovertext, actionInfo);
    }

}
