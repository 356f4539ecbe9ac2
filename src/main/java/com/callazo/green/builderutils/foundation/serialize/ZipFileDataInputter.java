/*
 * Serves entries from an already opened ZipFile on demand instead of caching them. Names come from
 * the file's entry list, and each getInputStream call opens a new stream for one entry. Nothing is
 * reported as encrypted, and isValid only checks that a ZipFile was supplied.
 */
package com.callazo.green.builderutils.foundation.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class ZipFileDataInputter implements DataInputter
{
    private ZipFile zipFile;

    public ZipFileDataInputter(ZipFile zipFile)
    {
        this.zipFile = zipFile;
    }

    public List<String> getEntryNames()
    {
        List<String> entryList = new ArrayList<String>();
        zipFile.entries();
        for (ZipEntry zipEntry : Collections.list(zipFile.entries()))
        {
            entryList.add(zipEntry.getName());
        }
        return entryList;
    }

    public EntryInputStreamInfo getInputStream(String entryName)
    {
        ZipEntry entry = zipFile.getEntry(entryName);
        if (entry == null)
        {
            return null;
        }
        try
        {
            InputStream inputStream = zipFile.getInputStream(entry);
            // The size is the entry's uncompressed size cast to int. It is -1 when the archive
            // does not record it.
            return new EntryInputStreamInfo(inputStream, (int)entry.getSize());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // An IO failure gives null, the same result as an unknown name, after printing the
            // stack trace.
            return null;
        }
    }

    public boolean isValid()
    {
        return zipFile != null;
    }

    public void close()
    {
        IOUtils.closeQuietly(zipFile);
    }

    public boolean isEncrypted(String entryName)
    {
        return false;
    }

    public boolean hasEncryptedEntries()
    {
        return false;
    }
}
