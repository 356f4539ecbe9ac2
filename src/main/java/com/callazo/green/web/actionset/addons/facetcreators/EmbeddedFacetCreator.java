/*
 * Builds facets that show an addon page embedded in the lvl5 UI: the URL goes through the same
 * wrapper JSP but with embed=true, and the facet is not marked as a redirect.
 */
package com.callazo.green.web.actionset.addons.facetcreators;

import com.callazo.green.addonsupport.web.URLBase;
import com.callazo.green.addonsupport.web.pages.PagePlacement;

import org.jetbrains.annotations.NotNull;

/**
 * Creates Facets that forward to "Embedded" Actionsets running inside of the lvl5ui
 */
public class EmbeddedFacetCreator extends AddonFacetCreator {

    public EmbeddedFacetCreator(String addonName) {
        super(addonName);
    }

    /**
     * Replaces the parent's true, so AddonFacetCreator.createFacet marks embedded facets as
     * non-redirect.
     */
    @Override
    public boolean isRedirected() {
        return false;
    }

    @NotNull
    public URLBase createURLBase(@NotNull String url, @NotNull PagePlacement placement) {
        if (isRelativeUrl(url))
            url = '/' + getAddonName() + '/' + url;
        URLBase redirectUrl = new URLBase("/_common/lvl5/includes/addons/addon_page_wrapper.jsp");
        redirectUrl.addQuery("url", url);
        redirectUrl.addQuery("embed", "true");
        return redirectUrl;
    }

}
