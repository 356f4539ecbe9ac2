package com.callazo.green.builderutils.foundation.serialize;

import java.io.Closeable;
import java.io.IOException;

/**
 * Write side of an archive of named entries. Entries are written in order; close() finishes the
 * archive.
 */
public interface DataOutputter extends Closeable
{
    /**
     * A name may be refused if it was written before; CompressedArchiveDataOutputter throws in
     * that case.
     */
    void writeEntry(String name, byte[] buffer) throws Exception;

    void close() throws IOException;
}
