/*
 * Collects named entries as deflated byte arrays in memory and writes the whole archive only when
 * it is closed. writeEntry compresses each buffer and adds the size of its table record and data
 * to the running tableSize and archiveSize. close then has createTableEntries turn those sizes
 * into offsets, and writes the header, the table and the data in that order. All writeEntry calls
 * must come before close, which also closes the given stream.
 */
package com.callazo.green.builderutils.foundation.serialize;

import com.callazo.green.builderutils.foundation.serialize.entries.CompressedArchiveDataEntry;
import com.callazo.green.builderutils.foundation.serialize.entries.CompressedArchiveTableEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Writes the compressed archive format read by CompressedArchiveDataInputter and
 * CompressedArchiveDataLazyInputter: a 20 byte header (magic, version, archive size, table size),
 * a table of (name length, name, offset, compressed size, uncompressed size) and the deflated
 * entries. Everything is written on close().
 */
public class CompressedArchiveDataOutputter implements DataOutputter
{
    public static final int MAGIC_NUMBER = 0x99435243;
    public static final int VERSION_NUMBER = 1;
    public static final int HEADER_SIZE = 20;
    // name length (4) + offset (8) + compressed size (8) + uncompressed size (8), plus the name bytes
    protected static final int TABLE_ENTRY_FIXED_SIZE = 28;

    /**
     * Total archive length in bytes. It starts at the header and grows by each entry's table
     * record and compressed data. For one entry named "a.txt" (5 name bytes) that compresses to 10
     * bytes, it becomes 20 + 33 + 10 = 63.
     */
    protected long archiveSize = HEADER_SIZE;
    protected int tableSize = 0;

    protected List<CompressedArchiveDataEntry> dataEntries = new ArrayList<CompressedArchiveDataEntry>();
    protected List<CompressedArchiveTableEntry> tableEntries = new ArrayList<CompressedArchiveTableEntry>();

    protected OutputStream outputStream;

    public CompressedArchiveDataOutputter(OutputStream outputStream)
    {
        this.outputStream = outputStream;
    }

    @Override
    public void writeEntry(String name, byte[] buffer) throws Exception
    {
        // Duplicate names are refused before anything is counted or stored, so a failed call
        // leaves the totals and entry list unchanged.
        for (CompressedArchiveDataEntry entry : dataEntries)
        {
            if (entry.getName().equals(name))
            {
                throw new IOException("Duplicate entry: " + name);
            }
        }
        byte[] compressed = compressByteArray(buffer);
        // The name length comes from the same getBytes call used in createTableEntries and close,
        // so the counted table size matches the bytes later written.
        tableSize += TABLE_ENTRY_FIXED_SIZE + name.getBytes().length;
        archiveSize += TABLE_ENTRY_FIXED_SIZE + name.getBytes().length + compressed.length;

        dataEntries.add(new CompressedArchiveDataEntry(name, compressed, buffer.length));
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            createTableEntries();
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            dataOutputStream.writeInt(MAGIC_NUMBER);
            dataOutputStream.writeInt(VERSION_NUMBER);
            dataOutputStream.writeLong(archiveSize);
            dataOutputStream.writeInt(tableSize);
            for (CompressedArchiveTableEntry tableEntry : tableEntries)
            {
                dataOutputStream.writeInt(tableEntry.getNameLength());
                dataOutputStream.write(tableEntry.getName().getBytes());
                dataOutputStream.writeLong(tableEntry.getEntryOffset());
                dataOutputStream.writeLong(tableEntry.getEntrySize());
                dataOutputStream.writeLong(tableEntry.getUncompressedSize());
            }
            for (CompressedArchiveDataEntry dataEntry : dataEntries)
            {
                dataOutputStream.write(dataEntry.getBuffer());
            }
            dataOutputStream.flush();
        }
        finally
        {
            outputStream.close();
        }
    }

    private void createTableEntries()
    {
        tableEntries.clear();
        // Data starts right after the header and table. With the single entry above, the first
        // offset is 20 + 33 = 53, and each later entry begins where the previous compressed buffer
        // ends.
        long dataOffset = HEADER_SIZE + tableSize;

        for (CompressedArchiveDataEntry dataEntry : dataEntries)
        {
            tableEntries.add(new CompressedArchiveTableEntry(dataEntry.getName(), dataEntry.getName().getBytes().length,
                    dataOffset, dataEntry.getBuffer().length, dataEntry.getSize()));
            dataOffset += dataEntry.getBuffer().length;
        }
    }

    /**
     * Deflates the bytes (best compression); AbstractCompressedArchiveDataInputter.decompressByteArray
     * reverses it.
     */
    public static byte[] compressByteArray(byte[] arrayToCompress)
    {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(arrayToCompress);
        deflater.finish();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(Math.max(64, arrayToCompress.length / 2));
        byte[] chunk = new byte[8192];
        // The finish() call above lets finished() turn true once all input has been deflated. Each
        // pass writes out at most one 8192-byte chunk of output, and end() then frees the
        // deflater's native memory.
        while (!deflater.finished())
        {
            int count = deflater.deflate(chunk);
            outputStream.write(chunk, 0, count);
        }
        deflater.end();
        return outputStream.toByteArray();
    }
}
