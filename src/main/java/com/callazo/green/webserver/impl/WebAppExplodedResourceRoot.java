/*
 * Resource root for an extension unpacked as a directory, backed by a WebAppFileContext.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;

class WebAppExplodedResourceRoot extends WebAppResourceRoot
{
    WebAppExplodedResourceRoot(Extension extension)
    {
        super(extension);
        setContext(new WebAppFileContext());
    }
}
