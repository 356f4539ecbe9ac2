/*
 * Extends the table record with the entry's uncompressed size. That size is kept apart from
 * entrySize, so getSize still reports the stored size while getUncompressedSize gives the expanded
 * one.
 */
package com.callazo.green.builderutils.foundation.serialize.entries;

public class CompressedArchiveTableEntry extends ArchiveTableEntry
{
    long uncompressedSize;

    public CompressedArchiveTableEntry(String name, int nameLength,
                                       long entryOffset, long entrySize, long uncompressedSize)
    {
        super(name, nameLength, entryOffset, entrySize);
        this.uncompressedSize = uncompressedSize;
    }

    public long getUncompressedSize()
    {
        return uncompressedSize;
    }
}
