package com.callazo.green.extensionsupport;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extension manager of one desktop application type (e.g. "viewbuilder"): starts extensions by
 * giving each a class loader over its "&lt;type&gt;/classes" and "&lt;type&gt;/lib" content and
 * announcing it to the provider lists, and stops them again.
 */
public class SimpleExtensionManager extends ExtensionManager
{
    private final ExtensionClassLoaderFactory classLoaderFactory;
    /**
     * Insertion order, so getMyStartedExtensions lists extensions in start order. Guarded by this.
     */
    private final Map<Extension, SimpleExtension> started = new LinkedHashMap<>();

    /**
     * @param type the application type, which is also the directory inside an extension that
     *             holds this application's classes
     */
    public SimpleExtensionManager(String type)
    {
        super(type);
        classLoaderFactory = new ExtensionClassLoaderFactory(type);
    }

    /**
     * Starts each extension not yet started. An extension whose licence requirements are not met,
     * or whose class loader cannot be built, is reported and left stopped.
     */
    public void startExtensions(Collection<Extension> extensions)
    {
        for (Extension extension : extensions)
        {
            // The lock is held only for this check. It is not held while the class loader is built
            // or while the start is announced.
            synchronized (this)
            {
                if (started.containsKey(extension))
                    continue;
            }
            try
            {
                // The licence check comes first, so no class loader is built for an extension that
                // may not run.
                extension.verifyLicenseRequirements(true);
                SimpleExtension simpleExtension = new SimpleExtension(extension, classLoaderFactory.createClassLoader(getClass().getClassLoader(), extension));
                synchronized (this)
                {
                    // Recorded before the start is announced, so lookups made during the
                    // announcement already find it.
                    started.put(extension, simpleExtension);
                }
                ExtensionManager.extensionStarted(simpleExtension);
            }
            catch (Exception | LinkageError e)
            {
                ExtensionProviderLogger.getForExtension(extension).println("Cannot start " + extension.getName(), e);
            }
        }
    }

    public synchronized List<SimpleExtension> getMyStartedExtensions()
    {
        // A copy, so callers can iterate it while extensions start or stop.
        return new ArrayList<>(started.values());
    }

    public void stopExtensions(Collection<SimpleExtension> extensions)
    {
        // Iterates over a copy, so the loop is not disturbed if the given collection changes while
        // extensions stop.
        for (SimpleExtension extension : new ArrayList<>(extensions))
            stopExtension(extension);
    }

    /**
     * Withdraws the extension's providers, closes what it registered and its class loader.
     */
    public void stopExtension(SimpleExtension simpleExtension)
    {
        // Providers are withdrawn first, while the class loader is still open.
        ExtensionManager.extensionStopping(simpleExtension);
        synchronized (this)
        {
            started.remove(simpleExtension.getExtension());
        }
        try
        {
            simpleExtension.getExtension().closeRegisteredAutoClosables();
        }
        catch (UnsupportedOperationException e)
        {
            // this kind of extension registers nothing
        }
        // The loader is closed last, after everything the extension registered has been closed.
        ClassLoader classLoader = simpleExtension.getClassLoader();
        if (classLoader instanceof Closeable)
        {
            try
            {
                ((Closeable) classLoader).close();
            }
            catch (IOException e)
            {
                ExtensionProviderLogger.getForExtension(simpleExtension.getExtension()).println("Cannot close class loader", e);
            }
        }
    }

    /**
     * The started form of the extension, or a new one (with its own class loader) when it is not
     * running.
     */
    public SimpleExtension createSimpleExtension(Extension extension) throws Exception
    {
        // A newly built extension is not recorded as started, so getExtension does not map its
        // class loader.
        synchronized (this)
        {
            SimpleExtension simpleExtension = started.get(extension);
            if (simpleExtension != null)
                return simpleExtension;
        }
        return new SimpleExtension(extension, classLoaderFactory.createClassLoader(getClass().getClassLoader(), extension));
    }

    /**
     * The started extension whose class loader is the given one or one of its parents.
     */
    @Override
    public synchronized Extension getExtension(ClassLoader classloader)
    {
        // Walks from the given loader up to the root, and the nearest loader owned by a started
        // extension wins. A null loader gives null.
        for (ClassLoader loader = classloader; loader != null; loader = loader.getParent())
        {
            for (SimpleExtension simpleExtension : started.values())
            {
                if (simpleExtension.getClassLoader() == loader)
                    return simpleExtension.getExtension();
            }
        }
        return null;
    }
}
