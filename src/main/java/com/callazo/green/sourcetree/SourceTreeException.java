package com.callazo.green.sourcetree;

/**
 * A generic exception for source tree operations.
 */
public class SourceTreeException extends Exception
{
    /**
     * Wraps a lower-level failure as the cause.
     */
    public SourceTreeException(Exception e)
    {
        super(e);
    }

    public SourceTreeException()
    {
    }
}
