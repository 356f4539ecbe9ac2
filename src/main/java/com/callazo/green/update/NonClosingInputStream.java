package com.callazo.green.update;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Passes reads through to a stream that belongs to someone else (typically a ZipInputStream
 * positioned on one entry) and ignores close(), so a consumer that closes its input does not end
 * the whole archive.
 */
public class NonClosingInputStream extends FilterInputStream
{
    /**
     * The caller keeps ownership of in and must close it after use.
     */
    public NonClosingInputStream(InputStream in)
    {
        super(in);
    }

    @Override
    public void close()
    {
        // the underlying stream stays open for its owner
    }
}
