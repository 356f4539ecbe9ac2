/*
 * Looks up the metrics registry keyed by the add-on's name; each call repeats getAddOnInfo's
 * permission check.
 */
package com.callazo.green.addonsupport;

import com.codahale.metrics.MetricRegistry;
import com.callazo.green.common.metrics.MetricRegistryHelper;

public class AddOnMetrics {

    public static MetricRegistry getMetricRegistry() {
        return MetricRegistryHelper.getRegistry(AddOnInfo.getAddOnInfo().getName());
    }
}
