/*
 * Bundles the LocationPageManager, Location and Operator that
 * LocationPageProvider.updateLocationPages receives.
 */
package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;

/**
 * The context of a location page.
 */
public interface LocationPageContext {
    LocationPageManager getLocationPageManager();

    Location getLocation();

    Operator getOperator();
}
