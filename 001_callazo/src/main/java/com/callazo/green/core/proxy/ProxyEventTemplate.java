package com.callazo.green.core.proxy;

/**
 * Base of the proxies of alarm (event) templates. A template goes back to the template folder it
 * was copied from; compareToExisting tells whether a system already has it.
 */
public abstract class ProxyEventTemplate extends ProxyNodeTree
{
    @Override
    protected boolean isFixedLocation()
    {
        return true;
    }

    @Override
    public int getTreeType()
    {
        return 8;
    }
}
