/*
 * Serves property resources stored inside equipment (.gcp) files found under a directory below the
 * webroot. A requested name is mapped by PropertyEntry to an equipment file and an entry name. A
 * base name ending in the ISO locale reads the .native entry of the non-locale equipment file;
 * otherwise it reads base.properties. getResourceAsStream reads the entry directly. getResource
 * instead returns a jar: URL whose custom handler and connection read through a fresh
 * PropertyEntry when the stream is requested. Entry content goes through Native2Ascii using the
 * locale file's encoding, and the equipment archive is closed after each read.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Native2Ascii;
import com.callazo.green.common.PropertyClassLoader;
import com.callazo.green.core.utility.LocaleFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarFile;

import org.jetbrains.annotations.Nullable;

/**
 * A ClassLoader which finds and loads property files from
 * equipment (.gcp) files.
 */
public class EquipmentClassLoader extends PropertyClassLoader
{
    private static final CJTrace trace = new CJTrace(EquipmentClassLoader.class);

    /**
     * @param location of the resources, relative to the webroot directory
     */
    public EquipmentClassLoader(String location) {
        // The location is resolved once against the webroot directory and shared by every lookup
        // this loader makes.
        resourceLocation = new File(CJProductDirectories.getWebrootDir(), location);
    }

    /**
     * @param propertyFilename name of resource to load
     * @return a jar URL for the resource inside the equipment file, or the parent's lookup if that URL can't be built.
     */
    @Override
    @Nullable
    public URL getResource(String propertyFilename) {
        try {
            // Building the entry already opens the equipment lookup and logs an error if the file
            // is missing, even though only the URL is returned.
            PropertyEntry resourceAccess = new PropertyEntry(resourceLocation, propertyFilename);
            return resourceAccess.getResourceUrl();
        } catch (IOException ignore) {
        }

        // The parent's lookup is used only when getCanonicalPath fails with an IOException while
        // building the URL.
        return super.getResource(propertyFilename);
    }


    public InputStream getResourceAsStream(String propertyFilename) {
        PropertyEntry resourceAccess = new PropertyEntry(resourceLocation, propertyFilename);
        return resourceAccess.getStream();
    }

    private static class PropertyEntry
    {
        private GcpFile gcpFile;
        LocaleFile localeFile;
        private final String resourceName;
        private final File resourceLocation;

        private PropertyEntry(File resourceLocation, String propertyFilename) {
            this.resourceLocation = resourceLocation;
            // The name must contain a dot, otherwise substring throws
            // StringIndexOutOfBoundsException. Only the part before the first dot is kept, so
            // "a.b.properties" gives base "a" and entry "a.properties".
            String propertyBase = propertyFilename.substring(0, propertyFilename.indexOf('.'));
            String equipmentName = propertyBase;

            localeFile = new LocaleFile(propertyFilename);
            String isoLocale = localeFile.getIsoLocale();

            // A locale suffix on the base name selects the .native resource of the non-locale equipment file.
            if ((!isoLocale.isBlank()) && (propertyBase.endsWith(isoLocale))) {
                equipmentName = localeFile.getNonLocaleBaseFileName();
                propertyFilename = propertyBase + ".native";
            } else {
                propertyFilename = propertyBase + ".properties";
            }

            resourceName = propertyFilename;
            gcpFile = new GcpFile(equipmentName, false);

            if (!gcpFile.isOnDisk()) {
                final String msg = "Error: equipment file \"" + equipmentName + "\" does not exist. ";
                trace.error(msg);
                // Nulling the file makes isValid false, so later reads return null instead of
                // failing.
                gcpFile = null;
            }
        }

        private boolean isValid() {
            return (gcpFile != null) && (!resourceName.isBlank()) && (localeFile != null);
        }

        public InputStream getStream() {
            InputStream stream = null;
            try {
                if(!isValid())
                    return null;

                // Any exception from reading or converting is swallowed and yields null.
                InputStream resourceStream = gcpFile.getNativeResourceInputStream(resourceName);
                stream = Native2Ascii.convert(resourceStream, localeFile.getEncoding());
            } catch (Exception ignore) {
            } finally {
                // The archive is closed after every read, so each call reopens the equipment file.
                if (gcpFile != null)
                    gcpFile.closeZipFileQuiet();
            }

            return stream;
        }

        URL getResourceUrl() throws IOException {
            // The URL text only labels the resource; the attached handler carries the location and
            // entry name that are actually used to open it.
            return new URL(null, "jar:file:" + resourceLocation.getCanonicalPath() +
                            "!/" + resourceName,
                            new EqURLStreamHandler(resourceLocation, resourceName));
        }
    }

    private static class EqURLConnection extends JarURLConnection
    {
        private final String resourceName;
        private final File resourceLocation;

        @Override
        public JarFile getJarFile() {
            // No JarFile is exposed; content is available only through getInputStream.
            return null;
        }

        EqURLConnection(URL url, File resourceLocation, String resourceName) throws MalformedURLException {
            super(url);
            this.resourceName = resourceName;
            this.resourceLocation = resourceLocation;
        }

        @Override
        public void connect() {
            // Callers must go straight to getInputStream, since explicitly connecting always
            // throws.
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public InputStream getInputStream() {
            // The stored entry name is mapped again by PropertyEntry and read as a new stream on
            // each call.
            PropertyEntry resourceEntry = new PropertyEntry(resourceLocation, resourceName);
            return resourceEntry.getStream();
        }
    }

    private static class EqURLStreamHandler extends URLStreamHandler
    {
        String resourceName;
        File resourceLocation;

        EqURLStreamHandler(File resourceLocation, String resourceName) {
            this.resourceName = resourceName;
            this.resourceLocation = resourceLocation;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            // The URL argument is ignored; the connection is built from the location and name
            // captured when the URL was made.
            return new EqURLConnection(u, resourceLocation, resourceName);
        }
    }
}
