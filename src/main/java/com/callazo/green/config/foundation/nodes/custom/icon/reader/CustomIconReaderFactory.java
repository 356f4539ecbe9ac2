/*
 * Creates a new CustomIconReader on each call, all sharing the one ExtensionManagerAbstraction
 * built in the constructor.
 */
package com.callazo.green.config.foundation.nodes.custom.icon.reader;

import com.callazo.green.extensionsupport.ExtensionManagerAbstraction;

public class CustomIconReaderFactory
{
    private ExtensionManagerAbstraction extensionManagerAbstraction;

    public CustomIconReaderFactory()
    {
        this.extensionManagerAbstraction = new ExtensionManagerAbstraction();
    }

    public CustomIconReader create()
    {
        return new CustomIconReader(extensionManagerAbstraction);
    }
}
