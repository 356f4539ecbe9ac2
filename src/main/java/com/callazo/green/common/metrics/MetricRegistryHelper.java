package com.callazo.green.common.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

/**
 * Named Dropwizard metric registries of the process (e.g. "_services" for the service
 * framework, one per add-on), kept in SharedMetricRegistries.
 */
public final class MetricRegistryHelper
{
    /** name of the registry returned by getRegistry() */
    public static final String DEFAULT_REGISTRY = "default";

    /**
     * No instances; every member is static.
     */
    private MetricRegistryHelper()
    {
    }

    public static MetricRegistry getRegistry()
    {
        return getRegistry(DEFAULT_REGISTRY);
    }

    /**
     * @return the registry of that name, made on first use
     */
    public static MetricRegistry getRegistry(String name)
    {
        // Every caller asking for the same name gets the same registry instance within the
        // process.
        return SharedMetricRegistries.getOrCreate(name);
    }

    public static boolean registryExists(String name)
    {
        return SharedMetricRegistries.names().contains(name);
    }

    public static void removeRegistry(String name)
    {
        // After removal, a later getRegistry with this name creates a new, empty registry, and
        // registryExists turns false.
        SharedMetricRegistries.remove(name);
    }
}
