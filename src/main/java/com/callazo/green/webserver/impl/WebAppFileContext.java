/*
 * Context for an extension unpacked into a directory. Setting the doc base resolves it to a
 * canonical file and requires an existing, readable directory. Both the File and its absolute path
 * are kept until the context is destroyed.
 */
package com.callazo.green.webserver.impl;

import java.io.File;
import java.io.IOException;

import org.apache.catalina.LifecycleException;

class WebAppFileContext extends WebAppContext
{
    File base;
    String absoluteBase;

    @Override
    public void setDocBase(String docBase) {
        if (docBase == null) {
            throw new IllegalArgumentException(
                    sm.getString("resources.null"));
        }

        setDocBase(docBase, new File(docBase));
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        base = null;
        absoluteBase = null;
        super.destroyInternal();
    }

    void setDocBase(String docBase, File docBaseDirectory) {
        base = docBaseDirectory;
        try {
            // If canonicalisation fails, the path is used as given and is still checked below.
            base = base.getCanonicalFile();
        } catch (IOException e) {
            // Ignore
        }

        if (!base.exists() || !base.isDirectory() || !base.canRead())
            throw new IllegalArgumentException("Invalid file -" + docBase);

        absoluteBase = base.getAbsolutePath();

        super.setDocBase(docBase);
    }
}
