package com.callazo.green.core.ui;

/**
 * An object of a web page or session that holds resources until it is closed (also usable with
 * try-with-resources); close does not throw.
 */
public interface Closeable extends AutoCloseable
{
    /**
     * Narrows AutoCloseable.close so it throws no checked exception, and callers need no catch.
     */
    @Override
    void close();
}
