/*
 * Supplies extensions with their descriptive fields by asking the shared InfoDataLoader for its
 * latest data on every call, so getters read whatever document the loader currently holds.
 * Identity rests on name plus type alone: equals, hashCode and compareTo all use them, and
 * subclasses supply the type. Licence id and properties are plain fields filled in from outside or
 * from the info data. Resources the extension registers are gathered for closing in reverse order.
 */
package com.callazo.green.extensionsupport.impl;

import com.callazo.green.extensionsupport.Extension;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Common part of the extensions described by an info.xml: name from the file, the other
 * descriptive fields and provider declarations from the info data, licence data filled in by the
 * licence checks.
 * <p>
 * info.xml children read here: version, display-name (or name), description, vendor and
 * supported-applications (one child element per application name).
 */
public abstract class BaseExtensionImpl implements Extension
{
    /**
     * The name given at construction takes part in equality and ordering, and it is the last
     * fallback for the display name.
     */
    protected final String name;
    protected final InfoDataLoader dataLoader;

    /**
     * Stays null until a licence check or readLicenseIdFromInfo sets it; there is no default.
     */
    private String licenseId;
    private Properties licenseProperties;
    /**
     * All access goes through a lock on the list itself.
     */
    private final List<AutoCloseable> autoCloseables = new ArrayList<>();

    protected BaseExtensionImpl(@NotNull String name, @NotNull InfoDataLoader dataLoader)
    {
        this.name = name;
        this.dataLoader = dataLoader;
    }

    @Override
    public File getSourceFile()
    {
        return dataLoader.getSourceFile();
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getVersion()
    {
        return text("version", "");
    }

    @Override
    public String getDisplayName()
    {
        // Fallback chain is display-name, then name, then the extension's own name, with empty
        // text counting as absent. For example, an empty display-name with name "Reports" gives
        // "Reports".
        String displayName = text("display-name", null);
        if (displayName == null || displayName.length() == 0)
            displayName = text("name", null);
        return displayName == null || displayName.length() == 0 ? name : displayName;
    }

    @Override
    public String getDescription()
    {
        return text("description", "");
    }

    @Override
    public String getVendor()
    {
        return text("vendor", "");
    }

    /**
     * @param path a child name of the info root, or a '/'-separated path of child names
     */
    @Override
    public Element getElement(String path)
    {
        Element element = dataLoader.getLastestData().getRootElement();
        // Empty steps are skipped, so "a//b" and "/a/b" walk like "a/b", and an empty path returns
        // the root itself. JDOM getChild takes the first child with the step's name. The walk
        // returns null as soon as a step is missing.
        for (String step : path.split("/"))
        {
            if (step.length() == 0)
                continue;
            element = element.getChild(step);
            if (element == null)
                return null;
        }
        return element;
    }

    @Override
    public List<String> getSupportedApplications()
    {
        Element apps = getElement("supported-applications");
        if (apps == null)
            return Collections.emptyList();
        List<String> result = new ArrayList<>();
        // Only the trimmed text of each child counts, whatever the child element is called, and
        // blank entries are dropped.
        for (Object child : apps.getChildren())
        {
            String app = ((Element) child).getTextTrim();
            if (app.length() > 0)
                result.add(app);
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public Properties getLicenseProperties()
    {
        return licenseProperties;
    }

    public void setLicenseProperties(Properties licenseProperties)
    {
        this.licenseProperties = licenseProperties;
    }

    @Override
    public String getLicenseId()
    {
        return licenseId;
    }

    public void setLicenseId(String licenseId)
    {
        this.licenseId = licenseId;
    }

    /**
     * Checks the license-requirements element of the info data (when present).
     */
    protected void verifyDeclaredLicenseRequirements()
    {
        // The element is passed on as returned, which is null when license-requirements is absent.
        new LicenseRequirements(this, getElement("license-requirements"), true).verify();
    }

    /**
     * Reads the licence id from license-requirements/license-file/@id, when declared.
     */
    protected void readLicenseIdFromInfo()
    {
        Element licenseFile = getElement("license-requirements/license-file");
        // When the element or its id attribute is missing, the current licence id is left as it
        // is, not cleared.
        if (licenseFile != null && licenseFile.getAttributeValue("id") != null)
            setLicenseId(licenseFile.getAttributeValue("id"));
    }

    @Override
    public void registerAutoClosable(@NotNull AutoCloseable autoCloseable)
    {
        synchronized (autoCloseables)
        {
            autoCloseables.add(autoCloseable);
        }
    }

    @Override
    public void unregisterAutoClosable(@NotNull AutoCloseable autoCloseable)
    {
        synchronized (autoCloseables)
        {
            autoCloseables.remove(autoCloseable);
        }
    }

    /**
     * Closes in reverse order of registration; a failing close is printed and the rest still run.
     */
    @Override
    public void closeRegisteredAutoClosables()
    {
        List<AutoCloseable> toClose;
        synchronized (autoCloseables)
        {
            // The list is copied and emptied under the lock, so the close calls run without
            // holding it. Anything registered meanwhile waits for the next call.
            toClose = new ArrayList<>(autoCloseables);
            autoCloseables.clear();
        }
        Collections.reverse(toClose);
        for (AutoCloseable closeable : toClose)
        {
            try
            {
                closeable.close();
            }
            catch (Exception e)
            {
                // A failing close is printed with the extension's name, and the loop goes on to
                // the remaining resources.
                System.err.println("Error closing resource of extension " + name + ": " + e);
            }
        }
    }

    /**
     * Orders by name, then by type.
     */
    @Override
    public int compareTo(Extension other)
    {
        // Name decides first, so "a" sorts before "b" whatever their types; only equal names fall
        // back to the type order.
        int result = getName().compareTo(other.getName());
        return result != 0 ? result : getType().compareTo(other.getType());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Extension)) return false;
        Extension other = (Extension) o;
        // Type is compared by reference and name by equals. hashCode mixes the same two values, so
        // equal extensions hash alike.
        return getType() == other.getType() && getName().equals(other.getName());
    }

    @Override
    public int hashCode()
    {
        return getName().hashCode() * 31 + getType().hashCode();
    }

    @Override
    public String toString()
    {
        return getType() + " '" + name + "' (" + getSourceFile() + ")";
    }

    private String text(String child, String defaultValue)
    {
        // A null from the loader means the child is absent, and the caller's default replaces it;
        // empty text is returned as is.
        String text = dataLoader.getLastestData().getText(child);
        return text == null ? defaultValue : text;
    }
}
