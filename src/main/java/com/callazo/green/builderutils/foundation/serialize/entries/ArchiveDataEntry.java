package com.callazo.green.builderutils.foundation.serialize.entries;

/**
 * Data record for one archive entry: its name and its stored bytes.
 */
public class ArchiveDataEntry implements DataEntry
{
    String name;

    /**
     * The array is kept as passed. Later changes by the caller show through getBuffer and getSize.
     */
    byte[] buffer;

    public ArchiveDataEntry(String name, byte[] buffer)
    {
        this.name = name;
        this.buffer = buffer;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public byte[] getBuffer()
    {
        return buffer;
    }

    @Override
    public long getSize()
    {
        return buffer.length;
    }
}
