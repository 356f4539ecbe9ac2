/*
 * Common contract for turning a page URL and its placement (tab, instance, category, action) into
 * a Facet.
 */
package com.callazo.green.web.actionset.addons.facetcreators;

import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.web.actionset.Facet;

import org.jetbrains.annotations.NotNull;

public interface FacetCreator {
    @NotNull Facet createFacet(@NotNull String url, @NotNull PagePlacement page);
}
