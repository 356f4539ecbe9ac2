package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.webserver.BuiltIn;

/**
 * A builtIn only implementation of BuiltIn interface
 */
public class BuiltInImpl extends WebExtensionImpl implements BuiltIn
{
    /**
     * Adds nothing to WebExtensionImpl. It exists only as the BuiltIn type.
     */
    public BuiltInImpl(final Extension extension)
    {
        super(extension);
    }

}
