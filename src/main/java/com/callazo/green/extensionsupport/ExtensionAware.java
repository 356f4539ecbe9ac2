package com.callazo.green.extensionsupport;

/**
 * Implemented by objects (typically class loaders) that belong to one extension.
 */
public interface ExtensionAware
{
    /**
     * The single extension the implementing object belongs to.
     */
    Extension getExtension();
}
