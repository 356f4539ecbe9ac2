/*
 * Webapp class loader whose clearReferences override has an empty body, so that cleanup step
 * clears nothing.
 */
package com.callazo.green.webserver.impl;

public class InternalClassLoader extends CustomWebappClassLoader
{
    public InternalClassLoader(ClassLoader parent)
    {
        super(parent);
    }

    /**
     * Leaves all references in place.
     */
    @Override
    protected void clearReferences()
    {
    }

}
