package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;

/**
 * A public exposure of the extension object found in the DirContext objects
 *  used in extension servlets.
 */


public interface IExtensionDirContext
{
    /**
     * Gives servlet code access to the extension behind its directory context.
     */
    Extension getExtension();
}
