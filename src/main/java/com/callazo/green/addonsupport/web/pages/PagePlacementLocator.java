/*
 * Returns the ItemLocators for the action and the tab of a placement added through
 * LocationPageManager.
 */
package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.web.ItemLocator;

/**
 * Locates page placements.
 */
public interface PagePlacementLocator {
    ItemLocator getActionLocator();

    ItemLocator getTabLocator();
}
