/*
 * Instance wrapper that forwards to ExtensionManager's static lookups for the current extension
 * and for a started extension.
 */
package com.callazo.green.extensionsupport;

public class ExtensionManagerAbstraction
{

    public Extension determineCurrentExtension()
    {
        return ExtensionManager.determineCurrentExtension();
    }

    public Extension getStartedExtension(Extension.Type type, String name)
    {
        return ExtensionManager.getStartedExtension(type, name);
    }
}
