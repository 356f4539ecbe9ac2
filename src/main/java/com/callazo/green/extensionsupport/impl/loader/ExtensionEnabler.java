/*
 * Stores the set of enabled extension names and whether unsigned add-ons are accepted.
 */
package com.callazo.green.extensionsupport.impl.loader;

import java.util.Set;

public interface ExtensionEnabler
{
    public void enableExtensions(Set<String> extensionNames);

    public Set<String> getEnabledExtensions();

    public boolean allowsUnsignedAddons();
}
