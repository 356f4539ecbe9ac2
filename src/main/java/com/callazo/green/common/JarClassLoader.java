/*
 * Loads classes out of jar files and filters them through a caller-supplied matcher. Each scanned
 * jar is first appended to this loader's URL list. Every ".class" entry name is then turned into a
 * dotted class name and loaded, with the thread's context class loader as parent, so ordinary
 * parent-first delegation applies. The Path overload opens and closes the jar around the scan, but
 * the added URL stays registered for later loads.
 */
package com.callazo.green.common;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarClassLoader extends URLClassLoader
{

    public JarClassLoader()
    {
        // Starts with no URLs; jars are added only through addJar.
        super(new URL[0], Thread.currentThread().getContextClassLoader());
    }

    /*
     * Adds the given jar file to the classpath.
     *
     * @param   jar
     *          the jar file which will be added
     */
    public void addJar(final JarFile jar)
    {
        try
        {
            // The URL is built from the jar's file path; if it is malformed, the jar is silently
            // not added.
            URL url = new URL("file", null, jar.getName());
            addURL(url);
        }
        catch (final MalformedURLException ignored)
        {}
    }

    public List <Class> getClassesFromJar(JarFile jarFile, JarClassMatcher matcher)
    {
        addJar(jarFile);
        List<Class> classList = new ArrayList<>();
        String classPath = null;
        for (Enumeration jarEntries = jarFile.entries(); jarEntries.hasMoreElements();)
        {
            ZipEntry jarEntry = (ZipEntry) jarEntries.nextElement();
            classPath = jarEntry.getName();
            if (!classPath.endsWith(".class"))
                continue;

            final String className = formatClassPackage(classPath);
            try
            {
                // Any failure to load or link an entry, such as a missing dependency or a name
                // that is not a class, is swallowed, so that class is left out of the result and
                // the scan goes on.
                final Class aClass = loadClass(className);
                if (matcher.keepClass(aClass))
                    classList.add(aClass);
            }
            catch (Throwable ignored)
            {
            }
        }

        return classList;
    }

    public List<Class> getClassesFromJar(Path jarFilePath, JarClassMatcher matcher) throws IOException
    {
        try (JarFile jarFile = new JarFile(jarFilePath.toFile()))
        {
            return getClassesFromJar(jarFile, matcher);
        }
    }

    /**
     * Formats the jar file entry information into a package friendly naming
     * convention.
     */
    private String formatClassPackage(final String name)
    {
        // trim the .class ending
        String workName = name;
        if (workName.endsWith(".class"))
            workName = workName.substring(0, name.length() - 6);

        // replace any directory chars with dots
        workName = workName.replace('\\', '/');
        // Example: "com/acme/Util.class" becomes "com/acme/Util" and then "com.acme.Util".
        workName = workName.replace('/', '.');

        return workName;
    }

    public interface JarClassMatcher
    {
        boolean keepClass(Class clazz);
    }
}
