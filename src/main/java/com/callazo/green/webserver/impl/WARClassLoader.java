/*
 * Web application class loader that, when its references are cleared, first closes the
 * auto-closables registered with the extension found for the current thread's context class
 * loader, then runs the inherited cleanup.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;

public class WARClassLoader extends CustomWebappClassLoader {

    public WARClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected void clearReferences() {
        Extension extension = ExtensionManager.determineExtension(Thread.currentThread().getContextClassLoader());
        extension.closeRegisteredAutoClosables();
        super.clearReferences();
    }
}
