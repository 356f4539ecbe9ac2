/*
 * Keeps process-wide extension state in static fields: the registered managers, the provider lists
 * keyed by XML element name, the started extensions and the listeners. Subclasses, one per
 * application type, answer which extension owns a class loader, and they filter discovered
 * builtins and addons by that type. Start and stop notifications push each extension to every
 * provider list and listener, and a provider list created later is replayed with the extensions
 * already started. Most static methods lock the class, and the listener list also has its own
 * monitor.
 */
package com.callazo.green.extensionsupport;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.extensionsupport.locator.ExtensionLocator;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public abstract class ExtensionManager
{
    public final static File addOnsDir = CJProductDirectories.getAddonsDir();
    public final static File builtInsDir = new File(CJProductDirectories.getBaseDir(), "bin/builtins");

    /**
     * Resolved from the application context when this class initialises, and returned whenever no
     * manager claims a class loader.
     */
    private static final Extension systemExtension = ApplicationContextFactory.getBean(Extension.class, Extension.Type.system.toString());
    private static final Map<String, ExtensionProviderList> providerListMap = new HashMap<>();
    private static final Set<ExtensionProviderClassFactory> startedExtensions = new HashSet<>();
    private static final List<ExtensionManager> managers = new ArrayList<>();
    private static final List<ExtensionListener> listeners = new ArrayList<>();

    protected final String type;

    public ExtensionManager(String type)
    {
        this.type = type;
    }

    /**
     * Keeps at most one manager per type string: an earlier manager with an equal type is removed
     * and the new one is appended, so determineExtension consults it last.
     */
    public synchronized static <T extends ExtensionManager> T registerManager(T newManager)
    {
        for (final Iterator<ExtensionManager> iterator = managers.iterator(); iterator.hasNext(); )
        {
            ExtensionManager manager = iterator.next();
            if (manager.type.equals(newManager.type))
            {
                // This type of manager has already been registered, remove that one.
                iterator.remove();
            }
        }

        managers.add(newManager);
        return newManager;
    }

    public static Extension determineCurrentExtension()
    {
        return determineExtension(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Asks the managers in registration order and returns the first non-null answer, falling back
     * to the system extension.
     */
    public synchronized static Extension determineExtension(ClassLoader classloader)
    {
        for (ExtensionManager manager : managers)
        {
            Extension extension = manager.getExtension(classloader);
            if (extension != null)
            {
                return extension;
            }
        }
        return systemExtension;
    }

    /**
     * Scans the started set, whose iteration order is unspecified, and returns the first extension
     * matching both type and name. An extension named "graphics_control" matches on name alone,
     * whatever its type. Returns null when nothing matches.
     */
    public synchronized static Extension getStartedExtension(Extension.Type type, String name)
    {
        for (ExtensionProviderClassFactory extensionRef : startedExtensions)
        {
            final Extension extension = extensionRef.getExtension();
            if (extension.getType() == type && extension.getName().equals(name))
            {
                return extension;
            }
            if (extension.getName().equals(name) && extension.getName().equals("graphics_control"))
                return extension;
        }

        return null;
    }

    public static Extension getSystemExtension()
    {
        return systemExtension;
    }

    /**
     * Creates the list on the first request for an element name and replays each started extension
     * into it before storing it. Later calls with the same name return that list, whatever
     * providerClass they pass.
     */
    public synchronized static <T> ExtensionProviderList<T> getProviderList(String xmlElementName, Class<T> providerClass)
    {
        //noinspection unchecked
        ExtensionProviderList<T> extensionProviderList = providerListMap.get(xmlElementName);
        if (extensionProviderList == null)
        {
            extensionProviderList = new ExtensionProviderList<>(xmlElementName, providerClass);
            // Send already started extensions to the new list
            for (ExtensionProviderClassFactory startedExtension : startedExtensions)
            {
                extensionProviderList.extensionStarted(startedExtension);
            }
            providerListMap.put(xmlElementName, extensionProviderList);
        }
        return extensionProviderList;
    }

    public static Extension getProviderExtension(Object providerInstance)
    {
        // providerInstance must be a proxy from ContextClassLoaderProxyFactory.
        // Proxy.getInvocationHandler throws IllegalArgumentException for other objects, and a
        // different handler type fails the cast.
        final InvocationHandler invocationHandler = Proxy.getInvocationHandler(providerInstance);
        final ClassLoader classLoader = ((ContextClassLoaderProxyFactory.ContextClassLoaderInvocationHandler) invocationHandler).getClassLoader();
        return determineExtension(classLoader);
    }

    /**
     * Takes only the listener-list monitor, not the class lock held by the start and stop
     * notifications.
     */
    public static void addExtentionListener(ExtensionListener listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    /**
     * Provider lists are updated before listeners are told, and the extension joins the started
     * set last. Because getProviderList shares the class lock, a new list cannot miss it or
     * receive it twice. An exception from a list or listener leaves the extension out of the
     * started set.
     */
    public synchronized static void extensionStarted(ExtensionProviderClassFactory extensionClassFactory)
    {
        for (ExtensionProviderList providerList : providerListMap.values())
        {
            providerList.extensionStarted(extensionClassFactory);
        }
        synchronized (listeners)
        {
            for (ExtensionListener listener : listeners)
            {
                listener.started(extensionClassFactory.getExtension());
            }
        }
        startedExtensions.add(extensionClassFactory);
    }

    /**
     * Mirrors extensionStarted: lists drop the extension's provider and listeners hear stopping
     * before the extension leaves the started set.
     */
    public synchronized static void extensionStopping(ExtensionProviderClassFactory extensionClassFactory)
    {
        for (ExtensionProviderList providerList : providerListMap.values())
        {
            providerList.extensionStopping(extensionClassFactory);
        }
        synchronized (listeners)
        {
            for (ExtensionListener listener : listeners)
            {
                listener.stopping(extensionClassFactory.getExtension());
            }
        }
        startedExtensions.remove(extensionClassFactory);
    }

    public Set<Extension> findBuiltins()
    {
        List<File> dirsAndFiles = new ExtensionLocator(".builtin", builtInsDir, CJProduct.isDeveloperIgnoreOverride()).findExtensionFilesAndDirectories();
        return loadBuiltIns(dirsAndFiles);
    }

    @NotNull
    private Set<Extension> loadBuiltIns(List<File> dirsAndFiles)
    {
        // The TreeSet orders and de-duplicates by Extension.compareTo. Only extensions listing
        // this manager's type among their supported applications are kept.
        Set<Extension> builtins = new TreeSet<>();
        for (File file : dirsAndFiles)
        {
            // A file "charts.builtin" yields "charts", and a directory "charts" stays "charts".
            String name = file.isDirectory() ? file.getName() : FilenameUtils.removeExtension(file.getName());
            Extension builtIn = createBuiltIn(name, file);
            if (supports(builtIn))
            {
                builtins.add(builtIn);
            }
        }
        return builtins;
    }

    public Set<Extension> findAddons(Collection<String> enabledAddons)
    {
        List<File> dirsAndFiles = new ExtensionLocator(".addon", addOnsDir, true).findExtensionFilesAndDirectories();
        return loadAddons(enabledAddons, dirsAndFiles);
    }

    @NotNull
    private Set<Extension> loadAddons(Collection<String> enabledAddons, List<File> dirsAndFiles)
    {
        Set<Extension> addons = new TreeSet<>();

        for (File file : dirsAndFiles)
        {
            String name = file.isDirectory() ? file.getName() : FilenameUtils.removeExtension(file.getName());

            // A null enabledAddons accepts every addon found. Otherwise only names in the
            // collection are created, so an empty collection accepts none.
            if (enabledAddons != null && !enabledAddons.contains(name))
            {
                continue;
            }

            Extension addOn = createAddOn(name, file, false);
            if (supports(addOn))
            {
                addons.add(addOn);
            }
        }

        return addons;
    }

    protected final Extension createBuiltIn(String name, File file)
    {
        return ApplicationContextFactory.getBean(Extension.class, "builtIn", name, file);
    }

    protected final Extension createAddOn(String name, File file, boolean legacyAddon)
    {
        return ApplicationContextFactory.getBean(Extension.class, "addOn", name, file, legacyAddon);
    }

    protected boolean supports(Extension extension)
    {
        return extension.getSupportedApplications().contains(type);
    }

    /**
     * A directory qualifies when it has a child named type, and an archive when it holds the entry
     * type + "/". An archive that cannot be opened or read counts as unsupported, and it is closed
     * on every path.
     */
    protected boolean supportsType(String type, File fileOrDir)
    {
        if (fileOrDir.isDirectory())
        {
            return new File(fileOrDir, type).exists();
        }
        ZippedFile zippedFile = null;
        try
        {
            zippedFile = new ZippedFile(fileOrDir);
            return zippedFile.getEntry(type + "/") != null;
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            IOUtils.closeQuietly(zippedFile);
        }
    }

    /**
     * Classifies by parent directory alone: a file directly in builtInsDir becomes a builtin, one
     * directly in addOnsDir an addon, and anything else yields null. Unlike the find methods, it
     * applies no supported-application filter.
     */
    public Extension createExtension(File sourceFile)
    {
        String name = sourceFile.isDirectory() ? sourceFile.getName() : FilenameUtils.removeExtension(sourceFile.getName());
        if (sourceFile.getParentFile().equals(builtInsDir))
        {
            return createBuiltIn(name, sourceFile);
        }
        else if (sourceFile.getParentFile().equals(addOnsDir))
        {
            return createAddOn(name, sourceFile, false);
        }
        return null;
    }

    /**
     * Returns the extension owning the class loader, or null so that determineExtension tries the
     * next manager.
     */
    public abstract Extension getExtension(ClassLoader classloader);
}
