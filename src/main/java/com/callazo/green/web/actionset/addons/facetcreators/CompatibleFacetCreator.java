/*
 * Builds facets that link to the addon page itself instead of the wrapper JSP, passing the
 * location path and the placement's action, category, instance and tab names as query parameters;
 * facet building and the redirect flag come unchanged from AddonFacetCreator.
 */
package com.callazo.green.web.actionset.addons.facetcreators;

import com.callazo.green.addonsupport.web.URLBase;
import com.callazo.green.addonsupport.web.pages.PagePlacement;

import org.jetbrains.annotations.NotNull;

/**
 * Creates Facets that forward to "Compatible" Actionsets, passing the location and placement as query parameters
 */
public class CompatibleFacetCreator extends AddonFacetCreator {
    private final String locationPath;

    public CompatibleFacetCreator(String addonName, String locationPath) {
        super(addonName);

        this.locationPath = locationPath;
    }

    @NotNull
    public URLBase createURLBase(@NotNull String url, @NotNull PagePlacement placement) {
        if (isRelativeUrl(url))
            url = '/' + getAddonName() + '/' + url;
        // The possibly addon-prefixed URL is the base itself, so the page receives loc, act, cat,
        // inst and tab directly.
        URLBase redirectUrl = new URLBase(url);
        redirectUrl.addQuery("loc", locationPath);
        redirectUrl.addQuery("act", placement.getAction().getName());
        redirectUrl.addQuery("cat", placement.getCategory().getName());
        redirectUrl.addQuery("inst", placement.getInstance().getName());
        redirectUrl.addQuery("tab", placement.getTab().getName());
        return redirectUrl;
    }

}
