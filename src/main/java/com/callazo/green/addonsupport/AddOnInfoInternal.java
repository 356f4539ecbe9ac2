/*
 * Gives each add-on a context object that comes from the application context, with static lookups
 * for the current application, a named extension, an Extension object or a class loader. Each
 * lookup passes its argument to a differently named bean. Subclasses supply the add-on's data
 * directory, diagnostic name, extension, URI conversion and shared API, and keep a registry of
 * AutoCloseables to close at shutdown.
 */
package com.callazo.green.addonsupport;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class AddOnInfoInternal extends AddOnInfo
{
    /**
     * Get a handle to the <code>AddOnInfoInternal</code> for the current application.
     */
    static public @NotNull
    AddOnInfoInternal getAddOnInfoInternal() {
        // Uses the no-argument bean, so the result depends on how the context resolves the current
        // application.
        return ApplicationContextFactory.getBean(AddOnInfoInternal.class, "addOnInfoInternal");
    }

    static public @NotNull
    AddOnInfoInternal getAddOnInfoInternalNamed( @NotNull String extensionName) {
        // The extension name is passed as a bean constructor argument, so each call may yield a
        // separate instance.
        return ApplicationContextFactory.getBean(AddOnInfoInternal.class, "addOnInfoNamed", extensionName);
    }

    static public @NotNull
    AddOnInfoInternal getAddOnInfoInternalFrom(@NotNull Extension extension) {
        return ApplicationContextFactory.getBean(AddOnInfoInternal.class, "addOnInfoFrom", extension);
    }

    static public @NotNull
    AddOnInfoInternal getAddOnInfoInternalFor(@NotNull ClassLoader classLoader) {
        return ApplicationContextFactory.getBean(AddOnInfoInternal.class, "addOnInfoFor", classLoader);
    }

    static public @NotNull List<File> getDataLocationsForAllExtensions() {
        // Treats the system extension's data directory as a sibling of every other extension's
        // directory, so their shared parent is the one listed.
        AddOnInfoInternal systemAddOnInfo = getAddOnInfoInternalFrom(ExtensionManager.getSystemExtension());
        // The filter keeps only subdirectories and drops loose files in that parent.
        File[] dirs = systemAddOnInfo.getDataLocation().getParentFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        // listFiles returns null when the parent is not a readable directory, which gives an empty
        // list here instead.
        if (dirs == null){
            return Collections.emptyList();
        }
        else {
            // Arrays.asList is fixed-size, so callers cannot add or remove entries.
            return Arrays.asList(dirs);
        }
    }

    abstract public @NotNull File getDataLocation();

    /**
     * Returns the name of the application for use in diagnostic messages, exceptions, etc.
     */
    abstract public @NotNull String getNameForDiagnostics();

    abstract public @NotNull Extension getExtension();

    /**
     * Registers an object that must be closed when the add-on is shut down.
     */
    abstract public void registerAutoClosable(@NotNull AutoCloseable closeable);
    /**
     * Removes an object registered above so it is not closed at shutdown.
     */
    abstract public void unregisterAutoClosable(@NotNull AutoCloseable closeable);

    /**
     * Closes all currently registered AutoCloseables.
     */
    abstract public void closeRegisteredAutoClosables();

    /**
     * Converts a URI for use by this add-on.
     */
    abstract public @NotNull
    String convertURI(@NotNull String uri);
    /**
     * The URI overload of the string conversion above.
     */
    abstract public @NotNull
    URI convertURI(@NotNull URI uri);

    abstract public @NotNull
    SharedApi getSharedAPI();
}
