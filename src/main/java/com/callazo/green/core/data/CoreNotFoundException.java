package com.callazo.green.core.data;

/**
 * Checked exception raised when a node, attribute or other database item is not found (a kind of CoreDatabaseException).
 */
public class CoreNotFoundException extends CoreDatabaseException
{
    /**
     * This is a CoreDatabaseException, so catching that type also catches missing nodes and
     * attributes.
     */
    public CoreNotFoundException(final String msg)
    {
        super(msg);
    }

    public CoreNotFoundException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }

    public CoreNotFoundException(final Throwable cause)
    {
        super(cause);
    }
}
