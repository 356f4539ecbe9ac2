package com.callazo.green.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class loader that finds resources (property bundles) as files in one directory, for
 * {@link java.util.ResourceBundle#getBundle(String, java.util.Locale, ClassLoader)}. Resources
 * not found there come from the parent loader.
 */
public class PropertyClassLoader extends ClassLoader
{
    /** The directory the resources are in; subclasses set it. */
    protected File resourceLocation;

    /**
     * Leaves resourceLocation null for the subclass to set. Until it is set, findFile finds
     * nothing and every lookup goes to the parent.
     */
    protected PropertyClassLoader()
    {
        // The parent is the loader of this class, so a resource not in the directory comes from
        // the application's class path.
        super(PropertyClassLoader.class.getClassLoader());
    }

    /**
     * @param basepath the directory of the resources, relative to the webroot directory
     */
    public PropertyClassLoader(String basepath)
    {
        this();
        resourceLocation = new File(CJProductDirectories.getWebrootDir(), basepath);
    }

    public File getResourceDirectory()
    {
        return resourceLocation;
    }

    private File findFile(String name)
    {
        if (resourceLocation == null || name == null)
            return null;
        File file = new File(resourceLocation, name);
        // only files inside the resource directory
        if (!CJFileUtils.isDescendantOfFile(resourceLocation, file) || !file.isFile())
            return null;
        return file;
    }

    @Override
    public URL getResource(String name)
    {
        File file = findFile(name);
        if (file != null)
        {
            try
            {
                return file.toURI().toURL();
            }
            catch (MalformedURLException e)
            {
                // fall through to the parent
            }
        }
        return super.getResource(name);
    }

    @Override
    public InputStream getResourceAsStream(String name)
    {
        File file = findFile(name);
        if (file != null)
        {
            try
            {
                return new FileInputStream(file);
            }
            catch (IOException e)
            {
                // A file that exists but cannot be opened gives null, not the parent's resource.
                // The caller closes the returned stream.
                return null;
            }
        }
        return super.getResourceAsStream(name);
    }
}
