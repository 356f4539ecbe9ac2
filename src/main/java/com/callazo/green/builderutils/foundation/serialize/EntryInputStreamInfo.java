package com.callazo.green.builderutils.foundation.serialize;

import java.io.InputStream;

/**
 * One archive entry as handed out by a DataInputter: its stream and its uncompressed size in bytes.
 */
public class EntryInputStreamInfo
{
    /**
     * Whoever receives this must close the stream.
     */
    public InputStream inputStream;
    /**
     * An int, so an entry can be at most Integer.MAX_VALUE bytes.
     */
    public int size;

    public EntryInputStreamInfo(InputStream inputStream, int size)
    {
        this.inputStream = inputStream;
        this.size = size;
    }
}
