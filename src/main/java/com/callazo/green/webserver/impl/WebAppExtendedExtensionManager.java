/*
 * Extension manager created with the webapp name. It maps a class loader back to its extension and
 * widens the supports check for extensions that list no supported applications.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;

import org.apache.catalina.WebResourceRoot;

public class WebAppExtendedExtensionManager extends ExtensionManager {
    public WebAppExtendedExtensionManager() {
        super("webapp");
    }

    /**
     * Returns null unless the loader is a CustomWebappClassLoader whose resources implement
     * IExtensionDirContext; only then is the extension read from those resources.
     */
    public Extension getExtension(ClassLoader classloader)
    {
        if(classloader instanceof CustomWebappClassLoader)
        {
            WebResourceRoot webResourceRoot = ((CustomWebappClassLoader)classloader).getResources();
            if(webResourceRoot instanceof IExtensionDirContext)
                return ((IExtensionDirContext)webResourceRoot).getExtension();
        }
        return null;
    }

    @Override
    protected boolean supports(Extension extension) {
        // extensions that name no supported applications are matched by their type instead
        if(extension.getSupportedApplications().isEmpty()) {
            return supportsType(type, extension.getSourceFile());
        }

        return super.supports(extension);
    }
}
