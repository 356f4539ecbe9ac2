/*
 * Loads the entire stream into a byte array at construction, then lets the inherited header and
 * allocation-table loading read through an in-memory data source. Entry lookups scan the loaded
 * table entries by name and ask the base class to turn a table entry into a data entry, whose
 * buffer is handed out as a byte stream. Read failures during lookup are printed and turned into
 * null, so callers see an unreadable entry the same as a missing one.
 */
package com.callazo.green.builderutils.foundation.serialize;

import com.callazo.green.builderutils.foundation.serialize.entries.CompressedArchiveDataEntry;
import com.callazo.green.builderutils.foundation.serialize.entries.CompressedArchiveTableEntry;
import com.callazo.green.builderutils.foundation.serialize.entries.DataEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Reads a whole compressed archive (see CompressedArchiveDataOutputter) from a stream into memory;
 * entries are inflated when asked for.
 */
public class CompressedArchiveDataInputter extends AbstractCompressedArchiveDataInputter
{
    private InputStream inputStream;
    private byte[] archiveBytes;

    public CompressedArchiveDataInputter(InputStream inputStream) throws IOException
    {
        this.inputStream = inputStream;
        initialize();
    }

    @Override
    void initialize() throws IOException
    {
        // Reads the stream to its end; it is not closed here, only in close.
        archiveBytes = IOUtils.toByteArray(inputStream);
        dataSource = new ByteArrayDataSource(archiveBytes);
        loadHeader();
        loadAllocationTable();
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

    private CompressedArchiveDataEntry getEntry(String entryName)
    {
        // Linear scan; with duplicate names the first table entry wins.
        for (CompressedArchiveTableEntry tableEntry : tableEntries)
        {
            if (tableEntry.getName().equals(entryName))
            {
                try
                {
                    return getDataEntry(tableEntry);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public Map<String, DataEntry> getDataEntries()
    {
        Map<String, DataEntry> dataEntries = new LinkedHashMap<String, DataEntry>();
        for (CompressedArchiveTableEntry tableEntry : tableEntries)
        {
            // Insertion order follows the table; an entry that fails to load maps to null.
            dataEntries.put(tableEntry.getName(), getEntry(tableEntry.getName()));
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
        // Closes only the source stream, ignoring errors; the archive bytes stay in memory.
        IOUtils.closeQuietly(inputStream);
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

    /**
     * Reads the archive bytes in order, or from a given archive offset.
     */
    private static class ByteArrayDataSource implements DataSource
    {
        private final byte[] bytes;
        private int position;

        ByteArrayDataSource(byte[] bytes)
        {
            this.bytes = bytes;
        }

        @Override
        public int read(byte[] dest) throws IOException
        {
            // Reads never return fewer bytes than asked: with 10 bytes left and a 16-byte buffer,
            // count is 10, which throws, and position is left unchanged.
            int count = Math.min(dest.length, bytes.length - position);
            if (count < dest.length)
            {
                throw new IOException("Invalid File Format.");
            }
            System.arraycopy(bytes, position, dest, 0, count);
            position += count;
            return count;
        }

        @Override
        public int read(byte[] dest, int start, int length) throws IOException
        {
            // Absolute read at archive offset start into the front of dest, leaving position
            // alone; comparing start with bytes.length - length avoids an overflowing start +
            // length, so 100 bytes with start 90 and length 20 fails since 90 > 80.
            if (start < 0 || length < 0 || start > bytes.length - length || length > dest.length)
            {
                throw new IOException("Invalid File Format.");
            }
            System.arraycopy(bytes, start, dest, 0, length);
            return length;
        }
    }
}
