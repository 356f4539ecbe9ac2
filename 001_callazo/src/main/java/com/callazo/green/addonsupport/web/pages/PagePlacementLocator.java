package com.callazo.green.addonsupport.web.pages;

/**
 * Locates page placements.
 */
public interface PagePlacementLocator {
}
