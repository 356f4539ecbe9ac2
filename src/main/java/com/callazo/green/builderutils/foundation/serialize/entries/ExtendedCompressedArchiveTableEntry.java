/*
 * Table record whose name is stored compressed. The constructor turns the name into bytes in the
 * platform default charset and compresses them with
 * SignedCompressedArchiveDataOutputter.compressByteArray. It keeps the compressed bytes and
 * records the raw byte count as uncompressedNameLength.
 */
package com.callazo.green.builderutils.foundation.serialize.entries;

import com.callazo.green.builderutils.foundation.serialize.SignedCompressedArchiveDataOutputter;

// keeps the compressed name bytes and the uncompressed name length
public class ExtendedCompressedArchiveTableEntry extends CompressedArchiveTableEntry {

    protected int uncompressedNameLength;

    protected byte[] nameBytes;

    public ExtendedCompressedArchiveTableEntry(String name, int nameLength,
                                               long entryOffset, long entrySize, long uncompressedSize) throws Exception {
        super(name, nameLength, entryOffset, entrySize, uncompressedSize);
        // A null name fails here with a NullPointerException, and any exception from the
        // compressor propagates out of the constructor.
        nameBytes = SignedCompressedArchiveDataOutputter.compressByteArray(name.getBytes());
        this.uncompressedNameLength = name.getBytes().length;
        // This replaces the nameLength argument with the compressed length, so equals and hashCode
        // use the compressed byte count.
        this.nameLength = nameBytes.length;
    }

    public byte[] getNameBytes()
    {
        return nameBytes;
    }

    public int getUncompressedNameLength()
    {
        return uncompressedNameLength;
    }

}
