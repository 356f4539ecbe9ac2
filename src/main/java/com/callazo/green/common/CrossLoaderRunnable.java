package com.callazo.green.common;

/**
 * Work that one part of the program (e.g. the web application, in its own class loader) offers
 * to another (e.g. the server core) through {@link CrossLoaderAccess}. The parameters are plain
 * objects both loaders know.
 */
public interface CrossLoaderRunnable
{
    /**
     * Parameters of a class each loader loads itself fail with ClassCastException on the other
     * side.
     */
    void run(Object... params) throws CJException;
}
