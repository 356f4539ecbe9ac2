/*
 * Opens the archive file read-only and gives the inherited header and allocation-table loading a
 * data source backed by that file, so only those parts are read during construction. The table
 * entries are then indexed by name; each lookup reads and inflates one entry through the base
 * class, reusing the same open file. Lookups are synchronized because the data source seeks the
 * file's shared pointer, and the file stays open until close.
 */
package com.callazo.green.builderutils.foundation.serialize;

import com.callazo.green.builderutils.foundation.serialize.entries.CompressedArchiveDataEntry;
import com.callazo.green.builderutils.foundation.serialize.entries.CompressedArchiveTableEntry;
import com.callazo.green.builderutils.foundation.serialize.entries.DataEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Reads a compressed archive file (see CompressedArchiveDataOutputter) in place: only the header and
 * table are read up front, each entry is read from the file and inflated when asked for.
 */
public class CompressedArchiveDataLazyInputter extends AbstractCompressedArchiveDataInputter
{
    private final File inputFile;
    private RandomAccessFile randomFile;
    private final Map<String, CompressedArchiveTableEntry> entriesByName = new LinkedHashMap<String, CompressedArchiveTableEntry>();

    public CompressedArchiveDataLazyInputter(File inputFile) throws IOException
    {
        this.inputFile = inputFile;
        initialize();
    }

    @Override
    void initialize() throws IOException
    {
        randomFile = new RandomAccessFile(inputFile, "r");
        final RandomAccessFile file = randomFile;
        dataSource = new DataSource()
        {
            @Override
            public int read(byte[] dest) throws IOException
            {
                // readFully throws an EOFException, which is an IOException, when the file ends
                // before dest is full.
                file.readFully(dest);
                return dest.length;
            }

            @Override
            public int read(byte[] dest, int start, int length) throws IOException
            {
                // Checked against the current file length; for example, a 100-byte file with start
                // 90 and length 20 fails because 90 > 80.
                if (start < 0 || length < 0 || start > file.length() - length)
                {
                    throw new IOException("Invalid File Format.");
                }
                file.seek(start);
                file.readFully(dest, 0, length);
                return length;
            }
        };
        try
        {
            loadHeader();
            loadAllocationTable();
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure while loading closes the file before rethrowing, and runtime errors
            // become IOException, so the constructor throws only IOException and leaves nothing
            // open.
            IOUtils.closeQuietly(randomFile);
            throw e instanceof IOException ? (IOException) e : new IOException("Invalid File Format.", e);
        }
        for (CompressedArchiveTableEntry tableEntry : tableEntries)
        {
            // A repeated name keeps its first position in the map but maps to the last table entry
            // with that name.
            entriesByName.put(tableEntry.getName(), tableEntry);
        }
    }

    @Override
    public EntryInputStreamInfo getInputStream(String entryName)
    {
        CompressedArchiveDataEntry entry = getEntry(entryName);
        if (entry == null)
        {
            return null;
        }
        return new EntryInputStreamInfo(new ByteArrayInputStream(entry.getBuffer()), entry.getBuffer().length);
    }

    private synchronized CompressedArchiveDataEntry getEntry(String entryName)
    {
        CompressedArchiveTableEntry tableEntry = entriesByName.get(entryName);
        if (tableEntry == null)
        {
            return null;
        }
        try
        {
            return getDataEntry(tableEntry);
        }
        catch (IOException e)
        {
            // Read errors, including those after close, are printed and reported as null, like a
            // missing name.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Map<String, DataEntry> getDataEntries()
    {
        Map<String, DataEntry> dataEntries = new LinkedHashMap<String, DataEntry>();
        // Reads and inflates every entry from the file now, in table order.
        for (String name : entriesByName.keySet())
        {
            dataEntries.put(name, getEntry(name));
        }
        return dataEntries;
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    @Override
    public void close()
    {
        // Later lookups then fail in the data source and return null.
        IOUtils.closeQuietly(randomFile);
    }

    @Override
    public boolean isEncrypted(String entryName)
    {
        return false;
    }

    @Override
    public boolean hasEncryptedEntries()
    {
        return false;
    }
}
