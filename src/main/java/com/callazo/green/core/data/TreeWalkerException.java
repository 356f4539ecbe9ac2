package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * Checked exception raised by a tree walker while visiting nodes.
 */
public class TreeWalkerException extends CJException
{
    /**
     * Subclasses such as TreeWalkerInterruptedException are caught by a handler for this class.
     */
    public TreeWalkerException(final String msg)
    {
        super(msg);
    }

    public TreeWalkerException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * Wraps a failure raised while visiting a node, with no message of its own.
     */
    public TreeWalkerException(final Throwable cause)
    {
        super(cause);
    }
}
