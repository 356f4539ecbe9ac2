package com.callazo.green.commbase;

/**
 * Simple container object to hold on to byte streams read from a file.
 * bytesRead: Actual number of bytes that were read for this request.
 */
public interface FileContainer
{
    public Buffer getBuffer();
    /**
     * May be fewer than the buffer length when the read ran short.
     */
    public int getBytesRead();
    public int getOffset();
}
