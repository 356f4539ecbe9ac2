/*
 * Loads every entry of a zip archive into memory up front, keyed by name, from either a
 * ZipInputStream or a File. Later lookups wrap the cached bytes in a ByteArrayInputStream without
 * touching the source again. The reading happens in the constructors, so the stream must still be
 * positioned at the start of the archive. When reading a stream fails, the error is printed and
 * the entries read so far are kept. No signatures are checked, so isValid always returns true.
 */
package com.callazo.green.builderutils.foundation.serialize;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ZipStreamDataInputter implements DataInputter
{
    private ZipInputStream zipInputStream;
    /**
     * Maps each entry name to its uncompressed bytes. A later entry with the same name replaces
     * the earlier one.
     */
    private Map entries = new  Hashtable();

    public ZipStreamDataInputter(ZipInputStream zipInputStream)
    {

        this.zipInputStream = zipInputStream;
        cacheEntrys();
    }

    public ZipStreamDataInputter(File zipFile) throws IOException
    {
        ZipFile actualZipFile = new ZipFile(zipFile);
        ZipEntry entry;
        Enumeration enumeration = actualZipFile.entries();
        while (enumeration.hasMoreElements())
        {
            entry = (ZipEntry)enumeration.nextElement();
            entry.getCompressedSize();
            long originalSize   = entry.getSize();
            String name         = entry.getName();
            byte[] unzippedByteArray = new byte[(int)originalSize];
            InputStream inputStream = actualZipFile.getInputStream(entry);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            bufferedInputStream.read(unzippedByteArray, 0, (int)originalSize);
            entries.put(name, unzippedByteArray);
        }
        // Every entry has been copied, so the file is closed here. zipInputStream stays null on
        // this path.
        actualZipFile.close();
    }

    private void cacheEntrys()
    {
        try
        {
            ZipEntry entry = null;
            // available() returns 0 once the stream has reached its end, so an exhausted stream
            // yields no entries.
            if (zipInputStream.available() > 0)
            {
                entry = zipInputStream.getNextEntry();
                if (entry != null)
                    readNextEntry(entry);
            }
            // After the first entry, keep reading until getNextEntry returns null at the end of
            // the archive.
            while (entry != null)
            {
                entry = zipInputStream.getNextEntry();
                if (entry != null)
                    readNextEntry(entry);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    private void readNextEntry(ZipEntry entry)
    {
        try
        {
            long originalSize   = entry.getSize();
            String name         = entry.getName();
            byte[] unzippedByteArray;
            // the stream yields uncompressed bytes, so read up to the uncompressed size,
            // or to the end of the entry when that size is unknown
            if (originalSize < 0)
                unzippedByteArray = IOUtils.toByteArray(zipInputStream);
            else
            {
                unzippedByteArray = new byte[(int)originalSize];
                int offset = 0;
                int count;
                // A single read may return fewer bytes than requested, so reading repeats until
                // the array is full or the entry ends. For example, a 10000-byte entry could
                // arrive as 512 bytes and then 9488.
                while (offset < unzippedByteArray.length
                        && (count = zipInputStream.read(unzippedByteArray, offset, unzippedByteArray.length - offset)) != -1)
                    offset += count;
            }
            entries.put(name, unzippedByteArray);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public EntryInputStreamInfo getInputStream(String entryName)
    {
        byte[] buffer = (byte[])entries.get(entryName);
        if (buffer == null)
            return null;
        else
            return new EntryInputStreamInfo(new ByteArrayInputStream(buffer), buffer.length);
    }
    
    public List<String> getEntryNames() 
    { 
        return entries(); 
    }

    public List entries()
    {
        // Returns a new list, so callers can change it without affecting the cache. The order
        // follows the Hashtable, not the archive.
        return new LinkedList(entries.keySet());
    }

    public boolean isValid()
    {
        return true;
    }

    public void close()
    {
        // closeQuietly ignores errors on close and also accepts the null stream left by the File
        // constructor.
        IOUtils.closeQuietly(zipInputStream);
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
