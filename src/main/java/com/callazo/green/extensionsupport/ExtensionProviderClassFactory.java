package com.callazo.green.extensionsupport;

/**
 * A started extension as seen by the provider lists: it names, for an XML element of its info
 * data, the provider class to instantiate.
 */
public interface ExtensionProviderClassFactory
{
    /**
     * @param key the name of the info XML element holding the provider's class name
     * @return the provider class, or null when the extension declares no such element
     */
    Class getProviderClass(String key) throws ClassNotFoundException;

    /**
     * The extension whose info data getProviderClass reads.
     */
    Extension getExtension();
}
