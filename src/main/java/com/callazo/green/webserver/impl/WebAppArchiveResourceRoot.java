package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;

import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Resource root for an extension packaged as an archive. It uses a WebAppArchiveContext and lists
 * paths beneath the archive's /webapp prefix.
 */
class WebAppArchiveResourceRoot extends WebAppResourceRoot
{
    private final Extension extension;
    /**
     * The untracked ZIP archive for this web application.
     */
    protected ZipFile base;

    /**
     * An entry of the resources in this archive
     */
    protected ZipEntry entries;

    WebAppArchiveResourceRoot(Extension extension)
    {
        super(extension);
        this.extension = extension;
        setContext(new WebAppArchiveContext());
    }

    @Override
    public Set<String> listWebAppPaths(String path) {
        return super.listWebAppPaths(prependPath(path));
    }

    /**
     * Adds the /webapp prefix unless it is already there: "/WEB-INF/lib" becomes
     * "/webapp/WEB-INF/lib", while "/webapp/css" is passed on unchanged.
     */
    private String prependPath(String path) {
        if(!path.startsWith("/webapp"))
            path = "/webapp"+path;
        return path;
    }
}
