/*
 * Describes the well-known property named "days-to-keep". Its label is the name, via toString, and
 * it reports true for multiple properties.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class DaysToKeepHistoricalTrendsWellKnownProperty implements WellKnownProperty {
    /**
     * Appends this instance to the list passed in.
     */
    DaysToKeepHistoricalTrendsWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "days-to-keep";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return true;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getDescription() {
        return "Number of days to keep historical trends. GQL Path: trend_log/days_to_keep_historical_trends";
    }
}
