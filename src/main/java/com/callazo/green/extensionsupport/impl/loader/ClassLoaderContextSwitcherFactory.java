/*
 * Creates a new ClassLoaderContextSwitcher per call; AbstractExtensionLoader can receive a
 * substitute factory.
 */
package com.callazo.green.extensionsupport.impl.loader;

public class ClassLoaderContextSwitcherFactory
{
    public ClassLoaderContextSwitcher create(Object callback)
    {
        return new ClassLoaderContextSwitcher(callback);
    }
}
