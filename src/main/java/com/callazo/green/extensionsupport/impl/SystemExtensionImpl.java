/*
 * Presents the product itself as an extension with fixed answers: the product base directory as
 * source, empty version, description and vendor, no elements, no licence data and no supported
 * applications.
 */
package com.callazo.green.extensionsupport.impl;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.extensionsupport.Extension;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * The product itself seen as an extension: what ExtensionManager answers for code that belongs
 * to no add-on or built-in. It declares nothing and needs no licence beyond the product's.
 */
public class SystemExtensionImpl implements Extension
{
    public static final String NAME = "system";

    @Override
    public Type getType()
    {
        return Type.system;
    }

    @Override
    public File getSourceFile()
    {
        // The product has no archive of its own, so its base directory serves as the source.
        return CJProductDirectories.getBaseDir();
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getVersion()
    {
        return "";
    }

    @Override
    public String getDisplayName()
    {
        return "System";
    }

    @Override
    public String getDescription()
    {
        return "";
    }

    @Override
    public String getVendor()
    {
        return "";
    }

    @Override
    public Element getElement(String name)
    {
        // Returns null for every name, so callers see the system extension as declaring nothing.
        return null;
    }

    /**
     * Left empty because there are no requirements to check, whether started or not.
     */
    @Override
    public void verifyLicenseRequirements(boolean started)
    {
    }

    @Override
    public Properties getLicenseProperties()
    {
        // Null rather than empty Properties, so callers must check for null.
        return null;
    }

    @Override
    public String getLicenseId()
    {
        return null;
    }

    @Override
    public List<String> getSupportedApplications()
    {
        return Collections.emptyList();
    }

    @Override
    public int compareTo(Extension other)
    {
        // Orders by name first and breaks ties by the enum order of the type, so a system
        // extension and another extension named "system" are still told apart; against a built-in
        // named "alpha", "system" sorts after it.
        int result = getName().compareTo(other.getName());
        return result != 0 ? result : getType().compareTo(other.getType());
    }

    @Override
    public String toString()
    {
        return "system extension";
    }
}
