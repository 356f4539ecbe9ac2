/*
 * Builds one URLClassLoader per extension whose search path covers each configured subdirectory of
 * the extension's source, whether that source is an unpacked directory or an archive. For a
 * directory it lists each subdirectory's lib files and classes folder as file URLs. For an archive
 * it points jar: URLs at the classes folders inside it and at each nested lib jar through the
 * jarjar protocol. The resulting loader also reports which extension it belongs to.
 */
package com.callazo.green.extensionsupport;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ExtensionClassLoaderFactory
{

    /**
     * Runs once when the class loads, so the jarjar protocol handler lookup is configured before
     * any jar:jarjar: URL is built below.
     */
    static
    {
        JarJarURLConnection.register();
    }
    private final String[] subdirs;

    public ExtensionClassLoaderFactory(String ... subdirs)
    {
        this.subdirs = new String[subdirs.length];
        for (int i = 0; i < subdirs.length; i++)
        {
            final String subdir = subdirs[i];
            // Normalises each name to end in a slash, so "webui" becomes "webui/" and the paths
            // concatenated later need no separator of their own.
            this.subdirs[i] = subdir.endsWith("/") ? subdir : subdir.concat("/");
        }
    }

    public ClassLoader createClassLoader(ClassLoader parent, Extension extension) throws Exception
    {
        File sourceFile = extension.getSourceFile();
        if (sourceFile.isDirectory())
        {
            return new ExtensionAwareURLClassLoader(parent, extension, getSubDirs(sourceFile));
        }
        return new ExtensionAwareURLClassLoader(parent, extension, getEntries(sourceFile));
    }

    private URL[] getSubDirs(File sourceFile) throws MalformedURLException
    {
        List<URL> urls = new ArrayList<>();
        for (String subdir : subdirs)
        {
            final File libsDir = new File(new File(sourceFile, subdir), "lib");
            // listFiles returns null when lib is missing or is not a directory, and then only the
            // classes folder is added. Every file found is added, not only jars, in whatever order
            // the file system gives.
            final File[] libs = libsDir.listFiles();
            if (libs != null)
            {
                for (File lib : libs)
                {
                    urls.add(lib.toURI().toURL());
                }
            }
            // URLClassLoader searches URLs in order, so each subdirectory's libs are searched
            // before its classes folder.
            urls.add(new File(new File(sourceFile, subdir), "classes").toURI().toURL());
        }
        return urls.toArray(new URL[urls.size()]);
    }

    private URL[] getEntries(File sourceFile) throws IOException
    {
        List<URL> urls = new ArrayList<>();
        String url = sourceFile.toURI().toURL().toString();
        Set<String> libSubdirs = new TreeSet<>();

        for (String subdir : subdirs)
        {
            // For jar files, we rebase the classes directory to the jar:// protocol
            urls.add(new URL("jar:" + url + "!/" + subdir + "classes/"));
            // Any jars under the lib subdirectory get rebased to jarjar:
            libSubdirs.add(subdir + "lib/");
        }

        try (JarFile jar = new JarFile(sourceFile))
        {
            final Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements())
            {
                final JarEntry jarEntry = entries.nextElement();
                String entryName = jarEntry.getName();
                // Nested paths match too, so with subdir "webui/" both "webui/lib/a.jar" and
                // "webui/lib/x/b.jar" qualify, giving for example
                // jar:jarjar:file:/ext/foo.addon^/webui/lib/a.jar!/. All classes folders precede
                // every lib jar in the search order.
                if (startsWith(entryName, libSubdirs))
                {
                    // Only entries that are jar files are added.
                    if (entryName.endsWith(".jar"))
                    {
                        urls.add(new URL("jar:jarjar:" + url + JarJarURLConnection.SEPARATOR + entryName + "!/"));
                    }
                }
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }

    private boolean startsWith(String str, Set<String> starts)
    {
        for (String start : starts)
        {
            if (str.startsWith(start))
            {
                return true;
            }
        }

        return false;
    }

    private static class ExtensionAwareURLClassLoader extends URLClassLoader implements ExtensionAware
    {
        private final Extension extension;

        private ExtensionAwareURLClassLoader(ClassLoader parent, Extension extension, URL... urls)
        {
            super(urls, parent);
            this.extension = extension;
        }

        @Override
        public Extension getExtension()
        {
            return extension;
        }
    }
}
