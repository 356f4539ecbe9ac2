/*
 * Builds a Facet for an addon page by wrapping the page URL in a request to the shared addon page
 * wrapper JSP, so the page renders inside the lvl5 UI. createFacet runs three overridable steps in
 * order: createURLBase turns the raw URL into the wrapper URL, createSimpleActionInfo pairs that
 * URL with the placement's action, category, instance and tab names, and createFacet(ActionInfo,
 * PagePlacement) labels the result. Subclasses change the URL by overriding createURLBase and the
 * redirect flag by overriding isRedirected, which is applied last.
 */
package com.callazo.green.web.actionset.addons.facetcreators;

import com.callazo.green.addonsupport.web.URLBase;
import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.addonsupport.web.pages.PageTab;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.SimpleActionInfo;
import com.callazo.green.web.actionset.Facet;

import org.jetbrains.annotations.NotNull;

/**
 * Creates Facets that forward to an Actionset running inside of the lvl5ui
 */
public class AddonFacetCreator implements FacetCreator {
    private final String addonName;

    public AddonFacetCreator(String addonName) {
        this.addonName = addonName;
    }

    /**
     * Subclasses override this; the base creator marks every facet it builds as a redirect.
     */
    protected boolean isRedirected() {
        return true;
    }

    @NotNull
    public Facet createFacet(@NotNull String url, @NotNull PagePlacement placement) {
        URLBase urlBase = createURLBase(url, placement);
        ActionInfo actionInfo = createSimpleActionInfo(urlBase, placement);
        Facet facet = createFacet(actionInfo, placement);
        facet.setRedirect(isRedirected());
        return facet;
    }

    public URLBase createURLBase(@NotNull String url, @NotNull PagePlacement placment) {
        if (isRelativeUrl(url))
            url = '/' + getAddonName() + '/' + url;
        URLBase redirectUrl = new URLBase("/_common/lvl5/includes/addons/addon_page_wrapper.jsp");
        // The target travels as the url query parameter with embed=false.
        redirectUrl.addQuery("url", url);
        redirectUrl.addQuery("embed", "false");
        return redirectUrl;
    }

    protected ActionInfo createSimpleActionInfo(URLBase url, PagePlacement placement) {
        return new SimpleActionInfo(placement.getAction().getName(),
                placement.getCategory().getName(),
                placement.getInstance().getName(),
                placement.getTab().getName(),
                url.toString(),
                false,
                "lvl5");
    }

    /**
     * Facet labels come from the placement's tab, not from the addon or the URL.
     */
    protected Facet createFacet(ActionInfo actionInfo, PagePlacement page) {
        PageTab tab = page.getTab();
        String name = tab.getName();
        String displayName = tab.getDisplay();
        String hovertext = tab.getHover();
        return new Facet(name, displayName, hovertext, actionInfo);
    }

    protected String getAddonName() {
        return addonName;
    }

    protected boolean isRelativeUrl(String url) {
        return (!url.startsWith("/") && !url.startsWith("http://") && !url.startsWith("https://"));
    }
}
