package com.callazo.green.extensionsupport;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Describes one loaded extension; ordering through Comparable is what the TreeSets in
 * ExtensionManager use to sort and de-duplicate extensions.
 */
public interface Extension extends Comparable<Extension>
{
    /**
     * Specifies the type of extension (builtin, addon, or system)
     */
    public enum Type {addon, builtin, system}

    /** Returns an indication of where this extension is loaded from. */
    Type getType();

    /** Returns the file from which this extension is loaded, this may be a jar file or a directory. */
    File getSourceFile();

    /** The name of the extension. This is used as a 'short name' and to uniquely identify the extension if prorties are stored. */
    String getName();

    /** The version of the extension. */
    String getVersion();

    /** The display name of the extions, this is the name that will be displayed to users (defaults ro the extension name) */
    String getDisplayName();

    /** The description of the extension (otpional) */
    String getDescription();

    /* The name of the vendor. */
    String getVendor();

    /** Return the xml element for the given path (null if not found). */
    Element getElement(String name);

    /** Verify's that the extension license is valid for startup or, optionally, started operation. */
    void verifyLicenseRequirements(boolean started);

    /** Returns the license details (if any). */
    Properties getLicenseProperties();

    /** Returns the ID (name) of the extension as known to the owning vendor. */
    String getLicenseId();

    /** Returns a list (possibly empty) of the supported applications for this extension e.g. webui, datanalytics, ... */
    List<String> getSupportedApplications();

    /**
     * Add an instance of AutoCloseable to this extension to have it auto closed when the extension stops
     * @param autoCloseable An instance of AutoCloseable
     */
    default void registerAutoClosable(@NotNull AutoCloseable autoCloseable)
    {
        // By default auto-close registration is unsupported; an implementation must override all
        // three methods to take part.
        throw new UnsupportedOperationException("This extension does not support autoclosable");
    }

    /**
     * Unregister an instance of AutoCloseable from this extension
     * @param autoCloseable An instance of AutoCloseable
     */
    default void unregisterAutoClosable(@NotNull AutoCloseable autoCloseable)
    {
        throw new UnsupportedOperationException("This extension does not support autoclosable");
    }

    /**
     * Force the closure of all registered {@link AutoCloseable}'s
     */
    default void closeRegisteredAutoClosables()
    {
        throw new UnsupportedOperationException("This extension does not support autoclosable");
    }
}
