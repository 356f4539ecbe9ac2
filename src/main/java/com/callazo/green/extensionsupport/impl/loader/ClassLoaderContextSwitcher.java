/*
 * Sets the current thread's context class loader to the class loader of a given object's class on
 * construction, and restores the previously recorded loader on close, for use in
 * try-with-resources.
 */
package com.callazo.green.extensionsupport.impl.loader;

public class ClassLoaderContextSwitcher implements AutoCloseable
{
    private ClassLoader originalClassLoader;

    public ClassLoaderContextSwitcher(Object callback)
    {
        // The loader is recorded before switching, so nested switchers restore in reverse order.
        recordCurrentThreadClassLoader();
        setNewThreadClassLoader(callback);
    }

    private void recordCurrentThreadClassLoader()
    {
        originalClassLoader =  Thread.currentThread().getContextClassLoader();
    }

    private void setNewThreadClassLoader(Object useClassLoaderFromThisObject)
    {
        Thread.currentThread().setContextClassLoader(useClassLoaderFromThisObject.getClass().getClassLoader());
    }

    private void restoreOriginalThreadClassLoader()
    {
        Thread.currentThread().setContextClassLoader(originalClassLoader);
        originalClassLoader= null;
    }

    @Override
    public void close()
    {
        restoreOriginalThreadClassLoader();
    }
}
