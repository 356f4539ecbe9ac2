package com.callazo.green.webserver.impl;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.loader.ParallelWebappClassLoader;

/**
 * Base of the project's web app class loaders (internal web apps, add-ons, drivers): Tomcat's
 * parallel-capable web app class loader, whose resources (getResources) tell which extension a
 * loaded class belongs to.
 */
public class CustomWebappClassLoader extends ParallelWebappClassLoader
{
    static
    {
        // Registration is per class, so each subclass has to repeat it in its own static block.
        // Otherwise it loads classes under a lock for the whole loader.
        ClassLoader.registerAsParallelCapable();
    }

    public CustomWebappClassLoader()
    {
        super();
    }

    public CustomWebappClassLoader(ClassLoader parent)
    {
        super(parent);
    }

    // Tomcat's own getResources() always answers null; the extension lookup needs the real root
    @Override
    public WebResourceRoot getResources()
    {
        return resources;
    }

    @Override
    public CustomWebappClassLoader copyWithoutTransformers()
    {
        // The copy keeps the same parent. It is started only after the state has been copied into
        // it. A start failure becomes unchecked, because this method declares no checked
        // exception.
        CustomWebappClassLoader result = new CustomWebappClassLoader(getParent());
        super.copyStateWithoutTransformers(result);
        try {
            result.start();
        } catch (org.apache.catalina.LifecycleException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
