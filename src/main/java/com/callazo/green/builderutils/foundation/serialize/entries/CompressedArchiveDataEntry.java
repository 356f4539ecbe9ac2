/*
 * Pairs a name and a compressed buffer, which ArchiveDataEntry handles, with the size the data
 * expands to, and reports that uncompressed size from getSize.
 */
package com.callazo.green.builderutils.foundation.serialize.entries;

public class CompressedArchiveDataEntry extends ArchiveDataEntry
{
    long uncompressedSize;

    public CompressedArchiveDataEntry(String name, byte[] buffer, long uncompressedSize)
    {
        super(name, buffer);
        this.uncompressedSize = uncompressedSize;
    }

    @Override
    public long getSize()
    {
        return uncompressedSize;
    }
}
