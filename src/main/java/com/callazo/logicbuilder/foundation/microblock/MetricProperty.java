/*
 * Pairs a property path with a default value string for metric use. Both are set at construction
 * and can only be read afterwards.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Path;

public class MetricProperty
{
    private Path propertyPath;
    private String metricDefaultValue;

    public MetricProperty(Path propertyPath, String metricDefaultValue)
    {
        this.propertyPath = propertyPath;
        this.metricDefaultValue = metricDefaultValue;
    }

    public String getMetricDefaultValue()
    {
        return metricDefaultValue;
    }

    public Path getPropertyPath()
    {
        return propertyPath;
    }
}
