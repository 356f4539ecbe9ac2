package com.callazo.green.commbase;

/**
 * Thrown by RingBuffer when bytes are added to a full buffer or read from an empty one.
 */
public class RingBufferException extends Exception
{
    /**
     * A checked exception, also thrown when a backup or skip count is out of range.
     */
    public RingBufferException(String msg)
    {
        super(msg);
    }
}
