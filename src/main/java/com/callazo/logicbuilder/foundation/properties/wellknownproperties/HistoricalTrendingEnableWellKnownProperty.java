/*
 * Describes the well-known property named "historical-enable", labelled "Historical Trend Enable".
 * It reports true for multiple properties.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class HistoricalTrendingEnableWellKnownProperty implements WellKnownProperty {
    /**
     * Registers itself by appending to the supplied list.
     */
    HistoricalTrendingEnableWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "historical-enable";
    }

    @Override
    public String toString() {
        return "Historical Trend Enable";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Turns on historical trending. GQL Path: trend_log/historical_trending_enable";
    }
}
