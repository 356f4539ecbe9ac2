package com.callazo.green.core.data;

/**
 * Raised when a tree walk is interrupted before it has visited every node.
 */
public class TreeWalkerInterruptedException extends TreeWalkerException
{
    /**
     * Extends TreeWalkerException, so catch this first to tell an interrupted walk from a failed
     * one.
     */
    public TreeWalkerInterruptedException(final String msg)
    {
        super(msg);
    }

    public TreeWalkerInterruptedException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * Wraps whatever stopped the walk.
     */
    public TreeWalkerInterruptedException(final Throwable cause)
    {
        super(cause);
    }
}
