/*
 * Singleton front for discovery lookup that keeps no discovery objects of its own: every call asks
 * the application context again. Per-network calls go through the DiscoveryManager bean, while the
 * global discovery comes straight from the context as a Discovery bean.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.List;

public class DiscoveryFactory
{
    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final DiscoveryFactory ccnFactory = new DiscoveryFactory();

    public static DiscoveryFactory instance()
    {
        return ccnFactory;
    }

    private DiscoveryFactory()
    {
    }

    public DiscoveryManager getDiscoveryManager()
    {
        return ApplicationContextFactory.getBean(DiscoveryManager.class, "getDiscoveryManager");
    }

    public List<Discovery> getAllDiscovery()
    {
        return getDiscoveryManager().getAllDeviceFinders();
    }

    public Discovery getDiscovery(DiscoveryKey network) throws DiscoveryException
    {
        return getDiscoveryManager().getDeviceFinder(network);
    }

    public void removeDiscovery(DiscoveryKey network)
    {
        getDiscoveryManager().removeDeviceFinder(network);
    }


    public Discovery getGlobalDiscovery()
    {
        return ApplicationContextFactory.getBean(Discovery.class, "getGlobalDiscovery");
    }

    public void removeGlobalDiscovery()
    {
        ApplicationContextFactory.getBean(Discovery.class, "removeGlobalDiscovery");
    }
}
