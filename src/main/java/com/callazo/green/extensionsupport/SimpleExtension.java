/*
 * Pairs an extension with the class loader for its classes, and resolves the provider class named
 * in the extension's XML.
 */
package com.callazo.green.extensionsupport;

import org.jdom.Element;

public class SimpleExtension implements ExtensionProviderClassFactory
{
    private final Extension extension;
    private final ClassLoader classLoader;

    public SimpleExtension(Extension extension, ClassLoader classLoader) throws Exception
    {
        this.extension = extension;
        this.classLoader = classLoader;
    }

    /**
     * Returns null when the extension has no element for key. Otherwise it loads and initialises
     * the trimmed element text as a class through the extension's loader, with that loader as the
     * context loader during static initialisation, and restores the old context loader afterwards.
     */
    @Override
    public Class getProviderClass(String key) throws ClassNotFoundException
    {
        Element provider = extension.getElement(key);
        if (provider == null)
        {
            return null;
        }

        final ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            Thread.currentThread().setContextClassLoader(getClassLoader());
            return Class.forName(provider.getTextTrim(), true, getClassLoader());
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }
    }

    @Override
    public Extension getExtension()
    {
        return extension;
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }
}
