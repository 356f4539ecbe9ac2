/*
 * Caches what is known about one view file: its canonical path, modification time, a private list
 * of action infos, and error and generated flags. The constructor checks each incoming action info
 * for permission and the file's signature, and copies only the entries that pass. A failing entry
 * sets both error flags, and an empty result also marks the wrapper in error. isGenerated confirms
 * a true flag against ViewInfoCache on each call.
 */
package com.callazo.green.core.pagebuilders;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CachedViewWrapper
{
    private String canonicalPath;
    private long lastModified;
    private boolean inError = false;
    private boolean inSingleViewAssignmentError = false;
    private List info;
    private boolean generated = false;

    public CachedViewWrapper()
    {
    }

    public CachedViewWrapper(String canonicalPath, long lastModified, List info)
    {
        this.canonicalPath = canonicalPath;
        this.lastModified = lastModified;
        this.info = new ArrayList(); // don't risk modifying the incoming list.

        if (info != null)
        {
            Iterator iterator = info.iterator();

            while (iterator.hasNext())
            {
                CjvActionInfo cjvActionInfo = (CjvActionInfo) iterator.next();
                File canonicalFile = new File(canonicalPath);

                // A passing entry is marked signed on the caller's object before a copy of it is
                // stored.
                if (ViewFileInfo.isViewAllowed(cjvActionInfo) && ViewFileInfo.isSignatureValid(canonicalFile))
                    cjvActionInfo.setSignedCorrectly(true);
                else
                {
                    inError = true;
                    inSingleViewAssignmentError = true;
                }

                // inError is never cleared in the loop, so after the first failure no later
                // entries are stored. For A valid, B invalid, C valid, the list holds only A's
                // copy, although C is still marked signed.
                if (!inError)
                {
                    this.info.add(new CjvActionInfo(cjvActionInfo));
                }
            }
        }

        // This covers null input, empty input, and a first entry that fails.
        if (this.info.isEmpty())
            inError = true;
    }

    public String getPath()
    {
        return canonicalPath;
    }

    public void setPath(String canonicalPath)
    {
        this.canonicalPath = canonicalPath;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    public List getInfo()
    {
        return info;
    }

    public void setInfo(List info)
    {
        this.info = new ArrayList(info);
    }

    public boolean isGenerated()
    {
        // Only a true flag is rechecked; once verification fails, it stays false until
        // setGenerated(true) is called.
        if (generated)
            generated = ViewInfoCache.verifyFilesGenerated(info);

        return generated;
    }

    public void setGenerated(boolean generated)
    {
        this.generated = generated;
    }

    public boolean isInError()
    {
        return inError;
    }

    public void setInError(boolean inError)
    {
        this.inError = inError;
    }

    public boolean isSingleViewAssignmentError()
    {
        return inSingleViewAssignmentError;
    }

    public void setSingleViewAssignmentError(boolean inSingleViewAssignmentError)
    {
        this.inSingleViewAssignmentError = inSingleViewAssignmentError;
    }

}
