package com.callazo.green.extensionsupport.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the info XML of an extension from its archive or exploded directory, and reads it again
 * when the source has changed since the last read.
 */
public abstract class InfoDataLoader
{
    /**
     * Also the root name of the empty fallback document.
     */
    public static final String INFO_ROOT = "extension";

    private final File source;
    private InfoData data;

    protected InfoDataLoader(@NotNull File source)
    {
        this.source = source;
    }

    @NotNull
    public File getSourceFile()
    {
        return source;
    }

    /**
     * Path of the info XML inside the extension.
     */
    @NotNull
    protected abstract String getInfoPath();

    /**
     * The current info data. A source without readable info XML gives data with an empty root
     * element (and the failure is printed), so callers see no declarations rather than an error.
     */
    @NotNull
    public synchronized InfoData getLastestData()
    {
        // File.lastModified gives 0 for a missing source. Any change of the stamp, in either
        // direction, causes a reread.
        long stamp = source.lastModified();
        if (data == null || data.getTimestamp() != stamp)
        {
            try
            {
                data = new InfoData(read(), stamp);
            }
            catch (IOException | JDOMException e)
            {
                System.err.println("Cannot read " + getInfoPath() + " of extension " + source + ": " + e.getMessage());
                // The fallback carries the same stamp, so a failed read is not retried until the
                // stamp changes.
                data = new InfoData(new Document(new Element(INFO_ROOT)), stamp);
            }
        }
        return data;
    }

    private Document read() throws IOException, JDOMException
    {
        // A directory is read as an exploded extension, and anything else as a zip archive.
        if (source.isDirectory())
        {
            File file = new File(source, getInfoPath());
            try (InputStream in = Files.newInputStream(file.toPath()))
            {
                return newBuilder().build(in);
            }
        }
        try (ZipFile zip = new ZipFile(source))
        {
            ZipEntry entry = zip.getEntry(getInfoPath());
            // A missing entry ends in the same fallback as an unreadable file.
            if (entry == null)
                throw new IOException("no " + getInfoPath() + " entry");
            try (InputStream in = zip.getInputStream(entry))
            {
                return newBuilder().build(in);
            }
        }
    }

    /**
     * Extensions come from outside the product, so their XML may not pull in a DTD or external
     * entities.
     */
    private static SAXBuilder newBuilder()
    {
        SAXBuilder builder = new SAXBuilder();
        // Any document with a DOCTYPE then fails to parse and falls back to the empty root.
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Entity references are kept as nodes rather than replaced by their text.
        builder.setExpandEntities(false);
        return builder;
    }

    /**
     * Extension layout: info.xml at the top of the archive, the web application below "webapp/".
     */
    public static class ExtensionLoader extends InfoDataLoader
    {
        public ExtensionLoader(@NotNull File source)
        {
            super(source);
        }

        @NotNull
        @Override
        protected String getInfoPath()
        {
            return "info.xml";
        }
    }

    /**
     * Legacy add-on layout: a plain web archive carrying its info.xml in WEB-INF.
     */
    public static class AddOnLoader extends InfoDataLoader
    {
        public AddOnLoader(@NotNull File source)
        {
            super(source);
        }

        @NotNull
        @Override
        protected String getInfoPath()
        {
            return "WEB-INF/info.xml";
        }
    }
}
