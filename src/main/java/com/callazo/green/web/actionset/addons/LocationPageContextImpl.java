/*
 * Holds the location, operator and page manager that are handed to a location page provider, and
 * returns each one as given. Only the location is checked, because a context built for a
 * configuration item has no location.
 */
package com.callazo.green.web.actionset.addons;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.web.pages.LocationPageContext;
import com.callazo.green.addonsupport.web.pages.LocationPageManager;

import org.jetbrains.annotations.NotNull;

public class LocationPageContextImpl implements LocationPageContext {
    LocationPageManager pageManager;
    Location location;
    Operator operator;

    public LocationPageContextImpl(Location location,
                                   Operator operator,
                                   LocationPageManager pageManager)
    {
        this.location = location;
        this.operator = operator;
        this.pageManager = pageManager;
    }

    @NotNull
    @Override
    public LocationPageManager getLocationPageManager() {
        return pageManager;
    }

    @NotNull
    @Override
    public Location getLocation() {
        // The location is null for configuration items, so the @NotNull contract is kept by
        // throwing instead of returning null.
        if (location == null) {
            throw new UnsupportedOperationException("Location is not available");
        }
        return location;
    }

    @NotNull
    @Override
    public Operator getOperator() {
        return operator;
    }
}
