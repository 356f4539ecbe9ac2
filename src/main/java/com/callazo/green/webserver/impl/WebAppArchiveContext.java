/*
 * Context whose document base must be a single archive file. Setting the doc base validates the
 * path, opens it as a ZipFile held in base, and only then records it through WebAppContext. The
 * open archive is closed either by destroyInternal during the Tomcat lifecycle or by an explicit
 * release call.
 */
package com.callazo.green.webserver.impl;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.apache.catalina.LifecycleException;

public class WebAppArchiveContext extends WebAppContext {

    /**
     * The untracked ZIP archive for this web application.
     */
    protected ZipFile base = null;

    @Override
    public void setDocBase(String docBase) {
        if (docBase == null) {
            throw new IllegalArgumentException(
                    sm.getString("resources.null"));
        }
        if (!WebAppResourceRoot.isFileValidAddon(docBase)) {
            throw new IllegalArgumentException(
                    sm.getString("warResources.notWar"));
        }

        setDocBase(docBase, new File(docBase));
    }

    /**
     * Rejects paths that are missing, unreadable or directories. Any failure to open the ZIP is
     * wrapped in an IllegalArgumentException, so base is only replaced by an archive that actually
     * opened.
     */
    void setDocBase(String docBase, File docBaseFile) {
        if (!docBaseFile.exists() || !docBaseFile.canRead() ||
                docBaseFile.isDirectory())
            throw new IllegalArgumentException(
                    sm.getString("warResources.invalidWar", docBase));
        try {
            base = new ZipFile(docBaseFile);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    sm.getString("warResources.invalidWar", e.getMessage()));
        }
        // The doc base is recorded only after the archive opened, so a failed call leaves the
        // previous doc base in place.
        super.setDocBase(docBase);
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        if (base != null) {
            try {
                base.close();
                base = null;
            } catch (IOException ioe) {
                ioe.printStackTrace();//ignore for now -- should log
            }
        }
        super.destroyInternal();
    }

    /**
     * Closes the archive outside the lifecycle. base is cleared even when close fails, so a second
     * call does nothing.
     */
    public void release() {
        if (base != null) {
            try {
                base.close();
            } catch (IOException ioe) {
                //ignore
            }
        }
        base = null;
    }

}
