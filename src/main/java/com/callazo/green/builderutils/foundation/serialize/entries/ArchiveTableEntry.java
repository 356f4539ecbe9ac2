/*
 * Holds one archive table record: a name, a stored name length, and the entry's offset and size,
 * read through getters and the DataEntry contract. As a DataEntry it carries no bytes of its own,
 * and its reported size is the entry size.
 */
package com.callazo.green.builderutils.foundation.serialize.entries;

public class ArchiveTableEntry implements DataEntry
{
    String name;

    int nameLength;

    long entryOffset;

    long entrySize;

    /**
     * nameLength is stored as passed, not computed from name, and
     * ExtendedCompressedArchiveTableEntry overwrites it after construction.
     */
    public ArchiveTableEntry(String name, int nameLength,
                             long entryOffset, long entrySize)
    {
        this.name = name;
        this.nameLength = nameLength;
        this.entryOffset = entryOffset;
        this.entrySize = entrySize;
    }

    public String getName()
    {
        return name;
    }

    public int getNameLength()
    {
        return nameLength;
    }

    public long getEntryOffset()
    {
        return entryOffset;
    }

    public long getEntrySize()
    {
        return entrySize;
    }

    @Override
    public int hashCode()
    {
        // The long sum is narrowed to int, keeping its low 32 bits: name length 3, offset 100 and
        // size 50 give 153. Entries that are equal by equals share all three fields, so they hash
        // alike.
        return (int)(nameLength + entryOffset + entrySize);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ArchiveTableEntry)
        {
            ArchiveTableEntry toCompare = (ArchiveTableEntry)obj;

            // If the compared entry's name is null, the result is false whatever the other fields
            // hold.
            if (toCompare.name == null)
            {
                return false;
            }
            else
            {
                return toCompare.name.equals(name) &&
                       toCompare.nameLength == nameLength &&
                       toCompare.entryOffset == entryOffset &&
                       toCompare.entrySize == entrySize;
            }
        }

        return false;
    }

    @Override
    public byte[] getBuffer()
    {
        return new byte[0];
    }

    @Override
    public long getSize()
    {
        return entrySize;
    }
}
