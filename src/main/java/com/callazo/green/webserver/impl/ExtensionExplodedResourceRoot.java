package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;

/**
 * Modification of WebAppExplodedResourceRoot in order to allow a
 * publish destination of /webapp/ instead of always requiring /WEB-INF.
 */
class ExtensionExplodedResourceRoot extends WebAppExplodedResourceRoot
{
    ExtensionExplodedResourceRoot(Extension extension)
    {
        super(extension);
        setContext(new ExtensionExplodedContext());
    }

    /**
     * Every docBase gets "/webapp" appended, so callers pass the extension root.
     */
    public void setDocBase(String docBase)
    {
        getContext().setDocBase(docBase + "/webapp");
    }
}
