/*
 * Defines the sample-interval trend property role, which allows several properties, and registers
 * itself in the list supplied at construction.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class SampleIntervalWellKnownProperty implements WellKnownProperty
{
    SampleIntervalWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "sample-interval";
    }

    /**
     * The label is the raw lowercase key, so sample-interval sorts among the title-case labels
     * only because the comparison ignores case.
     */
    public String toString()
    {
        return getName();
    }

    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    public String getDescription()
    {
        return "Determines the interval at which a trend is sampled. The smaller the interval, the more often samples are taken.  GQL path: trend_log/log_interval";
    }
}
