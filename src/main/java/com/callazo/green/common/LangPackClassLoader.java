/*
 * Serves resources from per-language pack archives in the "langpacks" resources directory instead
 * of the classpath. PropertyEntry parses a requested name such as "messages_fr.properties" into a
 * language code and a base name, which select the archive and the entry. Streams are passed
 * through Native2Ascii with the entry's encoding. getResource returns a jar: URL whose custom
 * handler, when opened, parses the same requested name again and returns that converted stream
 * rather than reading the archive itself.
 */
package com.callazo.green.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.jetbrains.annotations.Nullable;

public class LangPackClassLoader extends ClassLoader
{
    /**
     * Shared, mutable directory; every lookup here reads it, and the language manager also reads
     * it when listing the available packs.
     */
    public static File langPacks = new File(CJProductDirectories.getResourcesDir(), "langpacks");

    @Nullable
    public URL getResource(String name)
    {
        try
        {
            PropertyEntry resourceAccess = new PropertyEntry(name);
            // A name that maps to no pack entry yields null here without falling back to the
            // parent loader; only an IOException while building the URL does.
            if (!resourceAccess.isValid())
            {
                return null;
            }
            return resourceAccess.getResourceUrl();
        }
        catch (IOException e)
        {
            return super.getResource(name);
        }
    }

    public InputStream getResourceAsStream(String name)
    {
        PropertyEntry entry = new PropertyEntry(name);
        // Returns null when no entry matches or reading fails.
        return entry.getStream();
    }

    private static class PropertyEntry
    {
        private ZippedFile file;
        private ZipEntry entry;
        private String langExt;
        private String encoding = "UTF-8";
        private String fileName = "";
        private String resourceName = "";
        private String resourceExt = ".properties";

        private PropertyEntry(String name)
        {
            try
            {
                resourceName = name;
                // If the file is in the lang pack, it should be in the form [something]_[code for the lang]
                int langBegin = name.indexOf('_');
                // Example: "messages_fr.properties" gives language "fr", archive "lang_fr.pack"
                // and base "messages"; a name without "_", or with no "." after it, leaves the
                // entry invalid.
                if (langBegin != -1 && name.indexOf('.', langBegin) != -1)
                {
                    // The language code runs from the first "_" to the next "." after it.
                    int langEnd = name.indexOf('.', langBegin);
                    String fileName = name.substring(0, langBegin);
                    langExt = name.substring(langBegin + 1, langEnd);
                    file = new ZippedFile(langPacks, "lang_" + langExt + ".pack");
                    // 1st choice - look for a properties file
                    entry = file.getEntry(fileName + resourceExt);
                    if (entry == null)
                    {
                        // 2nd choice - look for a native file
                        resourceExt = ".native";
                        // A ".properties" entry keeps the UTF-8 default, while a ".native" entry
                        // takes its encoding from the language info registered for this code.
                        entry = file.getEntry(fileName + resourceExt);
                        if (entry != null)
                        {
                            encoding = LanguageManager.getLanguageManager().findLangInfo(langExt).getEncoding();
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // A failure to open or search the pack is logged and leaves file or entry null, so
                // isValid is false and callers get null.
                CJProduct.logFault("Language pack file is corrupt: ", e);
            }
        }

        private boolean isValid()
        {
            return file != null && entry != null;
        }

        public InputStream getStream()
        {
            try
            {
                if (!isValid())
                {
                    return null;
                }
                else
                {
                    return Native2Ascii.convert(file.getInputStream(entry), encoding);
                }
            }
            catch (Exception e)
            {
                CJProduct.logFault("Error reading language resources: ", e);
                return null;
            }
        }

        public URL getResourceUrl() throws IOException
        {
            // The handler carries the requested name, so opening this URL rebuilds a PropertyEntry
            // from it instead of using the path in the URL.
            URL url = new URL(null, "jar:file:" + langPacks.getCanonicalPath() + "/lang_" + langExt + ".pack!/" + fileName + resourceExt, new LangURLStreamHandler(resourceName));
            return url;
        }
    }

    private static class LangUrlConnection extends JarURLConnection
    {
        private String resourceName;

        protected LangUrlConnection(URL url, String resourceName) throws MalformedURLException
        {
            super(url);
            this.resourceName = resourceName;
        }

        public JarFile getJarFile() throws IOException
        {
            return null;
        }

        /**
         * No work is needed here, because each getInputStream call builds a fresh PropertyEntry
         * and opens the pack again.
         */
        public void connect() throws IOException
        {

        }

        public InputStream getInputStream()
        {
            PropertyEntry resourceEntry = new PropertyEntry(resourceName);

            return resourceEntry.getStream();
        }

    }

    private static class LangURLStreamHandler extends URLStreamHandler
    {
        String resourceName;

        public LangURLStreamHandler(String resourceName)
        {
            this.resourceName = resourceName;
        }

        protected URLConnection openConnection(URL u) throws IOException
        {
            return new LangUrlConnection(u, resourceName);
        }
    }
}
