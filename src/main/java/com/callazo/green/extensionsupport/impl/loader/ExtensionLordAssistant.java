/*
 * Instance wrapper around static services: security support, manager registration, provider lists,
 * started-extension lookup and the developer-ignore override. BasicExtensionLord reaches these
 * only through this class, and its package-private constructor accepts another instance.
 */
package com.callazo.green.extensionsupport.impl.loader;

import com.callazo.green.common.CJProduct;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.security.SecuritySupport;

public class ExtensionLordAssistant
{
    public SecuritySupport getSecuritySupport()
    {
        return SecuritySupport.getInstance();
    }

    public <T extends ExtensionManager> T registerManager(T newManager)
    {
        // Returns whatever ExtensionManager.registerManager returns, which BasicExtensionLord
        // keeps as its manager.
        return ExtensionManager.registerManager(newManager);
    }

    public <T> ExtensionProviderList<T> getProviderList(String xmlElementName, Class<T> providerClass)
    {
        return ExtensionManager.getProviderList(xmlElementName, providerClass);
    }

    public Extension getStartedExtension(Extension.Type type, String name)
    {
        return ExtensionManager.getStartedExtension(type, name);
    }

    public boolean isDeveloperIgnoreOverride()
    {
        return CJProduct.isDeveloperIgnoreOverride();
    }
}
