package com.callazo.green.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry through which code in one class loader reaches services another class loader offers:
 * the offering side adds a factory under a service name, the using side asks for a runnable by
 * that name. This class must be loaded by a loader both sides share.
 */
public class CrossLoaderAccess
{
    /**
     * A concurrent map, so parts running on different threads can register and look up without a
     * lock.
     */
    private static final ConcurrentHashMap<String, CrossLoaderRunnableFactory> factories =
        new ConcurrentHashMap<String, CrossLoaderRunnableFactory>();

    private CrossLoaderAccess()
    {
    }

    /** Registers (or replaces) the factory of the service. */
    public static void addFactory(String serviceName, CrossLoaderRunnableFactory factory)
    {
        // A later factory under the same name replaces the earlier one.
        factories.put(serviceName, factory);
    }

    public static void removeFactory(String serviceName)
    {
        // Runnables already created keep working. Only new requests fail.
        factories.remove(serviceName);
    }

    /**
     * A new runnable of the service.
     *
     * @throws CJException if no factory is registered for the service (its part is not running)
     */
    public static CrossLoaderRunnable createRunnable(String serviceName) throws CJException
    {
        // A null service name throws NullPointerException, since ConcurrentHashMap allows no null
        // keys.
        CrossLoaderRunnableFactory factory = factories.get(serviceName);
        if (factory == null)
            throw new CJException("Service " + serviceName + " is not available");
        // Asked on every call, so each caller gets what the factory returns at that moment.
        return factory.createInstance();
    }
}
