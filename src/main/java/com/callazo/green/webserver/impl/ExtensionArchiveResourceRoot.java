package com.callazo.green.webserver.impl;

import com.callazo.green.common.CJProduct;
import com.callazo.green.extensionsupport.Extension;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.WebResource;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.webresources.StandardRoot;

/**
 * Extends WebAppArchiveResourceRoot to also pick up any jar files under /webapp/WEB-INF/lib.
 * This basically allows addons to make libs located in the addon available to the webapp.
 */
class ExtensionArchiveResourceRoot extends WebAppArchiveResourceRoot
{
    /**
     * Extension content sits under /webapp inside the archive, so all lookups are shifted by this
     * prefix.
     */
    private static final String WEBAPP_PATH = "/webapp";
    private static final String CLASSES_PATH = WEBAPP_PATH + "/WEB-INF/classes";
    private static final String LIBS_PATH = WEBAPP_PATH + "/WEB-INF/lib";

    ExtensionArchiveResourceRoot(Extension extension)
    {
        super(extension);
        // Replaces the context set by the superclass.
        setContext(new ExtensionArchiveContext());
    }

    // Class loader resources of an extension live below /webapp/WEB-INF/classes rather than /WEB-INF/classes,
    // so the class loader lookups call StandardRoot's non-classloader lookups through reflection with that prefix.

    /**
     * {@inheritDoc}
     * This looks the path up below /webapp/WEB-INF/classes and, if that comes back with a URL that is null,
     * falls back to the superclass.
     */
    @Override
    public WebResource getClassLoaderResource(String path)
    {
        try
        {
            // The private StandardRoot method is looked up on each call. Renaming it in Tomcat
            // turns every lookup into null.
            Method getResourceMethod = StandardRoot.class.getDeclaredMethod("getResource", String.class, boolean.class, boolean.class);
            getResourceMethod.setAccessible(true);
            Object result = getResourceMethod.invoke(this, CLASSES_PATH + path, true, true);
            WebResource resource = (WebResource) result;

            // Assumes the reflective call never returns null.
            if (resource.getURL() == null)
                // not found below /webapp/WEB-INF/classes so use the default lookup
                resource = super.getClassLoaderResource(path);

            return resource;
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
        {
            CJProduct.logFault("Unexpected error", e);
        }
        // Reached only after a logged reflection failure.
        return null;
    }

    /**
     * {@inheritDoc}
     * This looks the path up below /webapp/WEB-INF/classes.
     */
    public WebResource[] getClassLoaderResources(String path)
    {
        try
        {
            Method getResourcesMethod = StandardRoot.class.getDeclaredMethod("getResources", String.class, boolean.class);
            getResourcesMethod.setAccessible(true);
            // Unlike the single-resource lookup, there is no fallback to the superclass.
            Object result = getResourcesMethod.invoke(this, CLASSES_PATH + path, true);
            return (WebResource[]) result;
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
        {
            CJProduct.logFault("Unexpected error", e);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     * This calls the superclass and, if that comes back with a URL that is null,
     * looks the path up again below /webapp.
     */
    @Override
    public WebResource getResource(String path)
    {
        WebResource resource = super.getResource(path);
        // Retries with the /webapp prefix so pages resolve whether or not the caller included it.
        if (resource.getURL() == null)
        {
            // handle the case where the resource is only found below /webapp
            resource = super.getResource(WEBAPP_PATH + path);
        }
        return resource;
    }


    protected void processWebInfLib() throws LifecycleException
    {
        WebResource[] possibleJars = listResources(LIBS_PATH, false);

        // Mount each jar found in /webapp/WEB-INF/lib as a classes jar below /webapp/WEB-INF/classes
        for (WebResource possibleJar : possibleJars)
        {
            if (possibleJar.isFile() && (possibleJar.getName().endsWith(".jar")))
            {
                // Mounting jars at the classes path makes their contents visible through
                // getClassLoaderResource.
                createWebResourceSet(WebResourceRoot.ResourceSetType.CLASSES_JAR, CLASSES_PATH, possibleJar.getURL(), "/");
            }
        }
    }

    private boolean isWebPage(String path)
    {
        return path.endsWith(".jsp") || path.endsWith(".js") || path.endsWith(".html") || path.endsWith(".htm") || path.endsWith(".css") ||
                path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".gif") || path.endsWith(".json");
    }

}
