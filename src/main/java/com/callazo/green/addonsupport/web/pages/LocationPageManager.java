/*
 * Registers a page URL under a PagePlacement in four ways, each returning a PagePlacementLocator
 * for the placement, and exposes a set of default placements.
 */
package com.callazo.green.addonsupport.web.pages;

import java.util.Set;
import org.jetbrains.annotations.NotNull;

/**
 * Manages location pages.
 */
public interface LocationPageManager {
    PagePlacementLocator addPage(@NotNull String pageUrl, @NotNull PagePlacement pagePlacement);

    PagePlacementLocator addEmbeddedContent(@NotNull String pageUrl, @NotNull PagePlacement pagePlacement);

    PagePlacementLocator addCompatiblePage(@NotNull String pageUrl, @NotNull PagePlacement pagePlacement);

    PagePlacementLocator addViewPage(@NotNull String pageUrl, @NotNull PagePlacement pagePlacement);

    /**
     * PagePlacement does not override equals, so this Set compares placements by identity.
     */
    Set<PagePlacement> getDefaultPlacements();
}
