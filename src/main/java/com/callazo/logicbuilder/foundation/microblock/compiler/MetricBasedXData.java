/*
 * Holds two fixed X data strings and returns the metric one or the standard one according to the
 * caller's metric flag.
 */
package com.callazo.logicbuilder.foundation.microblock.compiler;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class MetricBasedXData implements XData {
    private String metricXData;
    private String standardXData;

    public MetricBasedXData(final String newMetricXData, final String newStandardXData) {
        metricXData = newMetricXData;
        standardXData = newStandardXData;
    }

    /**
     * The microblock and the value set are not read; true gives the metric text and false the
     * standard text.
     */
    public String getXData(final Microblock microblock, final ValueSetIdentifier valueSetIdentifier, final boolean isMetric) {
        if (isMetric) {
            return metricXData;
        } else {
            return standardXData;
        }
    }

    public String getMetricXData() {
        return metricXData;
    }

    public String getStandardXData() {
        return standardXData;
    }
}
